package unnamed;

import java.util.function.Consumer;

/**
 * kind 0 keeps the accepted item in slot 0 of a one-element array (the reply a panel adopted);
 * kind 2 runs each accepted task on the main thread of a realtime speech session.
 */
public final class Choice implements Consumer {
    public final int kind;
    public final Object target;

    public Choice(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                ((Object[]) target)[0] = value;
                break;
            default:
                ((RealtimeSpeechSession) target).mainHandler.post((Runnable) value);
                break;
        }
    }
}
