package unnamed;

/**
 * A source of random ids: mapId(bits) returns an int whose lowest bits bits are random (the
 * rest zero). defaultMapper is the process-wide source the serializable mapper forwards to.
 */
public abstract class IdMapper {
    public static final IdMapper defaultMapper = new IdMapper() {
        @Override
        public int mapId(int bits) {
            return kotlin.random.Random.Default.nextBits(bits);
        }
    };

    public abstract int mapId(int bits);
}
