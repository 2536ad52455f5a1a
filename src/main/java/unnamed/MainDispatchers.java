/*
 * Builds the single MainDispatcher once, when the class is first used. The candidate list holds
 * one DispatcherFactory passed through IteratorSource and OnceSequence. When a factory is found
 * and the main looper exists, the dispatcher wraps an async handler on that looper; otherwise
 * failIllegalState is called with the reason.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatchers {
    public static final MainDispatcher mainDispatcher;

    static {
        Object factory = null;
        String str = null;
        // A SecurityException while reading the property is swallowed, so a restricted environment
        // does not break class loading.
        try {
            str = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException unused) {
        }
        if (str != null) {
            Boolean.parseBoolean(str);
        }
        Iterator it;
        try {
            it = Arrays.asList(new DispatcherFactory[]{new DispatcherFactory()}).iterator();
        } catch (Throwable th) {
            // A failure while building the factory list is rethrown as ServiceConfigurationError,
            // keeping the cause.
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        IteratorSource sequence = new IteratorSource(2, it);
        // Take the first factory and walk through the rest of the candidates
        Iterator candidates = ItemSourceUtils.toList(new OnceSequence(sequence)).iterator();
        // Only the first factory is kept; the others are just walked, and getClass() throws on a
        // null entry.
        if (candidates.hasNext()) {
            factory = candidates.next();
            if (candidates.hasNext()) {
                ((DispatcherFactory) factory).getClass();
                do {
                    ((DispatcherFactory) candidates.next()).getClass();
                } while (candidates.hasNext());
            }
        }
        // Stays null when failIllegalState returns normally, and mainDispatcher is then null.
        MainDispatcher dispatcher = null;
        if (factory != null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                dispatcher = new MainDispatcher(HandlerUtils.createAsyncHandler(mainLooper), false);
            } else {
                RequestHandler2.failIllegalState("The main looper is not available");
            }
        } else {
            RequestHandler2.failIllegalState("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
        }
        mainDispatcher = dispatcher;
    }
}
