/*
 * Runnable that releases a legacy import loader. Index 0 first moves an unfinished read task from
 * state 2 to state 6 and then cleans up; any other index just cleans up.
 */
package unnamed;

public final class ReleaseTask implements Runnable {
    public final int index;
    public final LegacyImportWebLoader owner;

    public ReleaseTask(LegacyImportWebLoader legacyImportWebLoader, int i) {
        this.index = i;
        this.owner = legacyImportWebLoader;
    }

    @Override
    public void run() {
        switch (this.index) {
            case 0:
                // Does nothing when the loader is complete or has no task.
                if (!this.owner.complete && this.owner.task != null) {
                    ReadTask readTask = this.owner.task;
                    // The state is tested and set under the task's lock.
                    synchronized (readTask) {
                        if (readTask.state == 2) {
                            readTask.state = 6;
                        }
                    }
                    this.owner.cleanup(true);
                    return;
                }
                return;
            default:
                this.owner.cleanup(true);
                return;
        }
    }
}
