package unnamed;

/** A reference to a function, named by its owner class and its JVM signature. */
public abstract class FunctionRef {
    public final Class owner;
    public final String signature;

    public FunctionRef(Class owner, String signature) {
        this.owner = owner;
        this.signature = signature;
    }
}
