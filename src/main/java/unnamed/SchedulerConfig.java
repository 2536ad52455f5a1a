package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Sizes of the shared scheduler; each can be set through the named system property.
 */
public final class SchedulerConfig {
    public static final int CORE_POOL_SIZE = Math.max(1, Integer.getInteger("kotlinx.coroutines.scheduler.core.pool.size", Math.max(2, SystemProps.AVAILABLE_PROCESSORS)));
    public static final int MAX_POOL_SIZE = Math.max(CORE_POOL_SIZE, Math.min(2097150, Integer.getInteger("kotlinx.coroutines.scheduler.max.pool.size", 2097150)));
    /** How long an idle worker beyond the core ones stays, in nanoseconds. */
    public static final long KEEP_ALIVE_TIME = TimeUnit.SECONDS.toNanos(Long.getLong("kotlinx.coroutines.scheduler.keep.alive.sec", 60L));
    public static final String SCHEDULER_NAME = "DefaultDispatcher";

    private SchedulerConfig() {
    }
}
