package unnamed;

import java.util.UUID;

/**
 * Supplies a fresh random id, used for a comment that carries no event id of its own.
 */
public class Callback {
    public Object get() {
        return UUID.randomUUID().toString();
    }
}
