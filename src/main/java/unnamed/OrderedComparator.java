/*
 * Comparator whose mode picks the ordering. Mode 0 sorts Size objects by height, largest first.
 * Any other mode compares strings from the fifth character on, ordering the first differing
 * character with Preconditions.compareChars and breaking a shared prefix by length.
 */
package unnamed;

import android.util.Size;

import java.util.Comparator;

public final class OrderedComparator implements Comparator {
    public final int mode;

    public OrderedComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int i = this.mode;
        int result = 0;
        switch (i) {
            case 0:
                // Larger heights first
                int height = ((Size) obj2).getHeight();
                int otherHeight = ((Size) obj).getHeight();
                if (height != otherHeight) {
                    // The arguments are read in swapped order. For heights 720 and 1080,
                    // compare(720, 1080) returns positive, which puts 1080 first; equal heights
                    // return 0.
                    result = Integer.valueOf(height).compareTo(Integer.valueOf(otherHeight));
                    break;
                }
                break;
            default:
                String str = (String) obj;
                String str2 = (String) obj2;
                str.getClass();
                str2.getClass();
                int min = Math.min(str.length(), str2.length());
                // The first four characters are not compared
                int index = 4;
                while (true) {
                    if (index >= min) {
                        // When one string is a prefix of the other from index 4 on, the longer one
                        // sorts later. Strings of four characters or fewer compare by length
                        // alone.
                        if (str.length() != str2.length()) {
                            if (str.length() >= str2.length()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                        }
                        break;
                    } else {
                        char charAt = str.charAt(index);
                        char charAt2 = str2.charAt(index);
                        if (charAt == charAt2) {
                            index++;
                        } else if (Preconditions.compareChars(charAt, charAt2) >= 0) {
                            result = 1;
                            break;
                        } else {
                            result = -1;
                            break;
                        }
                    }
                }
        }
        return result;
    }
}
