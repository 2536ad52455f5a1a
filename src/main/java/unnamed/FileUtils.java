package unnamed;

/**
 * Checks on a picked file before it is decoded or sent.
 */
public final class FileUtils {
    /**
     * The declared type must be one the ticket attachment upload takes (JPEG, PNG or WebP), and
     * the bytes must start with that format's signature.
     */
    public static void requireImage(String type, byte[] bytes) {
        boolean matches;
        if ("image/jpeg".equals(type)) {
            matches = bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
        } else if ("image/png".equals(type)) {
            matches = bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                    && bytes[4] == 0x0d && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a;
        } else if ("image/webp".equals(type)) {
            matches = bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                    && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
        } else {
            matches = false;
        }
        if (!matches) {
            throw new IllegalArgumentException("请选择 JPG、PNG 或 WebP 图片");
        }
    }
}
