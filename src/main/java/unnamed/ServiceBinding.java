package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorneto.livetranslator.MainActivity;

/**
 * MainActivity's connection to SessionService. On connect the activity takes the service,
 * attaches itself as the service listener and shows the current page with the published state.
 */
public final class ServiceBinding implements ServiceConnection {
    public final MainActivity activity;

    public ServiceBinding(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        MainActivity activity = this.activity;
        activity.sessionService = ((ServiceBinder) binder).service;
        activity.sessionService.listener = new ActivityHolder(activity);
        activity.sessionService.publishStatus();
        activity.navigateTo(activity.currentPage);
        activity.refreshUi();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.sessionService = null;
        activity.sessionState = null;
        activity.refreshUi();
    }
}
