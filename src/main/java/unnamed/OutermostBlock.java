/*
 * Job whose outermost flag is computed once at construction by walking up the parent chain through
 * JobCancellationHandler handles and asking each ancestor's isOutermost. The job itself is not
 * counted, so a job without such a parent gets false.
 */
package unnamed;

/**
 * 作业：若父作业链中任一作业的 {@link #isOutermost()} 为真，则本作业的也为真。
 */
public final class OutermostBlock extends BaseJob {
    /** @see #isOutermost() */
    public final boolean outermost;

    /**
     * @param parent 父作业
     */
    public OutermostBlock(TaskHandle parent) {
        super(true);
        initParentJob(parent);

        final CancelHandle parentJob1 = getParentHandle();
        final JobTask parentJob2 = parentJob1 instanceof JobCancellationHandler ? (JobCancellationHandler) parentJob1 : null;
        outermost = parentJob2 != null && findOutermostJob(parentJob2.getJob());
    }

    private static boolean findOutermostJob(BaseJob job) {
        // An ancestor OutermostBlock answers from its stored field, so the walk stops there.
        if (job.isOutermost())
            return true;

        final CancelHandle parent = job.getParentHandle();
        final JobTask parentJob = parent instanceof JobCancellationHandler ? (JobCancellationHandler) parent : null;
        return parentJob != null && findOutermostJob(parentJob.getJob());
    }

    @Override
    public final boolean isOutermost() {
        return outermost;
    }
}
