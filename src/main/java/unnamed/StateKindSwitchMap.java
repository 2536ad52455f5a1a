/*
 * Maps enum ordinals to switch case numbers 1 to 12, with the array sized by MessageType's value
 * count. Slots that are never set stay 0 and so match no case.
 */
package unnamed;

public abstract class StateKindSwitchMap {
   public static final int[] $SwitchMap$unnamed$StateKind;

   static {
      int[] map = new int[MessageType.values().length];
      try {
         map[0] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         map[1] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         map[2] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         map[3] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         map[4] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         map[5] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         map[6] = 7;
      } catch (NoSuchFieldError e) {}
      try {
         map[7] = 8;
      } catch (NoSuchFieldError e) {}
      // Ordinals 8, 9 and 10 are skipped, so their slots stay 0 and fall to a switch's default
      // branch.
      try {
         map[11] = 9;
      } catch (NoSuchFieldError e) {}
      try {
         map[12] = 10;
      } catch (NoSuchFieldError e) {}
      try {
         map[13] = 11;
      } catch (NoSuchFieldError e) {}
      try {
         map[14] = 12;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$unnamed$StateKind = map;
   }
}
