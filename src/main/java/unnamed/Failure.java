/*
 * Serializable wrapper around a Throwable, equal to another wrapper and hashed by its exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        // throw null raises a NullPointerException, so a Failure never holds a null exception.
        if (exception == null) throw null;
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof Failure) && Preconditions.areEqual(exception, ((Failure) obj).exception);
    }

    public final int hashCode() { return exception.hashCode(); }

    public final String toString() {
        return "Failure(" + exception + ')';
    }
}
