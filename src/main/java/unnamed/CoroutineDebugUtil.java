/*
 * Runs work only in static initialization: it builds a StackTraceElement from the first frame of a
 * new exception and resolves two canonical class names. Each lookup wraps any Throwable in a
 * Failure, and a fixed class name replaces the result when extractThrowable reports a throwable.
 */
package unnamed;

public abstract class CoroutineDebugUtil {
    public static final int DEFAULT_VALUE = 0;

    static {
        Object obj;
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        String simpleName = ResultHelper.class.getSimpleName();
        // Index 0 is the frame of this static initializer, whose file name and line number are
        // copied into the new element.
        StackTraceElement stackTraceElement = stackTrace[0];
        new StackTraceElement("_COROUTINE.".concat(simpleName), "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
        try {
            obj = BaseContinuation.class.getCanonicalName();
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        if (ErrorResult.extractThrowable(obj) != null) {
            obj = "kotlin.coroutines.jvm.internal.BaseContinuationImpl";
        }
        // The fallback above leaves obj holding a String here whenever getCanonicalName threw.
        String str = (String) obj;
        try {
            obj = CoroutineDebugUtil.class.getCanonicalName();
        } catch (Throwable th2) {
            obj = new Failure(th2);
        }
        if (ErrorResult.extractThrowable(obj) != null) {
            obj = "kotlinx.coroutines.internal.StackTraceRecoveryKt";
        }
        String str2 = (String) obj;
    }
}
