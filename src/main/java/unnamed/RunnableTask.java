/*
 * Adapts a plain Runnable to DelayedRunnable: delay and repeat go to the superclass, and run calls
 * the task.
 */
package unnamed;

public final class RunnableTask
        extends DelayedRunnable {
    public final Runnable task;

    public RunnableTask(Runnable task, long delay, boolean repeat) {
        super(delay, repeat);
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }

    @Override
    public String toString() {
        // Labels the task Blocking when jobDone is set and Non-blocking otherwise.
        return "Task[" + this.task.getClass().getSimpleName() + '@' + LiveTranslatorUtils.hexIdentity(this.task) + ", " + this.delay + ", " + (this.jobDone ? "Blocking" : "Non-blocking") + ']';
    }
}
