/*
 * Orders Size values by pixel area, smallest first, computing each width-times-height product as a
 * long so large dimensions cannot overflow int.
 */
package unnamed;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by pixel count, smallest first.
 */
public final class SizeComparator implements Comparator<Size> {
    public final int kind;

    public SizeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Size first, Size second) {
        return Long.compare((long) first.getWidth() * first.getHeight(), (long) second.getWidth() * second.getHeight());
    }
}
