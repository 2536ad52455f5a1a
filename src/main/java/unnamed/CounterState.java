/*
 * Holds three mutable int positions, alongside a constant list of integer codes that all instances
 * share.
 */
package unnamed;

import java.util.List;

public final class CounterState {
  public static final List CODES = LiveTranslatorUtils.listOf(new Integer[]{100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135});

  public int offset;
  public int index;
  public int count;
}
