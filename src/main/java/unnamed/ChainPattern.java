package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Pieces that must match one after another. Nested sequences are flattened into this one.
 */
public final class ChainPattern extends Part {
    public final List<Part> grammars;

    public ChainPattern(List<? extends Part> parts) {
        ArrayList<Part> flat = new ArrayList<>();
        for (Part part : parts) {
            if (part instanceof ChainPattern) {
                flat.addAll(((ChainPattern) part).grammars);
            } else {
                flat.add(part);
            }
        }
        this.grammars = flat;
    }
}
