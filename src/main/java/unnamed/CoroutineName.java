/*
 * Wraps a coroutine's name as a context element stored under KEY; two instances are equal, and
 * hash alike, when their name strings match.
 */
package unnamed;

/**
 * The name of a coroutine, carried in its context for messages and debugging.
 */
public final class CoroutineName extends AbstractContextElement {
    /**
     * One anonymous key object is shared by every instance, since keys compare by identity.
     */
    public static final ContextKey KEY = new ContextKey() {
    };
    public final String name;

    public CoroutineName(String name) {
        super(KEY);
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof CoroutineName && this.name.equals(((CoroutineName) other).name));
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return "CoroutineName(" + this.name + ")";
    }
}
