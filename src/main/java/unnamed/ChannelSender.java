/*
 * Declares a recoverability check for failures and a resume step taking a job.
 */
package unnamed;

public interface ChannelSender {
    boolean isRecoverable(Throwable th);

    Object resume(Object obj, AbstractChildJob abstractChildJob);
}
