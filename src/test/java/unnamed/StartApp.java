package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): starts the app under Robolectric and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            System.out.println("First screen:\n" + AppHost.screenText(host.start().getWindow().getDecorView()));
        } finally {
            host.stop();
        }
    }
}
