package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

/**
 * Receives a ServiceResultCallback and hands it to the service's failure log, along with an ActionTask built
 * from the account fields and tag 3.
 */
public final class SessionResultHandler implements Consumer {
    public final BillingPanel panel;
    public final String accountCode;
    public final String serviceLevel;
    public final String accountEntryMethod;

    public SessionResultHandler(BillingPanel activityReference, String accountCode, String serviceLevel, String accountEntryMethod) {
        panel = activityReference;
        this.accountCode = accountCode;
        this.serviceLevel = serviceLevel;
        this.accountEntryMethod = accountEntryMethod;
    }

    @Override
    public final void accept(Object value) {
        // Any value other than a ServiceResultCallback fails here with a ClassCastException.
        ServiceResultCallback request = (ServiceResultCallback) value;
        SessionService service = panel.service;
        service.submitAccountAction(request, new ActionTask(accountCode, serviceLevel, accountEntryMethod, 3));
    }
}
