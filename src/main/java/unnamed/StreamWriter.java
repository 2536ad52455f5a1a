package unnamed;

import java.io.OutputStream;

/** The output a blocking write (BlockingOperation kind 1) writes its bytes to. */
public final class StreamWriter {
    public final OutputStream output;

    public StreamWriter(OutputStream output) {
        this.output = output;
    }
}
