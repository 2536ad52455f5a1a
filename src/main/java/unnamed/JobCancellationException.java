package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A cancellation without a stack trace. Equality is by message, job and cause.
 */
public final class JobCancellationException extends CancellationException implements FailureSource {
    public final transient Job2 job;

    public JobCancellationException(String str, Throwable th, Job2 job2) {
        super(str);
        this.job = job2;
        if (th != null) {
            initCause(th);
        }
    }

    @Override
    public final Throwable getFailure() {
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof JobCancellationException) {
                JobCancellationException other = (JobCancellationException) obj;
                if (ObjectUtils.equal(other.getMessage(), getMessage())) {
                    Object otherJob = other.job;
                    // A null job is compared through a sentinel, so two null-job instances can be
                    // equal and hashCode agrees with equals.
                    Object otherValue = otherJob == null ? JobSentinels.NULL_JOB : otherJob;
                    Object thisJob = this.job;
                    if (ObjectUtils.equal(otherValue, thisJob == null ? JobSentinels.NULL_JOB : thisJob)
                            && ObjectUtils.equal(other.getCause(), getCause())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Stack capture is skipped and the trace is left empty.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public final int hashCode() {
        String message = getMessage();
        // The message must be non-null, or hashing throws.
        int hashCode = message.hashCode() * 31;
        Object job2 = this.job;
        int combined = ((job2 == null ? JobSentinels.NULL_JOB : job2).hashCode() + hashCode) * 31;
        Throwable cause = getCause();
        return combined + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        Object job2 = this.job;
        return super.toString() + "; job=" + (job2 == null ? JobSentinels.NULL_JOB : job2);
    }
}
