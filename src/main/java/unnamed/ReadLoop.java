package unnamed;

import java.io.IOException;

/**
 * Owner of a suspending read loop. readLoop runs on from the state saved in continuation and
 * returns the result or COROUTINE_SUSPENDED.
 */
public interface ReadLoop {
    Object readLoop(int flags, AbstractChildJob continuation, Object first, Object second) throws IOException;
}
