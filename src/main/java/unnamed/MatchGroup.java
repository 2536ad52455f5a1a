/*
 * Holds one matched string and its range as an immutable value, with equality, hashing and text
 * form all built from those two fields.
 */
package unnamed;

public final class MatchGroup {
   public final String value;
   public final IntRange range;

   public MatchGroup(String value, IntRange range) {
      this.value = value;
      this.range = range;
   }

   @Override
   public final String toString() {
      return "MatchGroup(value=" + this.value + ", range=" + this.range + ")";
   }

   @Override
   public final int hashCode() {
      int hash = this.value.hashCode();
      // The hash is the value's hash times 31 plus the range's hash, which matches equals because
      // equals compares the same two fields.
      return hash * 31 + this.range.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof MatchGroup) {
            MatchGroup group = (MatchGroup)other;
            if (this.value.equals(group.value) && this.range.equals(group.range)) {
               return true;
            }

            return false;
         }

         return false;
      }

      return true;
   }
}
