package unnamed;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class ChoiceConsumer implements IntConsumer {
    public final SelectionState target;
    public final int kind;
    public final ArrayList<String> options;


    public ChoiceConsumer(final SelectionState target, final ArrayList<String> options, final int kind) {
        this.kind = kind;
        this.target = target;
        this.options = options;
    }

    /**
     * Kind 0 stores the chosen option in firstSelection, and every other kind stores it in
     * secondSelection. An index outside options throws.
     */
    @Override
    public final void accept(final int i) {
        switch (kind) {
            case 0:
                target.firstSelection = options.get(i);
                return;
            default:
                target.secondSelection = options.get(i);
        }
    }



}
