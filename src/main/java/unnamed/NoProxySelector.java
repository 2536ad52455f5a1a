/*
 * Makes every connection go direct: select returns a one-element list holding Proxy.NO_PROXY for
 * any non-null URI, and a null URI goes to RequestHandler2.failIllegalArgument.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override public final List<Proxy> select(URI uri) {
        if (uri != null) return LiveTranslatorUtils.singletonListOf(Proxy.NO_PROXY);
        RequestHandler2.failIllegalArgument("uri must not be null");
        return null;
    }
    /**
     * Failures are ignored, since no proxy is ever offered.
     */
    @Override public final void connectFailed(URI uri, SocketAddress socketAddress, IOException exception) {}
}
