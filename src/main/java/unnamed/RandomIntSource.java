package unnamed;

import java.util.Random;

public abstract class RandomIntSource extends RandomSource {
    public RandomIntSource() {
        super(0);
    }

    @Override
    public final int nextInt(int bound) {
        // Random.nextInt throws unless bound is positive and returns 0 to bound-1.
        return random().nextInt(bound);
    }

    public abstract Random random();

    public RandomIntSource(int marker) {
        super(0);
    }
}
