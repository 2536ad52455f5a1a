/*
 * Immutable pair of two nullable objects with value-based equality, hashing and string form.
 */
package unnamed;

import java.io.Serializable;

/**
 * An immutable helper class enclosing a pair of objects.
 */
public final class ObjectPair implements Serializable {

  /** The first object. */
  public final Object first;

  /** The second object. */
  public final Object second;

  public ObjectPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // instanceof also rejects null, and the final class keeps equals symmetric.
    if (!(other instanceof ObjectPair)) {
      return false;
    }
    ObjectPair that = (ObjectPair) other;
    return Preconditions.areEqual(this.first, that.first) && Preconditions.areEqual(this.second, that.second);
  }

  @Override
  public final int hashCode() {
    // Null parts count as 0, so (null, null) hashes to 0; for (a, b) the result is a.hashCode()*31
    // + b.hashCode(), so swapping parts usually changes it.
    return ((first == null) ? 0 : first.hashCode()) * 31 + ((second == null) ? 0 : second.hashCode());
  }

  @Override
  public final String toString() {
    // A pair of 1 and null prints as (1, null).
    return "(" + first + ", " + second + ")";
  }
}
