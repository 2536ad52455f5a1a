package unnamed;

import java.util.List;
import java.util.function.Consumer;

/**
 * Adds every value it is given to a list, e.g. to copy keys before removing them.
 */
public final class CollectingConsumer implements Consumer {
    public final int kind;
    public final List target;

    public CollectingConsumer(int kind, List target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        target.add(value);
    }
}
