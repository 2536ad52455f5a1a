/*
 * Serializable holder for a compiled Pattern (mode 1) or an unset value (mode 0), offering prefix
 * matching from an offset and whole-input matching.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexMatcher implements Serializable {
    public final int mode;
    public Object pattern;

    public RegexMatcher(String regExp) {
        this.mode = 1;
        // The getClass calls throw NullPointerException on null input.
        regExp.getClass();
        Pattern pattern = Pattern.compile(regExp);
        pattern.getClass();
        this.pattern = pattern;
    }

    public FrameBuffers match(int start, String text) {
        text.getClass();
        // Transparent bounds let lookaround see text before start, and lookingAt needs the match
        // to begin exactly at start; with pattern \d+, match(3, "abc42x") matches 42, while no
        // match returns null.
        Matcher matcher = ((Pattern) this.pattern).matcher(text).useAnchoringBounds(false).useTransparentBounds(true).region(start, text.length());
        if (matcher.lookingAt()) {
            return new FrameBuffers(matcher, text);
        }
        return null;
    }

    public boolean matchesFully(CharSequence input) {
        input.getClass();
        return ((Pattern) this.pattern).matcher(input).matches();
    }

    @Override
    public final String toString() {
        int i = this.mode;
        Object obj = this.pattern;
        switch (i) {
            case 0:
                return String.valueOf(obj);
            default:
                String string = ((Pattern) obj).toString();
                string.getClass();
                return string;
        }
    }

    public RegexMatcher() {
        this.mode = 0;
    }
}
