/*
 * Unwraps a result value, returning the exception held by a Failure and null for any other value,
 * including null.
 */
package unnamed;

import java.io.Serializable;

public abstract class ErrorResult implements Serializable {

    public static final Throwable extractThrowable(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        } else {
            return null;
        }
    }
}
