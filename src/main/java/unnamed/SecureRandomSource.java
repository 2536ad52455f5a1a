package unnamed;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Источник случайных чисел на основе {@link SecureRandom}.
 */
public final class SecureRandomSource extends RandomIntSource implements Serializable {
    /** Для {@link #random()}. */
    public final SecureRandom secureRandom;

    /**
     * @param random генератор, который возвращает {@link #random()}
     */
    public SecureRandomSource(SecureRandom random) {
        // random() hands out the given SecureRandom, so callers get it as a plain Random.
        super(0);
        this.secureRandom = random;
    }

    @Override
    public final Random random() {
        return secureRandom;
    }
}
