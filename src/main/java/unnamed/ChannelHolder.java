/*
 * Picks a ViewFactory delegate from a type code at construction and keeps both as final fields.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class ChannelHolder {

    public final int type;
    public final ViewFactory delegate;

    public ChannelHolder(int type) {
        this.type = type;
        // Only 1 selects RandomProvider; every other value, including 0 and negatives, gets a
        // DefaultViewFactory built with 3.
        switch (type) {
            case 1:
                delegate = new RandomProvider();
                new ConcurrentHashMap<>();
                new ThreadLocal<>();
                return;
            default:
                delegate = new DefaultViewFactory(3);
                new ConcurrentHashMap<>();
                return;
        }
    }
}
