/*
 * Estimates server time by anchoring a server timestamp to a local timestamp and adding the local
 * time that has elapsed since then. setLease moves the anchor and the lease bounds, and the
 * queries convert through toServerTime. Every method is synchronized on the instance, so the
 * fields change together.
 */
package unnamed;

public final class LeaseClock {
	public long serverTime;
	public long localTime;
	public long lastRefresh;
	public long expiry;
	public boolean initialized;

	public final synchronized void setLease(long serverTime, long localTime, long lastRefresh, long expiry) {
		if (serverTime <= 0L || localTime < 0L) {
			throw new IllegalArgumentException("Invalid lease clock");
		}
		// Allows up to 5000 of backward skew: if the current mapping gives 100000, a new
		// serverTime of 95000 passes and 94999 is rejected.
		if (initialized && serverTime < toServerTime(localTime) - 5_000L) {
			throw new IllegalArgumentException("Server clock moved backwards");
		}

		this.serverTime = serverTime;
		this.localTime = localTime;
		this.lastRefresh = lastRefresh;
		this.expiry = expiry;
		this.initialized = true;
	}

	public final synchronized boolean isExpired(long localTime) {
		// An expiry of 0 or less means the lease never expires.
		return initialized && expiry > 0L && toServerTime(localTime) >= expiry;
	}

	public final synchronized long toServerTime(final long localTime) {
		// Local times before the anchor are clamped, so the estimate never drops below serverTime.
		return serverTime + Math.max(0L, localTime - this.localTime);
	}

	public final synchronized boolean isActive(final long localTime) {
		if (!initialized)
			return false;

		// Active until 1800000 after server time or the last refresh, and never past expiry.
		long refreshAt = serverTime + 1800000L;
		if (lastRefresh > 0L) {
			refreshAt = Math.min(refreshAt, lastRefresh + 1800000L);
		}
		if (expiry > 0L) {
			refreshAt = Math.min(refreshAt, expiry);
		}
		return toServerTime(localTime) < refreshAt;
	}
}
