package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Size limit of a knowledge edit: the payload must fit in one encrypted knowledge document,
 * whose plaintext AccountClient caps at 512 KB.
 */
public final class PayloadLimits {
    public static final int MAX_BYTES = 512 * 1024;

    private PayloadLimits() {
    }

    public static void check(JSONObject payload, String label) {
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            ErrorLogger.failIllegalArgument(label + "过大");
        }
    }
}
