package unnamed;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * Owner of three suspending steps. Each runs on from the state saved in its continuation
 * (ResumingContinuation, ChannelOwnerExecuteContinuation, SuspendState once suspended) and returns the result
 * or COROUTINE_SUSPENDED; the static forms are what those continuations re-enter.
 */
public interface ChannelOwner {
    Object loadKeys(AbstractChildJob continuation) throws IOException, KeyStoreException, NoSuchAlgorithmException;

    Object execute(AbstractChildJob continuation);

    Object advance(Object value, int first, int second, AbstractChildJob continuation);

    static Object loadKeys(ChannelOwner owner, AbstractChildJob continuation) throws IOException, KeyStoreException, NoSuchAlgorithmException {
        return owner.loadKeys(continuation);
    }

    static Object execute(ChannelOwner owner, AbstractChildJob continuation) {
        return owner.execute(continuation);
    }

    static Object advance(ChannelOwner owner, Object value, int first, int second, AbstractChildJob continuation) {
        return owner.advance(value, first, second, continuation);
    }
}
