/*
 * An abstract security Provider base whose constructor passes a null name, version 0.0 and null
 * info.
 */
package unnamed;

import java.security.Provider;
import java.util.HashMap;

public abstract class ProviderBase extends Provider {
    static {
        new HashMap();
    }

    protected ProviderBase() {
        super(null, 0.0d, null);
    }
}
