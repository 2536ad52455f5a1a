/*
 * Static helpers shared across the program. Integer codes are turned into MediaCodec color-format
 * constants, or into fixed names for codec type, color format, connection state and track mode,
 * and parseTrackMode maps a track-mode name back to its code. Codes start at 1: zeroBasedIndex
 * shifts them for colorFormatCode, and code 0 or an unknown code makes the name lookups throw. The
 * other helpers build strings with StringBuilder, read trimmed EditText text into a String or a
 * JSONObject, release a resource by its type, and build fixed, unmodifiable sets of JSON field
 * names.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaCodecInfo;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtil {
    /**
     * Maps a 1-based code to a MediaCodecInfo color-format value through zeroBasedIndex. Code 1
     * returns the literal below, code 2 returns YUV420Planar, and so on up to code 13, which
     * returns COLOR_FormatSurface. Codes 14 and above, and negative codes, fall through to -1:
     * colorFormatCode(14) gives index 13, which has no case. Code 0 throws inside zeroBasedIndex
     * before the switch runs.
     */
    public static final int colorFormatCode(final int index) {
        switch (zeroBasedIndex(index)) {
            case 0:
                return 2_135_033_992;
            case 1:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            case 2:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            case 3:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
            case 4:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
            case 5:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible;
            case 6:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar;
            case 7:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar;
            case 8:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar;
            case 9:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar;
            case 10:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible;
            case 11:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved;
            case 12:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        }
        return -1;
    }
    /**
     * Builds prefix, first, suffix, second in that order, so (3, 4, "w=", "x") gives "w=3x4". A
     * null prefix makes the StringBuilder constructor throw NullPointerException.
     */
    public static String concatIntsAndStrings(final int first, final int second, final String prefix, final String suffix) {
        return new StringBuilder(prefix).append(first).append(suffix).append(second).toString();
    }
    /**
     * Returns the prefix followed by the decimal number, so (7, "n=") gives "n=7".
     */
    public static String concatIntAndString(final int number, final String prefix) {
        return new StringBuilder(prefix).append(number).toString();
    }
    /**
     * The order is prefix, value, suffix, so (5, "[", "]") gives "[5]".
     */
    public static String concatIntAndTwoStrings(final int value, final String prefix, final String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }
    /**
     * String.trim removes leading and trailing characters up to U+0020 and keeps the spaces inside
     * the text.
     */
    public static String getTrimmedText(final EditText editText) {
        return editText.getText().toString().trim();
    }
    /**
     * StringBuilder.append(Object) writes a null object as the text "null".
     */
    public static String concatObjectAndString(final Object object, final String prefix) {
        return new StringBuilder(prefix).append(object).toString();
    }
    /**
     * Joins the three strings in argument order. Only the first goes to the StringBuilder
     * constructor, so a null there throws, while a null second or third argument is appended as
     * "null".
     */
    public static String concatThreeStrings(final String accountKey, final String generation, final String templateKey) {
        return new StringBuilder(accountKey).append(generation).append(templateKey).toString();
    }
    /**
     * Appends to the caller's builder, which keeps the added text after the call. The returned
     * string is the builder's whole content, not just the two appended parts.
     */
    public static String appendTwoStrings(final StringBuilder builder, final String appended2, final String appended3) {
        return builder.append(appended2).append(appended3).toString();
    }
    /**
     * Stores the trimmed text under key, replacing any earlier value for that key, and returns the
     * same JSONObject that was passed in, so calls can be chained.
     */
    public static JSONObject putTrimmedText(final EditText editText, final JSONObject jsonObject, final String key) throws JSONException {
        return jsonObject.put(key, editText.getText().toString().trim());
    }
    /**
     * Releases a resource; the instanceof tests run in order and the first match decides. A null
     * argument matches none of them and reaches RequestHandler2.failEmpty.
     */
    public static void closeResource(final AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
        } else if (autoCloseable instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) autoCloseable;
            if (executor != ForkJoinPool.commonPool()) {
                boolean terminated = executor.isTerminated();
                if (!terminated) {
                    executor.shutdown();
                    boolean wasInterrupted = false;
                    do {
                        try {
                            terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!wasInterrupted) {
                                executor.shutdownNow();
                                wasInterrupted = true;
                            }
                        }
                    } while(!terminated);
                    if (wasInterrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (autoCloseable instanceof TypedArray) {
            ((TypedArray) autoCloseable).recycle();
        } else {
            RequestHandler2.failEmpty();
        }
    }
    /**
     * Throws ClassCastException for any non-null argument and returns normally only for null.
     */
    public static void requireNull(final Object values) {
        if (values != null) throw new ClassCastException();
    }
    /**
     * Compiles the first string with ComplianceAnalyzer.compileWordPattern and reports whether a
     * match occurs anywhere in the second, because Matcher.find does not need the whole string to
     * match.
     */
    public static boolean matchesPattern(final String s, final String s2) {
        return ComplianceAnalyzer.compileWordPattern(s).matcher(s2).find();
    }
    /**
     * Builds a new set on each call. Each name is checked for null and for repeats before the set
     * is wrapped. No literal here repeats, so the result always holds all six names.
     */
    public static Set citationFieldNames() {
        Object[] names = {"sourceId", "productId", "subject", "category", "quote", "certainty"};
        HashSet<Object> set = new HashSet<>(6);
        for (int i = 0; i < 6; i++) {
            Object name = names[i];
            Objects.requireNonNull(name);
            // HashSet.add returns false when the element is already present, which is how a repeat
            // is found.
            if (!set.add(name)) {
                RequestHandler2.failIllegalArgument(concatObjectAndString(name, "duplicate element: "));
                return null;
            }
        }

        // Through the unmodifiable view, an add or remove by a caller throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(set);
    }
    /**
     * Built the same way as citationFieldNames, with the eight product field names; the capacity 8
     * matches the array length.
     */
    public static Set productFieldNames() {
        Object[] names = {"name", "model", "color", "size", "material", "feature", "usage", "packaging"};
        HashSet<Object> set = new HashSet<>(8);
        for (int i = 0; i < 8; i++) {
            Object name = names[i];
            Objects.requireNonNull(name);
            if (!set.add(name)) {
                RequestHandler2.failIllegalArgument(concatObjectAndString(name, "duplicate element: "));
                return null;
            }
        }

        return Collections.unmodifiableSet(set);
    }
    /**
     * Maps 1 to "VIDEO_CODEC" and 2 to "AUDIO_CODEC".
     */
    public static String codecTypeName(int type) {
        CharSequence name;
        switch(type) {
            case 1:
                name = "VIDEO_CODEC";
                break;
            case 2:
                name = "AUDIO_CODEC";
                break;
            default:
                // throw null raises a NullPointerException, so any other type code fails instead
                // of returning a name.
                throw null;
        }

        return (String)name;
    }
    /**
     * Names the color-format codes 1 to 14. For codes 2 to 13, the names match the formats
     * colorFormatCode returns for the same codes, and any other code throws NullPointerException.
     */
    public static String colorFormatName(final int format) {
        CharSequence name;
        switch(format) {
            case 1:
                name = "YUV420FLEXIBLE";
                break;
            case 2:
                name = "YUV420PLANAR";
                break;
            case 3:
                name = "YUV420SEMIPLANAR";
                break;
            case 4:
                name = "YUV420PACKEDPLANAR";
                break;
            case 5:
                name = "YUV420PACKEDSEMIPLANAR";
                break;
            case 6:
                name = "YUV422FLEXIBLE";
                break;
            case 7:
                name = "YUV422PLANAR";
                break;
            case 8:
                name = "YUV422SEMIPLANAR";
                break;
            case 9:
                name = "YUV422PACKEDPLANAR";
                break;
            case 10:
                name = "YUV422PACKEDSEMIPLANAR";
                break;
            case 11:
                name = "YUV444FLEXIBLE";
                break;
            case 12:
                name = "YUV444INTERLEAVED";
                break;
            case 13:
                name = "SURFACE";
                break;
            case 14:
                // Code 14 has a name here but no case in colorFormatCode, which returns -1 for it.
                name = "YUV420Dynamical";
                break;
            default:
                throw null;
        }

        return (String)name;
    }
    /**
     * Names the connection states 1 to 6; any other value throws NullPointerException through
     * throw null.
     */
    public static String connectionStateName(final int state) {
        CharSequence name;
        switch(state) {
            case 1:
                name = "STOPPED";
                break;
            case 2:
                name = "CONNECTING";
                break;
            case 3:
                name = "CONNECTED";
                break;
            case 4:
                name = "RECONNECTING";
                break;
            case 5:
                name = "WAITING_LIVE";
                break;
            case 6:
                name = "ERROR";
                break;
            default:
                throw null;
        }

        return (String)name;
    }
    /**
     * Inverse of parseTrackMode for codes 1 to 3: trackModeName(parseTrackMode("SUBTITLES"))
     * returns "SUBTITLES".
     */
    public static String trackModeName(final int mode) {
        String name;
        switch(mode) {
            case 1:
                name = "VOICE";
                break;
            case 2:
                name = "SUBTITLES";
                break;
            case 3:
                name = "ORIGINAL";
                break;
            default:
                throw null;
        }

        return name;
    }
    /**
     * Converts a 1-based code to a 0-based one, so 5 gives 4. Zero throws NullPointerException
     * through throw null. Negative values pass through shifted, so -2 gives -3.
     */
    public static int zeroBasedIndex(int index) {
        switch(index) {
            case 0:
                throw null;
            default:
                return index - 1;
        }
    }
    /**
     * Matching uses equals, so it is exact and case-sensitive, and "voice" is not accepted.
     */
    public static int parseTrackMode(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else {
            int mode;
            if (name.equals("VOICE")) {
                mode = 1;
            } else if (name.equals("SUBTITLES")) {
                mode = 2;
            } else if (name.equals("ORIGINAL")) {
                mode = 3;
            } else {
                RequestHandler2.failIllegalArgument("No enum constant com.dorneto.livetranslator.TrackModeGovernor.Mode." + name);
                // 0 is not a track-mode code: trackModeName(0) throws.
                mode = 0;
            }

            return mode;
        }
    }
}
