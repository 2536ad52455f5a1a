package unnamed;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class ChoiceConsumer implements IntConsumer {
    public final BillingPanel target;
    public final int kind;
    public final ArrayList<String> options;


    public ChoiceConsumer(final BillingPanel target, final ArrayList<String> options, final int kind) {
        this.kind = kind;
        this.target = target;
        this.options = options;
    }

    /**
     * Kind 0 stores the chosen option in language (the audience language), and every other kind
     * stores it in productName (the voice). An index outside options throws.
     */
    @Override
    public final void accept(final int i) {
        switch (kind) {
            case 0:
                target.language = options.get(i);
                return;
            default:
                target.productName = options.get(i);
        }
    }



}
