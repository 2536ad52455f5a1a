/*
 * Kind 0 runs the received Runnable on the calling thread. Other kinds cast the input to String,
 * so any other input throws ClassCastException.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

public final class TaskConsumer implements Consumer {
    public final int kind;

    public TaskConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object o) {
        if (this.kind == 0) {
            Runnable action = (Runnable) o;
            action.run();
        } else {
            String message = (String) o;
            HttpClient clientConfig = SessionService.HTTP_CLIENT;
        }
    }

}
