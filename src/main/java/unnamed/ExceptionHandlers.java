/*
 * Loads every ExceptionHandlerService provider once, during class initialisation, into a fixed
 * list that is empty when no provider is found.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The uncaught-failure handlers registered as ExceptionHandlerService services, loaded once.
 */
public final class ExceptionHandlers {
    public static final List handlers;

    static {
        ArrayList<ExceptionHandlerService> loaded = new ArrayList<>();
        // Uses the interface's own class loader to find providers.
        for (ExceptionHandlerService handler : ServiceLoader.load(ExceptionHandlerService.class,
                ExceptionHandlerService.class.getClassLoader())) {
            loaded.add(handler);
        }
        // Read-only, so the loaded set cannot change after initialisation.
        handlers = Collections.unmodifiableList(loaded);
    }

    private ExceptionHandlers() {
    }
}
