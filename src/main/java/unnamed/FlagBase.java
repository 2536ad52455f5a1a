package unnamed;

/** The three settings a FlagConfig is built with, kept as given. */
public abstract class FlagBase {
    public final boolean immediate;
    public final boolean debuggerName;
    public final int token;

    public FlagBase(boolean immediate, boolean debuggerName, int token) {
        this.immediate = immediate;
        this.debuggerName = debuggerName;
        this.token = token;
    }
}
