/*
 * Completion callback that may cancel a BufferedReadChannel with the Throwable it receives. kind
 * picks the rule: 0 cancels on any non-null error, 1 cancels only when no reads are pending, and
 * any other value cancels only when no writes are pending.
 */
package unnamed;

import kotlin.Unit;

public final class CancelOnCompletion implements Transformer {
    public final int kind;
    public final BufferedReadChannel owner;

    public CancelOnCompletion(BufferedReadChannel onCursor, int i) {
        this.kind = i;
        this.owner = onCursor;
    }

    @Override
    public final Object apply(Object obj) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        BufferedReadChannel onCursor = this.owner;
        // A null argument means normal completion, so every branch leaves the channel alone and
        // returns Unit.
        Throwable error = (Throwable) obj;
        switch (i) {
            case 0:
                if (error != null) {
                    onCursor.cancel(error);
                    break;
                }
                break;
            case 1:
                if (error != null && !onCursor.hasPendingReads()) {
                    onCursor.cancel(error);
                    break;
                }
                break;
            default:
                if (error != null && !onCursor.hasPendingWrites()) {
                    onCursor.cancel(error);
                    break;
                }
                break;
        }
        return unit;
    }
}
