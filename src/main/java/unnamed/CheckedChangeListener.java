package unnamed;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.dorneto.livetranslator.MainActivity;

/**
 * The developer-options switch: saves developer_options and shows or hides the options. When the
 * save fails the switch goes back to its previous position. Logged out there is no account to save
 * to, and the switch only shows or hides the options (the server address among them).
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final LinearLayout optionsLayout;

    public CheckedChangeListener(MainActivity activity, LinearLayout optionsLayout) {
        this.activity = activity;
        this.optionsLayout = optionsLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        boolean loggedIn = activity.sessionState != null && activity.sessionState.loggedIn;
        if (!loggedIn || activity.updateSessionSetting(isChecked, "developer_options")) {
            optionsLayout.setVisibility(isChecked ? 0 : 8);
            return;
        }
        button.setOnCheckedChangeListener(null);
        button.setChecked(!isChecked);
        button.setOnCheckedChangeListener(this);
    }
}
