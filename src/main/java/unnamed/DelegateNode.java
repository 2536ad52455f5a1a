package unnamed;

public class DelegateNode extends AbstractCoroutine implements Resumable {
    public final AbstractChildJob delegate;

    public DelegateNode(CoroutineContext context, AbstractChildJob delegate) {
        super(context, true, true);
        this.delegate = delegate;
    }

    @Override
    public final Resumable getParent() {
        AbstractChildJob delegate = this.delegate;
        if (delegate != null) {
            return delegate;
        }
        return null;
    }

    @Override
    public final boolean isActive() {
        // Reports the active state of the base coroutine.
        return super.isActive();
    }

    public void onInit() {
    }

    @Override
    public void completeWith(Object obj) {
        // completeWith passes the unwrapped result to delegate directly, while finish intercepts
        // delegate first.
        this.delegate.accept(Preconditions.recoverResult(obj));
    }

    @Override
    public void finish(Object obj) {
        TranslationRouteUtils.resumeCancellable(TranslationRouteUtils.interceptFrame(this.delegate), Preconditions.recoverResult(obj));
    }
}
