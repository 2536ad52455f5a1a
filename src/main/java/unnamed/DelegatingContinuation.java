/*
 * Wraps a cancellable continuation for a Deferred owner and forwards each call to it. Only
 * tryResume adds behavior: it passes a callback bound to the owner and this wrapper, and clears
 * the owner's slot once the resume succeeds.
 */
package unnamed;

import kotlin.Unit;

public final class DelegatingContinuation
    implements ResumableTarget,
    IndexedConsumer {

  public final Deferred owner;
  public final CancellableCont delegate;

  public DelegatingContinuation(Deferred deferred, CancellableCont delegate) {
    this.owner = deferred;
    this.delegate = delegate;
  }

  @Override
  public final void accept(Node segment, int index) {
    delegate.accept(segment, index);
  }

  @Override
  public final CoroutineContext getContext() {
    return delegate.context;
  }

  @Override
  public final void resumeWith(Object result) {
    delegate.resumeWith(result);
  }

  @Override
  public final TaggedText tryResume(Object value, DispatchCallback e) {
    // The incoming callback e is ignored in favor of a new one tied to owner and this wrapper;
    // value must be a Unit or the cast throws.
    TaggedText marker = delegate.tryResumeWithHandler((Unit) value, new DispatchCallback(owner, this));
    // A non-null token means the resume went through
    if (marker != null) {
      // The slot is cleared only on success, so a failed attempt leaves the owner unchanged.
      Deferred.OWNER_UPDATER.set(owner, null);
    }
    return marker;
  }

  @Override
  public final void completeResume(Object marker) {
    delegate.completeResume(marker);
  }
}
