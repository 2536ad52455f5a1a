/*
 * Pairs a name with its rule bytes in two final public fields set once by the constructor, beside
 * a shared static suffix pattern.
 */
package unnamed;

public final class DomainRule {
    /** 匹配以点开头或结尾、或最后一段为十进制或十六进制数字的名称。 */
    public static final RegexMatcher SUFFIX_PATTERN = new RegexMatcher(
            "(\\..*)|(.*\\.)|((.*\\.)?[0-9]+)|((.*\\.)?0[xX][0-9a-fA-F]*)");

    public final String name;
    public final ByteString rule;

    public DomainRule(ByteString rule, String name) {
        this.name = name;
        this.rule = rule;
    }
}
