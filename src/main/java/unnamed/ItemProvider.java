/*
 * Exposes a list of items with no declared element type.
 */
package unnamed;

import java.util.List;

public interface ItemProvider {
    List getItems();
}
