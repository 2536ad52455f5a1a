package unnamed;

import java.util.function.Consumer;

/**
 * Runs each task a speech event dispatch hands over at once, on the calling thread; the hosted
 * session (kind 0) calls its listener inline everywhere else too.
 */
public final class SpeechEventCallback implements Consumer<Object> {
    public final int kind;

    public SpeechEventCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object task) {
        ((Runnable) task).run();
    }
}
