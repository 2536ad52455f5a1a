/*
 * Defers a lookup. Each getResult reads holder.channel, the key and context.options.value afresh
 * and passes them to channel.resolve, so changes made after construction take effect.
 */
package unnamed;

public final class DeferredValueProvider
        implements ResultProvider {
    public final RequestScope context;
    public final ChannelHolder holder;
    public final KeyProvider key;

    public DeferredValueProvider(ChannelHolder holder, KeyProvider key, RequestScope context) {
        this.holder = holder;
        this.key = key;
        this.context = context;
    }

    @Override
    public Object getResult() {
        TranslationRouteUtils channel = this.holder.channel;
        return channel.resolve(this.key.getKey(), this.context.options.value);
    }
}
