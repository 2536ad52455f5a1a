package unnamed;

import java.util.Iterator;

/** A lazily evaluated sequence of items; each iterator() call walks it from the start. */
public interface ItemSource {
    Iterator iterator();
}
