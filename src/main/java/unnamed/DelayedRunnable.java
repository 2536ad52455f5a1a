/*
 * A Runnable base class that carries a mutable delay value and a done flag for its subclasses.
 */
package unnamed;

public abstract class DelayedRunnable implements Runnable {
    public long delay;
    public boolean jobDone;

    public DelayedRunnable(long delay, boolean jobDone) {
        this.delay = delay;
        this.jobDone = jobDone;
    }
}
