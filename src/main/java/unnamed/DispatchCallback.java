/*
 * Adapts four unrelated actions to one three-argument callback. The constructor stores a kind and
 * a target, and invoke casts the target and its arguments according to that kind.
 */
package unnamed;

import kotlin.Unit;

import android.view.Surface;

/** Three-argument callback; kind selects which action runs on target. */
public final class DispatchCallback implements FunctionMarker {
  public final int kind;
  public final Object target;

  /**
   * Always builds kind 1; the continuation argument is not stored.
   */
  public DispatchCallback(Deferred d, DelegatingContinuation c) {
    kind = 1;
    target = d;
  }

  public DispatchCallback(int ignoredId, Object owner) {
    kind = ignoredId;
    target = owner;
  }

  /**
   * Every kind returns Unit.INSTANCE, whatever the action does.
   */
  public Object invoke(Object p1, Object p2, Object p3) {
    Unit secondResult = Unit.INSTANCE;
    Object owner = target;
    switch (kind) {
      case 0:
        ((CallbackDispatcher) owner).apply((Throwable) p1);
        return secondResult;
      case 1:
        Deferred.OWNER_UPDATER.set((Deferred) owner, null);
        ((Deferred) owner).release(null);
        return secondResult;
      case 2:
        ((CancelHandle) owner).cancel();
        return secondResult;
      default:
        // Any kind other than 0 to 2 needs a Surface and two Integers, and the surface is applied
        // only while the consumer is not closed.
        Surface surface = (Surface) p1;
        int width = (Integer) p2;
        int height = (Integer) p3;
        SurfaceConsumer c = (SurfaceConsumer) owner;
        if (!c.closed) c.setSurface(surface, width, height);
        return secondResult;
    }
  }
}
