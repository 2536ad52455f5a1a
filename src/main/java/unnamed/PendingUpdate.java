/*
 * Runnable that applies one change to a LiveStreamController's subtitles. Mode 0 makes key the
 * current subtitle and publishes its pending text. Any other mode removes key from the pending
 * map, clears the display if it was current, and tells the UI sink to drop it.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class PendingUpdate implements Runnable {
    public final String key;
    public final DeferredPoster owner;
    /**
     * 0 = выбрать запись, иначе убрать запись
     */
    public final int mode;

    public PendingUpdate(DeferredPoster owner, String key, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:

                DeferredPoster task = owner;
                String subtitle = key;
                LiveStreamController controller = task.host;
                controller.lastSubtitle = subtitle;
                CallbackAdapter uiSink = controller.uiSink;
                // Assumes the UI sink's delegate is a SessionService; otherwise the cast throws.
                SessionService sessionService = (SessionService) uiSink.delegate;
                TrackState state = sessionService.trackState;

                // The subtitle is recorded only while no fallback to subtitles is pending or done.
                if (state.pendingText.isEmpty() && !state.degraded) {
                    state.text = subtitle != null ? subtitle : "";
                }

                // Publishes the pending text stored for this key, or an empty string when none
                // exists.
                controller.publishSubtitle((String) controller.pendingSubtitles.getOrDefault(subtitle, ""));
                return;
            default:

                task = owner;
                subtitle = key;
                controller = task.host;

                controller.pendingSubtitles.remove(subtitle);
                // Если удалена текущая запись, очищаем отображение:
                if (subtitle.equals(controller.lastSubtitle)) {
                    controller.lastSubtitle = "";
                    controller.publishSubtitle("");
                }
                controller.uiSink.removeSubtitle(subtitle);
        }
    }
}
