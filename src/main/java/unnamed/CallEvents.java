package unnamed;

/**
 * Receives the events of a call. The calls of this app use the one that records nothing.
 */
public class CallEvents {
    public static final CallEvents NONE = new CallEvents();
}
