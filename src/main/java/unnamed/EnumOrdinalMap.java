package unnamed;

/** Switch lookup table for {@link Variant} ordinals. */
public abstract class EnumOrdinalMap {
    public static final int[] $SwitchMap$unnamed$Variant;

    static {
        int[] is = new int[Variant.values().length];
        try {
            // CUSTOM maps to case 1 and every other ordinal stays 0. The catch tolerates a Variant
            // without CUSTOM at runtime.
            is[Variant.CUSTOM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$Variant = is;
    }
}
