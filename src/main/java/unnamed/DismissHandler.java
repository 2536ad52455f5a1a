/*
 * Dialog dismiss listener that resumes the main activity's flow only if nothing relevant changed
 * while the dialog was open. It compares the page route, request sequence number and account key
 * captured at construction with the activity's current values. It returns silently on any
 * mismatch, or when the activity is not started or has no session service. Otherwise it recomputes
 * requestInFlight and then either starts translation or refreshes the UI, depending on a shared
 * flag.
 */
package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public final ScreenRoute route;

    public final int seq;

    public final String accountKey;

    /**
     * A one-element array used as a mutable flag; onDismiss reads element 0 at dismiss time, not
     * the value it held at construction.
     */
    public final boolean[] startFlag;

    public DismissHandler(MainActivity mainActivity, ScreenRoute screenRoute, int i, String str, boolean[] zArr) {
        this.activity = mainActivity;
        this.route = screenRoute;
        this.seq = i;
        this.accountKey = str;
        this.startFlag = zArr;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.started) {
            SessionService sessionService = mainActivity.sessionService;
            if (sessionService == null) {
                return;
            }
            if (mainActivity.currentPage != this.route) {
                return;
            }
            // A differing requestSeq means this listener was built for a different request, so the
            // dismiss is ignored.
            if (mainActivity.requestSeq != this.seq) {
                return;
            }
            String strAccountKey = sessionService.accountKey();
            if (!this.accountKey.equals(strAccountKey)) {
                return;
            }
            // requestInFlight is set true only when a pending callback exists, before either
            // branch runs.
            this.activity.requestInFlight = this.activity.pendingCallback != null;
            if (this.startFlag[0]) {
                this.activity.startTranslation();
            } else {
                this.activity.refreshUi();
            }
        }
    }
}
