/*
 * Looks up Throwable's public addSuppressed(Throwable) method once, by reflection at class load,
 * and keeps it in addSuppressedMethod, or null if no such method exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableHelper {
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] methodArr = Throwable.class.getMethods();
        int length = methodArr.length;
        int i = 0;
        while (true) {
            Object obj = null;
            if (i >= length) {
                // Reaching the end of the array without a match leaves the method null.
                method = null;
                break;
            }
            method = methodArr[i];
            if (java.util.Objects.equals(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1) {
                    obj = parameterTypes[0];
                }
                // Only a one-parameter addSuppressed taking Throwable ends the search; any other
                // overload keeps the loop going.
                if (java.util.Objects.equals(obj, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        // The getSuppressed lookup result is not kept.
        for (Method method2 : methodArr) {
            if (java.util.Objects.equals(method2.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
