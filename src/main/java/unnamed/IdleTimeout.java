/*
 * Idle watchdog state. touch records the current value from scope and marks the timeout as
 * running, and stop clears that mark. The constructor launches a named watchdog job with this
 * object unless the timeout is Long.MAX_VALUE.
 */
package unnamed;

public final class IdleTimeout {
  public final TaskHandle timeoutJob;
  public final ResultProvider scope;
  public final long timeoutMillis;
  /**
   * Volatile so writes from touch and stop are visible to other threads.
   */
  volatile long lastActivityTime;
  public final TimeoutAction callback;
  volatile int isStarted;

  public IdleTimeout(String name, long timeout, ResultProvider persistentScope, SessionProvider taskScope, TimeoutAction action) {
    timeoutMillis = timeout;
    scope = persistentScope;
    callback = action;
    lastActivityTime = 0;
    isStarted = 0;
    // No watchdog job when the timeout is unbounded
    timeoutJob = timeout == Long.MAX_VALUE ? null : ContinuationHelpers.startAsync(taskScope, taskScope.getSession().plus(new CoroutineName("Timeout ".concat(name))), new Action(this, null, 1), 2);
  }

  public final void touch() {
    lastActivityTime = ((Number) scope.getResult()).longValue();
    isStarted = 1;
  }

  public final void stop() {
    isStarted = 0;
  }
}
