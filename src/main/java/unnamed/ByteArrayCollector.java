package unnamed;

import java.io.IOException;

/**
 * Owner of a suspending collect into a byte array. collect runs on from the state saved in
 * continuation (a ByteArrayContinuation once suspended) and returns the result or
 * COROUTINE_SUSPENDED.
 */
public interface ByteArrayCollector {
    Object collect(Object first, Object second, int flags, Object third, AbstractChildJob continuation) throws IOException;
}
