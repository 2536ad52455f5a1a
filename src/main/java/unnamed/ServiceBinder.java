package unnamed;

import android.os.Binder;

import com.dorneto.livetranslator.SessionService;

/**
 * The local binder SessionService hands out; the bound activity reads the service from it.
 */
public final class ServiceBinder extends Binder {
    public final SessionService service;

    public ServiceBinder(SessionService service) {
        this.service = service;
    }
}
