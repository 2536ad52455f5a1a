package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Base of every WebSocket listener: HttpClient.newWebSocket reports the socket's life through these
 * callbacks, and a listener overrides the ones it needs; the others do nothing. The class also
 * holds the small shared checks and conversions the app, the byte I/O and the coroutine code use.
 */
public abstract class Preconditions {

    public void onOpen(WebSocketConnection webSocket) {
    }

    public void onMessage(WebSocketConnection webSocket, String text) {
    }

    public void onMessage(WebSocketConnection webSocket, ByteString bytes) {
    }

    public void onClosing(WebSocketConnection webSocket, int code, String reason) {
    }

    public void onClosed(WebSocketConnection webSocket, int code, String reason) {
    }

    public void onFailure(WebSocketConnection webSocket, Exception error, HttpResponse response) {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    public static int compareChars(char first, char second) {
        return first - second;
    }

    /** Fails unless offset and count select a range inside size. */
    public static void checkOffsetAndCount(long size, long offset, long count) {
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }

    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }

    public static void throwUninitialized(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }

    /** A subject alternative name entry is [type, name]; type is a boxed int. */
    public static boolean matchesType(Object entryType, int type) {
        return entryType instanceof Integer && (Integer) entryType == type;
    }

    /** The class used for equality of a class reference: primitives compare as their box. */
    public static Class keyOf(ClassReference reference) {
        Class type = reference.jClass;
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == char.class) {
            return Character.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        }
        return Void.class;
    }

    /** A coroutine state that completed exceptionally becomes a failed result for resumeWith. */
    public static Object wrapResult(Object state) {
        return state instanceof CompletedExceptionally ? new Failure(((CompletedExceptionally) state).exception) : state;
    }

    public static Object recoverResult(Object state) {
        return wrapResult(state);
    }

    public static void checkContext(CoroutineContext context) {
        Objects.requireNonNull(context);
    }

    public static CoroutineContext combine(CoroutineContextElement element, CoroutineContext context) {
        return context == EmptyContext.INSTANCE ? element : (CoroutineContext) context.fold(element, new CombiningFunction(1));
    }

    public static boolean isSameKey(CoroutineContextElement element, ContextKey key) {
        return element.getKey() == key;
    }

    /**
     * Turns a grammar into regular expression text, held in a mode-0 RegexMatcher. Sequences and
     * choices capture each of their parts as a group when remember is set, as the parsers that
     * read groups by number expect.
     */
    public static RegexMatcher compileRegex(Part part, int groupIndex, boolean remember) {
        String regex;
        if (part instanceof TextHolder) {
            regex = Pattern.quote(((TextHolder) part).text);
        } else if (part instanceof CharSpan) {
            regex = "[" + ((CharSpan) part).start + "-" + ((CharSpan) part).end + "]";
        } else if (part instanceof EmptyMarker) {
            regex = "\\d";
        } else if (part instanceof Repeat) {
            regex = "(?:" + compileRegex(((Repeat) part).grammar, groupIndex, false).pattern + ")+";
        } else {
            boolean choice = part instanceof ChoicePattern;
            List parts = choice ? ((ChoicePattern) part).grammars : ((ChainPattern) part).grammars;
            StringBuilder expression = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                if (i != 0 && choice) {
                    expression.append('|');
                }
                expression.append('(').append(compileRegex((Part) parts.get(i), groupIndex + 1 + i, true).pattern).append(')');
            }
            regex = remember ? "(?:" + expression + ")" : expression.toString();
        }
        RegexMatcher result = new RegexMatcher();
        result.pattern = regex;
        return result;
    }
}
