/*
 * Splits a string into lines one at a time, treating \n, \r and \r\n as line ends. hasNext scans
 * forward from start, then stores the line end and delimiter length and marks the line ready in
 * state. next returns that line and moves start past the delimiter. The final line has no
 * delimiter, so its delimiterLength of -1 makes the following hasNext report that no lines are
 * left.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public final String string;
    public int start;
    public int end;
    public int delimiterLength;
    // 0 = not computed yet, 1 = next line ready, 2 = exhausted
    public int state;

    @Override
    public boolean hasNext() {
        if (this.state != 0) {
            return this.state == 1;
        }
        // A negative delimiterLength means the line just returned ran to the end of the text, so
        // nothing follows it.
        if (this.delimiterLength < 0) {
            this.state = 2;
            return false;
        }
        String text = this.string;
        int delimiter = -1;
        int lineEnd = text.length();
        int textLength = text.length();
        for (int pos = this.start; pos < textLength; pos++) {
            char ch = text.charAt(pos);
            if (ch == '\n' || ch == '\r') {
                lineEnd = pos;
                delimiter = 1;
                // A \r directly followed by \n is one two-char delimiter, so "a\r\nb" yields "a"
                // then "b", with no empty line between them.
                if (ch == '\r' && pos + 1 < text.length() && text.charAt(pos + 1) == '\n') {
                    delimiter = 2;
                }
                this.state = 1;
                this.delimiterLength = delimiter;
                this.end = lineEnd;
                return true;
            }
        }
        // No delimiter is left, so the rest of the text is the last line, even when empty: "a\n"
        // yields "a" and then "".
        this.state = 1;
        this.delimiterLength = delimiter;
        this.end = lineEnd;
        return true;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing state makes the next hasNext rescan from the updated start.
        this.state = 0;
        int lineEnd = this.end;
        int lineStart = this.start;
        this.start = lineEnd + this.delimiterLength;
        return this.string.subSequence(lineStart, lineEnd).toString();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public LineIterator(String string) {
        super();
        this.string = string;
    }
}
