/*
 * Adapts a TextWatcher to one callback. Only onTextChanged does anything: mode 0 passes the full
 * current text as a String to a Consumer, and other modes run a UiTask. The before and after hooks
 * dispatch to empty private methods in every mode.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

public final class TextChangeListener implements TextWatcher {
   public final int mode;
   /**
    * Its type must match the mode, a Consumer for mode 0 and a UiTask otherwise. A mismatch raises
    * ClassCastException on the first text change.
    */
   public final Object callback;

   public TextChangeListener(int mode, Object callback) {
      this.mode = mode;
      this.callback = callback;
   }

   private final void onEditableChanged(Editable editable) {
   }

   private final void onEditableUpdated(Editable editable) {
   }

   private final void onSequenceChanging(CharSequence text, int start, int count, int after) {
   }

   private final void onSequenceUpdated(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      int mode = this.mode;
      switch (mode) {
         case 0:
            this.onEditableChanged(editable);
            break;
         default:
            this.onEditableUpdated(editable);
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
      int mode = this.mode;
      switch (mode) {
         case 0:
            this.onSequenceChanging(text, start, count, after);
            break;
         default:
            this.onSequenceUpdated(text, start, count, after);
      }
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
      int mode = this.mode;
      Object callback = this.callback;
      switch (mode) {
         case 0:
            ((Consumer) callback).accept(text.toString());
            break;
         default:
            ((UiTask) callback).run();
      }
   }
}
