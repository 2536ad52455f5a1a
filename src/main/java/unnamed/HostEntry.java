package unnamed;

/**
 * A host name to look up.
 */
public class HostEntry {
    public final String hostName;

    public HostEntry(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public String toString() {
        return hostName;
    }
}
