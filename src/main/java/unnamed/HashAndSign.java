/*
 * Pairs a hash and a signature algorithm with an optional object identifier and derives a display
 * name from them. Equality and hashing cover hash, sign and oid but not the name.
 */
package unnamed;

public final class HashAndSign {
   public final Hash hash;
   public final SignAlgorithm sign;
   public final ObjectId oid;
   public final String name;

   public HashAndSign(Hash hash, SignAlgorithm sign, ObjectId oid) {
      this.hash = hash;
      this.sign = sign;
      this.oid = oid;
      // Joins the two name() values, e.g. "SHA256" and "RSA" give "SHA256withRSA".
      this.name = hash.name() + "with" + sign.name();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HashAndSign)) {
         return false;
      } else {
         HashAndSign that = (HashAndSign)other;
         // Hash and sign are compared by reference, and oid through Objects.equals.
         if (this.hash != that.hash) {
            return false;
         } else if (this.sign != that.sign) {
            return false;
         } else {
            return java.util.Objects.equals(this.oid, that.oid);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Hash and sign are folded with the usual 31 multiplier, and a null oid adds 0.
      int result = (this.hash.hashCode() * 31 + this.sign.hashCode()) * 31;
      ObjectId oid = this.oid;
      int oidHash;
      if (oid == null) {
         oidHash = 0;
      } else {
         oidHash = oid.identifier.hashCode();
      }

      return result + oidHash;
   }

   @Override
   public final String toString() {
      return "HashAndSign(hash=" + this.hash + ", sign=" + this.sign + ", oid=" + this.oid + ")";
   }
}
