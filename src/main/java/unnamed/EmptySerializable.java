/*
 * Serializable class with no fields, with one shared instance in INSTANCE.
 */
package unnamed;

import java.io.Serializable;

public final class EmptySerializable implements Serializable {
   public static final EmptySerializable INSTANCE = new EmptySerializable();
}
