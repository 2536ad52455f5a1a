/*
 * Mutable holder for an entry's name, title, text, count and an untyped item list.
 */
package unnamed;

import java.util.ArrayList;

public final class EntryBuilder {
   public String name;
   public String title;
   public String text;
   public int count;
   public final ArrayList items = new ArrayList<>();

}
