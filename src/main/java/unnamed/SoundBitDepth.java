package unnamed;

/**
 * FLV audio tag sample size: the bit value goes in bit 1 of the tag header.
 */
public enum SoundBitDepth {
    SND_8_BIT(0),
    SND_16_BIT(1);

    public final int value;

    SoundBitDepth(int value) {
        this.value = value;
    }
}
