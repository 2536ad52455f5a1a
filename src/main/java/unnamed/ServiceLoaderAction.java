/*
 * Runs ServiceLoader.load for ChannelHolder with the given class loader as a PrivilegedAction, and
 * returns the lazy loader.
 */
package unnamed;

import java.security.PrivilegedAction;
import java.util.ServiceLoader;

public final class ServiceLoaderAction implements PrivilegedAction {

    public final ClassLoader loader;

    public ServiceLoaderAction(ClassLoader classLoader) {
        this.loader = classLoader;
    }

    @Override
    public final Object run() {
        return ServiceLoader.load(ChannelHolder.class, this.loader);
    }

}
