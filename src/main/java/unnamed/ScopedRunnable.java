/*
 * Runnable that executes one of a RenderSession's tasks: index 0 runs secondaryTask, and any other
 * index runs primaryTask.
 */
package unnamed;

public final class ScopedRunnable implements Runnable {
    public final int index;
    public final RenderSession owner;

    public ScopedRunnable(RenderSession owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.index) {
            case 0:
                this.owner.secondaryTask.execute();
                return;
            default:
                this.owner.primaryTask.execute();
                return;
        }
    }
}
