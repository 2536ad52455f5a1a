package unnamed;

/**
 * Size guard for text pulled out of imported documents: the collected text may not grow past the
 * limit, so an oversized document fails instead of filling memory.
 */
public final class TextLimits {
    public static void checkCapacity(int currentLength, int incomingLength, int limit) {
        if (incomingLength > limit - currentLength) {
            throw new IllegalArgumentException("文档文字超过导入上限");
        }
    }

    public static void appendChecked(StringBuilder text, String value, int limit) {
        checkCapacity(text.length(), value.length(), limit);
        text.append(value);
    }
}
