/*
 * Builds a request body from a string, encoding it in the media type's charset, or in UTF-8 when
 * the media type is null or names no usable charset. In the second case "; charset=utf-8" is
 * appended to the media type's string form and reparsed, and the media type becomes null if that
 * fails. byteCount is the length of the encoded bytes.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class RequestBody {
    public static final int ZERO_OFFSET = 0;
    public final byte[] content;
    public final MediaType contentType;
    public final int byteCount;

    public RequestBody(MediaType mediaType, int i, byte[] bArr) {
        this.contentType = mediaType;
        this.byteCount = i;
        this.content = bArr;
    }

    public static final RequestBody create(String str, MediaType mediaType) {
        Charset charsetForName;
        Charset defaultCharset = StandardCharsets.UTF_8;
        if (mediaType != null) {
            String[] parameterNamesAndValues = mediaType.parameterNamesAndValues;
            // last is the last even index that fits in the array: 4 entries give 2, and an empty
            // array gives -1, which skips the loop.
            int last = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(0, parameterNamesAndValues.length - 1, 2);
            String charsetName = null;
            if (last >= 0) {
                // Names and values alternate in the array.
                for (int i = 0; ; i += 2) {
                    // Names are matched ignoring case, and the first charset parameter wins.
                    if (Strings.equalsIgnoreCase(parameterNamesAndValues[i], "charset")) {
                        charsetName = parameterNamesAndValues[i + 1];
                        break;
                    }
                    if (i == last) {
                        break;
                    }
                }
            }
            if (charsetName != null) {
                try {
                    // Charset.forName throws IllegalArgumentException for illegal or unsupported
                    // names, so an unknown charset falls back to UTF-8.
                    charsetForName = Charset.forName(charsetName);
                } catch (IllegalArgumentException e) {
                    charsetForName = null;
                }
            } else {
                charsetForName = null;
            }
            if (charsetForName == null) {
                defaultCharset = StandardCharsets.UTF_8;
                String withCharset = mediaType + "; charset=utf-8";
                try {
                    mediaType = TranslationRouteUtils.parseMediaType(withCharset);
                } catch (IllegalArgumentException e) {
                    mediaType = null;
                }
            } else {
                defaultCharset = charsetForName;
            }
        }
        // With a null media type the string is encoded as UTF-8 and the body keeps no media type.
        byte[] bytes = str.getBytes(defaultCharset);
        int length = bytes.length;
        // The count is the whole array's length starting at offset 0, so this check passes for any
        // string.
        Preconditions.checkOffsetAndCount(bytes.length, 0L, length);
        return new RequestBody(mediaType, length, bytes);
    }

    public final long getByteCount() {
        return this.byteCount;
    }
}
