/*
 * Named metric task that runs one Call's begin step and hands the result to a ConnectionFinder. A
 * Throwable from begin becomes a ConnectResult with code 2 and does not propagate. The result goes
 * into readyConnects only while pendingConnects still holds the call. computeValue returns -1
 * whenever it completes normally.
 */
package unnamed;

public final class SourceTask extends Metric {
    public final Call source;
    public final ConnectionFinder queue;

    public SourceTask(String name, Call source, ConnectionFinder queue) {
        super(name, true);
        this.source = source;
        this.queue = queue;
    }

    @Override
    public final long computeValue() {
        try {
            Call source = this.source;
            ConnectResult result;

            try {
                result = source.begin();
            } catch (Throwable e) {
                result = new ConnectResult(source, e, 2);
            }

            ConnectionFinder queue = this.queue;
            if (queue.pendingConnects.contains(source)) {
                // A call no longer in pendingConnects has its result dropped.
                queue.readyConnects.put(result);
            }

            return -1L;
        } catch (Throwable t) {
            // Anything thrown outside begin, such as by put, is rethrown as-is without wrapping.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (e.g. from a blocking put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
