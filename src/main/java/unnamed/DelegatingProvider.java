package unnamed;

/**
 * Exposes the given Job as the source.
 */
public final class DelegatingProvider implements ChannelProvider {
   public final Job provider;

   public DelegatingProvider(BufferCursor child, Job provider) {
      this.provider = provider;
   }

   @Override
   public final TaskHandle getSource() {
      return this.provider;
   }
}
