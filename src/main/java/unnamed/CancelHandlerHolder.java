package unnamed;

/**
 * Holds either a user-supplied Transformer (kind 0) or a handle to dispose (any other kind). Only
 * toString depends on the kind.
 */
public final class CancelHandlerHolder implements CancelHandler {
  public final Object target;
  public final int kind;

  public CancelHandlerHolder(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public String toString() {
    int currentKind = this.kind;
    Object cancelHandle = this.target;

    switch (currentKind) {
      case 0:
        {
          Transformer handler = (Transformer) cancelHandle;
          return "CancelHandler.UserSupplied["
              + handler.getClass().getSimpleName()
              + "@"
              + LiveTranslatorUtils.hexIdentity(this)
              + "]";
        }
      default:
        {
          Cancellable cancellable = (Cancellable) cancelHandle;
          return "DisposeOnCancel[" + cancellable + ']';
        }
    }
  }
}
