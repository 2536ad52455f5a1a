/*
 * Dialog button listener that runs its action only if host.isCurrentAccount(choice, key) returns
 * true at click time, so a dialog left open after an account change does nothing; the clicked
 * button index is ignored.
 */
package unnamed;

import android.content.DialogInterface;

public final class ConditionalClickListener implements DialogInterface.OnClickListener {
    public final SupportPanel host;
    public final String key;
    public final int choice;
    public final Runnable action;

    public ConditionalClickListener(SupportPanel host, String key, int choice, Runnable runnable) {
        this.host = host;
        this.key = key;
        this.choice = choice;
        this.action = runnable;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which2) {
        if (host.isCurrentAccount(this.choice, this.key)) {
            action.run();
        }
    }
}
