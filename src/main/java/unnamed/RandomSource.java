package unnamed;

import java.util.Random;

/**
 * Hands out the {@link Random} held by its {@link PerThreadSource}.
 */
public final class RandomSource extends RandomIntSource {
    public final PerThreadSource randomHolder;

    public RandomSource() {
        super(0);
        randomHolder = new PerThreadSource(1);
    }

    /**
     * The cast assumes the holder yields a Random; any other value throws ClassCastException.
     */
    @Override
    public Random random() { return (Random) randomHolder.get(); }
}
