package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Method;

/**
 * Gets an async Handler from Handler.createAsync through reflection; the static block below builds
 * one on the main looper without letting a failure stop class loading.
 */
public abstract class HandlerUtils {

    private static volatile Choreographer choreographer;

    static {
        // Keeps a failure marker instead of throwing when the async main-thread handler cannot be created.
        Object obj;
        try {
            obj = new MainDispatcher(createAsyncHandler(Looper.getMainLooper()), false);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        MainDispatcher mainDispatcher = (MainDispatcher) (obj instanceof Failure ? null : obj);
    }

    /**
     * Creates a handler whose messages are asynchronous, through Handler.createAsync.
     *
     * @param looper the looper that processes the messages
     * @return the async handler
     */
    public static final Handler createAsyncHandler(Looper looper) {
        try {
            // A missing createAsync shows up as NoSuchMethodException, which rethrow passes on
            // unchecked.
            Method method = Handler.class
                    .getDeclaredMethod("createAsync", new Class<?>[]{Looper.class});
            // createAsync is static, so the receiver is null.
            Object result = method.invoke((Object) null, new Object[]{looper});
            return (Handler) result;
        } catch (Throwable rethrow) {
            throw rethrow(rethrow);
        }
    }

    // Throws a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the return type
        // only lets callers write "throw rethrow(...)".
        throw (T) th;
    }
}
