/*
 * Cancellation exception that carries the TaskHandle it came from and, as a FailureSource, can
 * produce a linked copy of itself.
 */
package unnamed;

import java.util.concurrent.CancellationException;

// 可复制的取消异常：getFailure 生成携带同一上下文、以本异常为 cause 的新副本。
public final class CopyableCancellationException extends CancellationException implements FailureSource {
    /**
     * Marked transient, so the handle is not serialized with the exception.
     */
    public final transient TaskHandle context; // 取消来源上下文。

    public CopyableCancellationException(String message, TaskHandle context) {
        super(message);
        this.context = context;
    }

    @Override
    public final Throwable getFailure() {
        String msg = getMessage();
        // A null message becomes an empty string, so the copy never has a null message.
        CopyableCancellationException copied = new CopyableCancellationException(msg != null ? msg : "", this.context);
        copied.initCause(this);
        return copied;
    }
}
