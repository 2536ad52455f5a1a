/*
 * Pairs a ContextKey with a Transformer. Wrapping another ChainedWrapper keeps only that wrapper's
 * delegate and drops its options, so wrappers never nest.
 */
package unnamed;

public final class ChainedWrapper
        implements ContextKey {
    public final ContextKey delegate;
    public final Transformer options;

    public ChainedWrapper(ContextKey objectDecoder, Transformer transformer) {
        this.options = transformer;
        this.delegate = objectDecoder instanceof ChainedWrapper ? ((ChainedWrapper)objectDecoder).delegate : objectDecoder;
    }
}
