/*
 * Pairs a cancellable continuation with an optional stack trace taken at creation. The trace is
 * captured only when the io.ktor.development system property parses as true; otherwise getFailure
 * returns null.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class TaskTraceImpl implements ResumableWaiter {
    public final CancellableCont task;

    public Throwable creationTrace;

    public TaskTraceImpl(CancellableCont cancellableCont) {
        this.task = cancellableCont;
        String property = System.getProperty("io.ktor.development");
        if (property != null && Boolean.parseBoolean(property)) {
            int hashCode = cancellableCont.hashCode();
            Preconditions.checkRadix(16);
            String string = Integer.toString(hashCode, 16);
            // The label carries the continuation's hash code in hex, so a hash code of 255 gives
            // "ReadTask 0xff".
            Throwable trace = new Throwable("ReadTask 0x".concat(string));
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            trace.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.toString();
            this.creationTrace = trace;
        }
    }

    @Override // unnamed.ResumableWaiter
    public Throwable getFailure() {
        return this.creationTrace;
    }

    @Override // unnamed.ResumableWaiter
    public Connector getContinuation() {
        return this.task;
    }
}
