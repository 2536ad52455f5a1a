/*
 * Holds a character range as a start and end char.
 */
package unnamed;

public final class CharSpan extends Part {
   public final char start;
   public final char end;

   public CharSpan(char start, char end) {
      this.start = start;
      this.end = end;
   }
}
