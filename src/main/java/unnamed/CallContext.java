package unnamed;

/**
 * The context a ResumableCall keeps across its suspension points; its suspend function reads no
 * member of it.
 */
public final class CallContext {
}
