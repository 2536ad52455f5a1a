package unnamed;

import android.content.Context;

/**
 * The platform the HTTP stack runs on. The startup initializer hands it the application context.
 */
public final class PlatformContext {
    public Context context;
}
