package unnamed;

import java.util.Random;

/** A kotlin Random that draws its numbers from the java.util.Random returned by random(). */
public abstract class RandomIntSource extends kotlin.random.Random {
    public RandomIntSource() {
    }

    @Override
    public final int nextInt(int bound) {
        // Random.nextInt throws unless bound is positive and returns 0 to bound-1.
        return random().nextInt(bound);
    }

    /** The upper bitCount bits of the next int, as kotlin's Random expects. */
    @Override
    public int nextBits(int bitCount) {
        return (random().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
    }

    public abstract Random random();

    public RandomIntSource(int marker) {
    }
}
