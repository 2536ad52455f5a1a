package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Pieces of which any one may match. Nested choices are flattened into this one.
 */
public final class ChoicePattern extends Part {
    public final List<Part> grammars;

    public ChoicePattern(List<? extends Part> parts) {
        ArrayList<Part> flat = new ArrayList<>();
        for (Part part : parts) {
            if (part instanceof ChoicePattern) {
                flat.addAll(((ChoicePattern) part).grammars);
            } else {
                flat.add(part);
            }
        }
        this.grammars = flat;
    }
}
