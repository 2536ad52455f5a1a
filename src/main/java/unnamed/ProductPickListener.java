package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.ArrayList;

/**
 * The product picker of the live page: makes the picked approved product (or none, at position
 * 0) the current one, for the account that opened the picker only.
 */
public final class ProductPickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String accountKey;
    public final ArrayList ids;

    public ProductPickListener(MainActivity activity, String accountKey, ArrayList ids) {
        this.activity = activity;
        this.accountKey = accountKey;
        this.ids = ids;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SessionService service = activity.sessionService;
        if (service == null || !accountKey.equals(service.accountKey()) || which < 0 || which >= ids.size()) {
            return;
        }
        service.selectProduct((String) ids.get(which));
        activity.refreshUi();
    }
}
