/*
 * Part that carries a single immutable text string.
 */
package unnamed;

public final class TextHolder extends Part {
   public final String text;

   public TextHolder(String text) {
      this.text = text;
   }
}
