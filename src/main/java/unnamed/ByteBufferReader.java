package unnamed;

/**
 * Owner of a suspending read. read runs on from the state saved in continuation (a
 * BufferReadContinuation once suspended) and returns the result or COROUTINE_SUSPENDED.
 */
public interface ByteBufferReader {
    Object read(Object first, Object second, AbstractChildJob continuation);
}
