/*
 * Scheduled task whose run delegates to the held timeout block, and whose string form appends that
 * block.
 */
package unnamed;

public final class DelayedTask extends ScheduledTask {
    public final TimeoutCoroutine block;

    @Override
    public final void run() {
        this.block.run();
    }

    @Override
    public final String toString() {
        return super.toString() + this.block;
    }

    public DelayedTask(long j, TimeoutCoroutine block) {
        super(j);
        this.block = block;
    }
}
