/*
 * Runs one of three text actions on the LiveStreamController found in cache.previews, picked by
 * kind: 0 finishes a stop with the text, 1 shows the text in the UI sink, and any other kind
 * stores it as pending text on the session's track state.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class SessionTextTask implements Runnable {
    public final int kind;
    public final PreviewCache cache;
    public final String text;

    public SessionTextTask(PreviewCache previewCache, String str, int i) {
        this.kind = i;
        this.cache = previewCache;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Every branch casts cache.previews to LiveStreamController, so that field must
                // hold one when the task runs.
                final LiveStreamController liveStreamController = (LiveStreamController) this.cache.previews;
                final String str = this.text;
                liveStreamController.finishStop(str);
                return;
            case 1:
                final LiveStreamController liveStreamController2 = (LiveStreamController) this.cache.previews;
                final String str2 = this.text;
                liveStreamController2.uiSink.showText(str2);
                return;
            default:
                final LiveStreamController liveStreamController3 = (LiveStreamController) this.cache.previews;
                final String str3 = this.text;
                final TrackState liveConfig = ((SessionService) liveStreamController3.uiSink.delegate).trackState;
                // Only keep the text while nothing is queued and the state is idle
                if (liveConfig.pendingText.isEmpty() && !liveConfig.degraded) {
                    // A null text is stored as an empty string, so pendingText never becomes null
                    // and later isEmpty() calls keep working.
                    liveConfig.pendingText = str3 == null ? "" : str3;
                    return;
                }
                return;
        }
    }
}
