/*
 * A cancellation exception that carries the cancelled job and an optional cause, with value
 * equality over message, job and cause; getFailure reports no failure.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException implements FailureSource {
    public final transient BaseJob job;

    public JobCancellationException(String str, Throwable th, BaseJob job) {
        super(str);
        this.job = job;
        // initCause is called only for a non-null cause, so getCause stays null otherwise.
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
                // Two instances without a job can be equal, and hashCode agrees with equals.
                return Objects.equals(other.getMessage(), getMessage())
                        && Objects.equals(other.job, this.job)
                        && Objects.equals(other.getCause(), getCause());
            }
            return false;
        }
        return true;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // No stack trace is captured and the trace is left empty, which keeps creating these
        // exceptions cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public final int hashCode() {
        String message = getMessage();
        // Uses the same three parts as equals, combined with multiplier 31.
        int hashCode = message.hashCode() * 31;
        int combined = (Objects.hashCode(this.job) + hashCode) * 31;
        Throwable cause = getCause();
        return combined + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
