package unnamed;

import java.io.IOException;

/**
 * What carries an exchange (the pooled connection): told when an exchange on it fails.
 */
public interface Trailers {
    void onFailure(ActiveCall call, IOException e);
}
