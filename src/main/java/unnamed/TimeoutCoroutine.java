/*
 * Delegate node that, when run, cancels itself with a CopyableCancellationException stating the
 * timeout length, and names the coroutine when the context holds a CoroutineName; nameString
 * appends timeMillis for diagnostics.
 */
package unnamed;

import java.util.Objects;

public final class TimeoutCoroutine extends DelegateNode implements Runnable {

    /**
     * Timeout in ms.
     */
    public final long timeMillis;

    public TimeoutCoroutine(long timeMillis, AbstractChildJob uCont) {
        // requireNonNull makes a frame without a context fail here at construction rather than
        // later.
        super(Objects.requireNonNull(uCont.context), uCont);
        this.timeMillis = timeMillis;
    }

    @Override
    public final String nameString() {
        return super.nameString() + "(timeMillis=" + timeMillis + ")";
    }

    @Override
    public final void run() {
        CoroutineContext context = this.context;
        Preconditions.checkContext(context);
        String name;
        CoroutineName coroutineName = ((CoroutineName) context.get(CoroutineName.KEY));
        if (coroutineName != null) {
            name = coroutineName.name;
        } else {
            name = null;
        }
        String message = "Timed out waiting for "+ timeMillis + " ms";
        // Example: with name "fetch" and 500 ms, the message becomes Coroutine "fetch" timed out
        // waiting for 500 ms.
        if (name != null) {
            message = "Coroutine \"" + name + "\" " + (message.length() > 0 ? Character.toLowerCase(message.charAt(0)) + message.substring(1) : message);
        }

        cancelWithCause(new CopyableCancellationException(message, (this)));
    }
}
