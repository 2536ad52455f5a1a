/*
 * Holds a title, url and code alongside a mutable items list and counter, both starting empty or
 * zero.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultGroup {
   public final String title;
   public final String url;
   public final String code;
   public final ArrayList items;
   /**
    * Not set by the constructor, so it starts at 0 and is updated by callers.
    */
   public int count;

   public ResultGroup(String title, String name, String url, String code) {
      this.items = new ArrayList();
      this.title = title;
      this.url = url;
      this.code = code;
   }
}
