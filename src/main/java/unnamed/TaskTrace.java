/*
 * Pairs a waiter with its CancellableCont. Only when the system property io.ktor.development
 * parses as true does it record a Throwable at construction, with the task's hash in hex in its
 * message. getFailure returns that Throwable, or null when none was recorded.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class TaskTrace implements ResumableWaiter {
    public final CancellableCont task;
    public Throwable creationTrace;

    public TaskTrace(CancellableCont task) {
        this.task = task;
        String property = System.getProperty("io.ktor.development");
        if (property != null && Boolean.parseBoolean(property)) {
            int hashCode = task.hashCode();
            Preconditions.checkRadix(16);
            // For example, a hash of 255 gives "ff", so the message is "WriteTask 0xff".
            String hex = Integer.toString(hashCode, 16);
            Throwable trace = new Throwable("WriteTask 0x" + hex);
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            trace.printStackTrace(printWriter);
            printWriter.flush();
            writer.toString();
            this.creationTrace = trace;
        }
    }

    @Override
    public Throwable getFailure() {
        return this.creationTrace;
    }

    @Override
    public Connector getContinuation() {
        return this.task;
    }
}
