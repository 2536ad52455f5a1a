package unnamed;

import java.io.IOException;

/**
 * A suspending read. read runs on from the state saved in continuation and returns the result or
 * COROUTINE_SUSPENDED; a suspended read is re-entered with the same continuation.
 */
public interface Reader {
    Object read(AbstractChildJob continuation) throws IOException;
}
