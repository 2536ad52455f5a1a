package unnamed;

import kotlin.Unit;

/**
 * The stream client's suspend side, the entry points its Java frames re-enter: process starts the
 * send queue (OwnedContinuation), process with closeSession stops it (ResumeContinuation) and
 * execute runs the connection, handshake to close (StreamClientRunContinuation). StreamClient does the
 * work. A frame resumed with its sign bit set hands back its outcome; any other call starts the
 * step with a new frame around the caller.
 */
public final class ResultProcessor {
    public final StreamClient client;
    public final DeferredPoster config;
    public final FrameDispatcher dispatcher;

    public ResultProcessor(StreamClient client) {
        this.client = client;
        this.config = client.callback;
        this.dispatcher = client.dispatcher;
    }

    public static Object process(ResultProcessor owner, AbstractChildJob frame) {
        if (frame instanceof OwnedContinuation resumed && resumed.owner == owner && resumed.stateBits < 0) {
            resumed.stateBits &= Integer.MAX_VALUE;
            return outcome(resumed.result);
        }
        return TranslationRouteUtils.runOnFrame(new OwnedContinuation(owner, frame), c -> owner.dispatcher.start(c));
    }

    public static Object process(ResultProcessor owner, boolean closeSession, AbstractChildJob frame) {
        if (frame instanceof ResumeContinuation resumed && resumed.owner == owner && resumed.resultState < 0) {
            resumed.resultState &= Integer.MAX_VALUE;
            return outcome(resumed.result);
        }
        return TranslationRouteUtils.runOnFrame(new ResumeContinuation(owner, frame), c -> owner.dispatcher.stop(closeSession, c));
    }

    public Object execute(AbstractChildJob frame) {
        if (frame instanceof StreamClientRunContinuation resumed && resumed.processor == this && resumed.flags < 0) {
            resumed.flags &= Integer.MAX_VALUE;
            return outcome(resumed.result);
        }
        client.run();
        return Unit.INSTANCE;
    }

    private static Object outcome(Object result) {
        ResultHelper.throwOnFailure(result);
        return result;
    }
}
