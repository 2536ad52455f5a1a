/*
 * Click handler for a language picker with two modes, chosen by the constructor used. Mode 0 sits
 * on each option button: it records that option's id in languages[0] and highlights the clicked
 * button. Mode 1 applies languages[0] to the session. When both modes get the same array, the
 * choice passes between them through it.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

public final class LanguageClickListener implements View.OnClickListener {
    /**
     * 0 marks an option button and 1 marks applying the choice.
     */
    public final int mode;
    public final KeyEvent.Callback target;
    /**
     * Holds the option's id in mode 0 and the account key in mode 1.
     */
    public final String sessionId;
    public final String[] languages;

    public LanguageClickListener(MainActivity activity, String sessionId, String[] languages) {
        this.mode = 1;
        this.target = activity;
        this.sessionId = sessionId;
        this.languages = languages;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                ViewGroup linearLayout = (LinearLayout) this.target;
                String[] strArr = MainActivity.REGION_IDS;
                this.languages[0] = this.sessionId;
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    LiveTranslatorUtils.styleButton((Button) linearLayout.getChildAt(i), linearLayout.getChildAt(i) == view);
                }
                return;
            default:
                MainActivity activity = (MainActivity) this.target;
                SessionService sessionService = activity.sessionService;
                // Applies the language only if a service exists and is still on the account
                // captured at creation; the dialog closes only when updateSessionSetting returns
                // true.
                if (sessionService != null && this.sessionId.equals(sessionService.accountKey()) && activity.updateSessionSetting(this.languages[0], "language")) {
                    Dialog dialog = activity.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                return;
        }
    }

    public LanguageClickListener(MainActivity mainActivity, String[] strArr, String str, LinearLayout linearLayout) {
        this.mode = 0;
        this.languages = strArr;
        this.sessionId = str;
        this.target = linearLayout;
    }
}
