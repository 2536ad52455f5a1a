/*
 * Continuation wrapper that keeps a context and a thread state in a ThreadLocal.
 * EmptyContextKey.INSTANCE is added to the context if it is missing. When the completion's context
 * has no CoroutineDispatcher, the constructor calls resumeWithCount and checkResult right away and
 * saves the pair. completeWith first handles any saved pair, then wraps delegate.accept between a
 * resumeWithCount call and a checkResult call.
 */
package unnamed;

public final class ThreadLocalContext extends DelegateNode {
    /**
     * Set once saveThreadLocal has run; volatile makes the write visible to reads on other
     * threads.
     */
    private volatile boolean threadLocalIsSet;
    public final ThreadLocal threadLocal = new ThreadLocal<>();

    public ThreadLocalContext(CoroutineContext context, AbstractChildJob completion) {
        // The key is added only when absent, so a context that already holds it is passed on as it
        // is.
        super(context.get(EmptyContextKey.INSTANCE) == null ? context.plus(EmptyContextKey.INSTANCE) : context, completion);
        CoroutineContext completionContext = completion.context;
        if (!(completionContext.get(ByteStrings.dispatcherKey) instanceof CoroutineDispatcher)) {
            Object state = LiveTranslatorUtils.resumeWithCount(context, null);
            LiveTranslatorUtils.checkResult(context, state);
            this.saveThreadLocal(context, state);
        }
    }

    @Override
    public void onInit() {
        this.restoreThreadLocal();
    }

    public final boolean isThreadLocalCleared() {
        // Returns false only when a pair was saved and has since been taken out of the slot; in
        // every other case it returns true. The slot is removed either way.
        boolean safeToClear = this.threadLocalIsSet && this.threadLocal.get() == null;
        this.threadLocal.remove();
        return !safeToClear;
    }

    public final void restoreThreadLocal() {
        if (this.threadLocalIsSet) {
            ObjectPair saved = (ObjectPair)this.threadLocal.get();
            if (saved != null) {
                LiveTranslatorUtils.checkResult((CoroutineContext)saved.first, saved.second);
            }

            this.threadLocal.remove();
        }
    }

    public final void saveThreadLocal(CoroutineContext context, Object state) {
        this.threadLocalIsSet = true;
        this.threadLocal.set(new ObjectPair(context, state));
    }

    @Override
    public void completeWith(Object state) {
        this.restoreThreadLocal();
        Object result = Preconditions.recoverResult(state);
        AbstractChildJob delegate = this.delegate;
        CoroutineContext context = delegate.context;
        ThreadLocalContext undispatched = null;
        Object threadState = LiveTranslatorUtils.resumeWithCount(context, null);
        // The helper is skipped when resumeWithCount reports NO_THREAD_ELEMENTS.
        if (threadState != LiveTranslatorUtils.NO_THREAD_ELEMENTS) {
            undispatched = ContinuationHelpers.updateUndispatchedCompletion(delegate, context, threadState);
        }

        try {
            delegate.accept(result);
        } catch (Throwable e) {
            // When accept throws, checkResult runs under the same condition as after a normal
            // return, and then the exception is rethrown.
            if (undispatched == null || undispatched.isThreadLocalCleared()) {
                LiveTranslatorUtils.checkResult(context, threadState);
            }

            throw e;
        }

        // The final checkResult is skipped only when an undispatched wrapper exists and reports
        // false.
        if (undispatched != null && !undispatched.isThreadLocalCleared()) {
            return;
        }

        LiveTranslatorUtils.checkResult(context, threadState);
    }
}
