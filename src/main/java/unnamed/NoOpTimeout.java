/*
 * A Timeout whose setters ignore their arguments and return this, and whose throwIfReached never
 * throws.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * 无超时、无截止期限的空操作实现。
 */
public final class NoOpTimeout extends Timeout {
    @Override
    public Timeout timeout(long timeout, TimeUnit unit) {
        return this;
    }

    @Override
    public Timeout deadlineNanoTime(long deadlineNanoTime) {
        return this;
    }

    @Override
    public void throwIfReached() {}
}
