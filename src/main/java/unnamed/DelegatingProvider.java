/*
 * Implements ChannelProvider by reporting the TaskHandle fixed at construction as its source.
 */
package unnamed;

public final class DelegatingProvider implements ChannelProvider {
   public final TaskHandle provider;

   public DelegatingProvider(BufferedReadChannel child, TaskHandle provider) {
      this.provider = provider;
   }

   @Override
   public final TaskHandle getSource() {
      return this.provider;
   }
}
