package unnamed;

/**
 * A cancellable continuation that can be resumed in two steps: tryResume claims it and returns a
 * token (null when it is no longer waiting), then completeResume with that token resumes it.
 */
public interface ResumableTarget {
    CoroutineContext getContext();

    void resumeWith(Object result);

    TaggedText tryResume(Object value, DispatchCallback onCancellation);

    void completeResume(Object token);
}
