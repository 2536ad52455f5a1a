/*
 * A string paired with an int kind. Only kind 2 prints the text, wrapped in angle brackets; every
 * other kind uses Object's default toString.
 */
package unnamed;

/** 带类型标记的字符串。 */
public final class TaggedText {
    public final int kind;
    public final String text;

    public TaggedText(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public String toString() {
        if (kind == 2) {
            return "<" + text + ">";
        }
        return super.toString();
    }
}
