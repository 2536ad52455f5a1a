package unnamed;

import java.io.IOException;

/**
 * A cloud product import failure; the message is its code, e.g. CLOUD_IMPORT_TIMEOUT.
 */
public final class CloudImportException extends IOException {
    public CloudImportException(String code) {
        super(code);
    }
}
