/*
 * Value type for a media type string and its type, subtype and parameter parts, together with
 * regex patterns for tokens, quoted strings, type/subtype and parameters. Equality, hashing and
 * toString use only the full mediaType text.
 */
package unnamed;

import kotlin.text.Regex;

/**
 * An HTTP media type such as "application/json; charset=utf-8": type and subtype in lower case,
 * and the parameters as alternating names and values.
 */
public final class MediaType {
    public static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    public static final String QUOTED = "\"([^\"]*)\"";
    public static final Regex TYPE_SUBTYPE = new Regex(TOKEN + "/" + TOKEN);
    /**
     * Matches a semicolon and optional whitespace, then an optional name=value pair. Group 1 is
     * the name, group 2 a token value and group 3 a quoted value without its quotes.
     */
    public static final Regex PARAMETER = new Regex(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|" + QUOTED + "))?");
    public static final RegexMatcher MATCHER = new RegexMatcher(TOKEN + "/" + TOKEN);
    public static final RegexMatcher e = MATCHER;

    public final String mediaType;
    public final String type;
    public final String subtype;
    public final String[] parameterNamesAndValues;

    public MediaType(String mediaType, String type, String subtype, String[] parameterNamesAndValues) {
        this.mediaType = mediaType;
        this.type = type;
        this.subtype = subtype;
        this.parameterNamesAndValues = parameterNamesAndValues;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares the raw strings, so "text/plain" and "text/plain; charset=utf-8" are not equal.
        return other instanceof MediaType && ((MediaType) other).mediaType.equals(mediaType);
    }

    @Override
    public final int hashCode() {
        return mediaType.hashCode();
    }

    @Override
    public final String toString() {
        return mediaType;
    }
}
