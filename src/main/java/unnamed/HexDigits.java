package unnamed;

public abstract class HexDigits {
    /**
     * DEFAULT_VALUE is always 0. Nothing else from the static block is reachable.
     */
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        // The digit table is filled here but not kept.
        char[] digits = new char[16];
        for (int index = 0; index < 16; index++) {
            digits[index] = "0123456789abcdef".charAt(index);
        }
    }
}
