/*
 * A fixed-state ConnectionGate with no session. isOpen returns the constructor flag, and
 * getSession always returns null.
 */
package unnamed;

public final class ConnectionState implements ConnectionGate {
    public final boolean active;

    public ConnectionState(boolean z) {
        this.active = z;
    }

    @Override
    public final boolean isOpen() {
        return this.active;
    }

    @Override
    public final ActiveItem getSession() {
        return null;
    }

    @Override
    public final String toString() {
        // Prints Empty{Active} when active and Empty{New} otherwise.
        StringBuilder stringBuilder = new StringBuilder("Empty{");
        stringBuilder.append(this.active ? "Active" : "New");
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
