/*
 * Races connection attempts for one address and returns the first exchange that succeeds. The
 * primary loop launches a plan from the planner, either using it at once when it is already ready
 * or running it on a new owner queue. Further launches are staggered 250 ms apart while earlier
 * attempts are still running. Meanwhile the loop polls readyConnects for finished attempts. A
 * success cancels the rest, and their follow-up plans go back to the planner's deferred list. IO
 * failures are collected, and the first one is thrown when nothing is left to try.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class ConnectionFinder implements Pipeline {
    public final ConnectionPlanner call;
    public final Owner owner;
    /**
     * Deadline in System.nanoTime terms for the next launch. It starts at Long.MIN_VALUE, so the
     * first pass never waits.
     */
    public long nextLaunchNanos;
    public final CopyOnWriteArrayList pendingConnects;
    public final LinkedBlockingDeque readyConnects;

    public ConnectionFinder(ConnectionPlanner call, Owner owner) {
        this.call = call;
        this.owner = owner;
        this.nextLaunchNanos = Long.MIN_VALUE;
        pendingConnects = new CopyOnWriteArrayList<>();
        readyConnects = new LinkedBlockingDeque<>();
    }

    /**
     * Cancels every racing attempt without losing work: any follow-up plan an attempt offers via
     * next() is queued at the back of the planner's deferred plans. The loop walks a snapshot of
     * the copy-on-write list before clearing it.
     */
    public final void cancelPending() {
        CopyOnWriteArrayList plans = pendingConnects;
        Iterator iterator = plans.iterator();

        while (iterator.hasNext()) {
            Call exchange = (Call) iterator.next();
            exchange.cancel();
            Call leftover = exchange.next();
            if (leftover != null) {
                call.deferredPlans.addLast(leftover);
            }
        }

        plans.clear();
    }

    /**
     * Returns null when the planner has no plan left or when the attempt was handed off to run in
     * the background. Returns a result directly when the plan is already ready, or when building
     * it threw, in which case the FailedCall's stored result is returned.
     */
    public final ConnectResult startConnect() {
        ConnectionPlanner connectCall = call;
        if (!connectCall.hasNextPlan(null)) {
            return null;
        } else {
            Call exchange;
            try {
                exchange = connectCall.nextPlan();
            } catch (Throwable e) {
                exchange = new FailedCall(e);
            }

            if (exchange.isReady()) {
                return new ConnectResult(exchange, null, 6);
            } else {
                if (exchange instanceof FailedCall) {
                    return ((FailedCall) exchange).callState;
                } else {
                    pendingConnects.add(exchange);
                    String name = AppConfig.clientName + " connect " + connectCall.address.host;
                    // The attempt is recorded in pendingConnects before it is scheduled, so the
                    // loop knows to wait for its result.
                    owner.newQueue().schedule(new SourceTask(name, exchange, this), 0L);
                    return null;
                }
            }
        }
    }

    @Override
    public final Response primary() {
        try {
            IOException firstError = null;

            try {
                // Keeps going while an attempt is still running or the planner can supply another
                // plan. When both are exhausted, control falls through to throwing the collected
                // error.
                while (!pendingConnects.isEmpty() || call.hasNextPlan(null)) {
                    if (call.call.canceled) {
                        throw new IOException("Canceled");
                    }

                    BitmapHolder startHolder = owner.holder;
                    long startAt = System.nanoTime();
                    // Despite its name, this value holds the nanoseconds left until the next
                    // launch is due, and a positive value means it is still too early. Example:
                    // launch at t=0 sets the deadline to 250 ms, so at t=100 ms it is 150 ms and
                    // the poll below waits at most that long.
                    long elapsedSinceLastStart = nextLaunchNanos - startAt;
                    ConnectResult connectResult;

                    if (!pendingConnects.isEmpty() && elapsedSinceLastStart > 0L) {
                        connectResult = null;
                    } else {
                        connectResult = startConnect();
                        // After a launch the loop waits the full 250 ms for any result before it
                        // launches again.
                        elapsedSinceLastStart = 250000000L;
                        nextLaunchNanos = startAt + 250000000L;
                    }

                    if (connectResult == null) {
                        TimeUnit timeUnit = TimeUnit.NANOSECONDS;
                        CopyOnWriteArrayList plans = pendingConnects;
                        // Polls only while some attempt is running. With nothing pending, a null
                        // result just restarts the loop, which ends it if no plans remain.
                        if (!plans.isEmpty()
                                && (connectResult = (ConnectResult) readyConnects.poll(elapsedSinceLastStart, timeUnit)) != null) {
                            plans.remove(connectResult.plan);
                        } else {
                            connectResult = null;
                        }

                        if (connectResult == null) {
                            continue;
                        }
                    }

                    // A result with neither a follow-up plan nor an error is a success. The other
                    // racers are cancelled first, and complete() finishes a plan that is not yet
                    // ready, which may itself yield a retry plan or an error.
                    if (connectResult.nextPlan == null && connectResult.throwable == null) {
                        cancelPending();

                        if (!connectResult.plan.isReady()) {
                            connectResult = connectResult.plan.complete();
                        }

                        boolean hasFinalResult = connectResult.nextPlan == null && connectResult.throwable == null;

                        if (hasFinalResult) {
                            return connectResult.plan.handle();
                        }
                    }

                    Throwable throwable = connectResult.throwable;
                    if (throwable != null) {
                        // A non-IO throwable aborts the whole search at once, and the finally
                        // block still cancels the racers.
                        if (!(throwable instanceof IOException)) {
                            throw throwable;
                        }

                        if (firstError == null) {
                            firstError = (IOException) throwable;
                        } else {
                            // Later IO errors are attached to the first one, so a single exception
                            // carries every failure.
                            Preconditions.addSuppressed(firstError, throwable);
                        }

                        boolean shouldAbort = (IOException) throwable instanceof TlsHandshakeException;

                        // A TLS handshake failure stops the search instead of trying further
                        // plans.
                        if (shouldAbort) {
                            break;
                        }
                    }

                    if (connectResult.nextPlan != null) {
                        // A retry plan goes to the front of the deferred plans, so it is the next
                        // one tried.
                        call.deferredPlans.addFirst(connectResult.nextPlan);
                    }
                }
            } finally {
                cancelPending();
            }

            throw firstError;
        } catch (Throwable error) {
            // Lets checked throwables escape even though primary declares none.
            throw sneakyThrow(error);
        }
    }

    @Override
    public final ConnectionPlanner secondary() {
        return call;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
