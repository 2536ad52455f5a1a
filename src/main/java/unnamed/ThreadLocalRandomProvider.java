/*
 * Hands out the calling thread's ThreadLocalRandom from random(), so the returned instance should
 * stay on that thread.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomIntSource {
    public ThreadLocalRandomProvider() {
        super(0);
    }

    @Override public final Random random() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
