package unnamed;

import java.lang.reflect.Type;

/**
 * Names a suspend-lambda frame that has no completion yet, as the Kotlin runtime names lambdas:
 * by the function type its class implements.
 */
public final class ContinuationNames {
    /** The reflection factory the callable references resolve through; they resolve to themselves. */
    public static final ContinuationNames factory = new ContinuationNames();

    public static String describe(Object frame) {
        Type[] types = frame.getClass().getGenericInterfaces();
        String text = types.length == 0 ? frame.getClass().getName() : types[0].toString();
        return text.startsWith("kotlin.jvm.functions.") ? text.substring("kotlin.jvm.functions.".length()) : text;
    }
}
