/*
 * Presents two kinds of read-only list behind one class. With kind 0 the object is a FrameBuffers
 * whose store is a Matcher, and the list holds the match groups, group 0 included. Any other kind
 * treats the object as a List and shows it back to front. The search methods add only a type check
 * for kind 0, and the iterator methods switch to ReversedIterator for kind 1.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

public final class GroupOrReversedList extends ImmutableList {
    public final int kind;
    public final Object group;

    public GroupOrReversedList(int kind, Object groups) {
        super(0);
        this.kind = kind;
        this.group = groups;
    }

    @Override
    public final int getSize() {
        int count = this.kind;
        Object obj = this.group;
        switch (count) {
            case 0:
                // groupCount leaves out group 0, the whole match, so a pattern with two groups
                // gives a size of 3.
                return ((Matcher) ((FrameBuffers) obj).store).groupCount() + 1;
            default:
                return ((List) obj).size();
        }
    }

    @Override
    public boolean contains(Object element) {
        switch (this.kind) {
            case 0:
                // Only strings can be group values, so any other element is rejected before the
                // search.
                if (!(element instanceof String)) {
                    return false;
                }
                return super.contains((String) element);
            default:
                return super.contains(element);
        }
    }

    @Override
    public final Object get(int index) {
        int i = kind;
        Object obj = group;
        switch (i) {
            case 0:
                String group2 = ((Matcher) ((FrameBuffers) obj).store).group(index);
                // A group that took no part in the match comes back from Matcher as null and is
                // shown as an empty string.
                if (group2 == null) {
                    return "";
                }
                return group2;
            default:
                List list = (List) obj;
                if (index >= 0) {
                    if (index <= size() - 1) {
                        // Reversal by index: for [a, b, c], get(0) returns c and get(2) returns a.
                        return list.get((size() - 1) - index);
                    }
                }
                throw new IndexOutOfBoundsException("Element index " + index + " must be in range [" + new IntRange(0, size() - 1) + "].");
        }
    }

    @Override
    public int indexOf(Object element) {
        switch (this.kind) {
            case 0:
                if (!(element instanceof String)) {
                    return -1;
                }
                return super.indexOf((String) element);
            default:
                return super.indexOf(element);
        }
    }

    @Override
    public Iterator iterator() {
        switch (this.kind) {
            case 1:
                return new ReversedIterator(this, 0);
            default:
                return super.iterator();
        }
    }

    @Override
    public int lastIndexOf(Object element) {
        switch (this.kind) {
            case 0:
                if (!(element instanceof String)) {
                    return -1;
                }
                return super.lastIndexOf((String) element);
            default:
                return super.lastIndexOf(element);
        }
    }

    @Override
    public ListIterator listIterator() {
        switch (this.kind) {
            case 1:
                return new ReversedIterator(this, 0);
            default:
                return super.listIterator();
        }
    }

    @Override
    public ListIterator listIterator(int index) {
        switch (this.kind) {
            case 1:
                return new ReversedIterator(this, index);
            default:
                return super.listIterator(index);
        }
    }
}
