/*
 * Wraps a scheduled action so it runs only if its token is still current. Mode 0 checks the
 * owner's generation, release flag and streamer, and any other mode checks the channel session's
 * tick count.
 */
package unnamed;

public final class GuardedRunnable implements Runnable {
    public final int mode;
    public final LiveStreamController owner;
    public final long token;
    public final Runnable action;

    public GuardedRunnable(LiveStreamController owner, long token, Runnable action, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
        this.action = action;
    }

    // Runs the action only if the owner's state still matches the token it was scheduled with.
    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // A stale generation, a released owner or a null streamer turns the run into a
                // no-op.
                if (!owner.released
                        && owner.generation == token
                        && owner.streamer != null) {
                    action.run();
                }
            }
            default -> {
                var session = owner.channelSession;
                if (session != null) {
                    boolean matches;
                    synchronized (session.lock) {
                        // ticks is read under the session lock, but the action runs after the lock
                        // is released.
                        matches = session.ticks == token;
                    }
                    if (matches) {
                        action.run();
                    }
                }
            }
        }
    }
}
