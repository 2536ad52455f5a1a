/*
 * Holds up to ten integer settings indexed by id, with bit `id` of `presentFlags` marking which
 * have been set.
 */
package unnamed;

public final class SettingsTable {
    public int presentFlags;
    public final int[] values = new int[10];

    public final int getInitialWindowSize() {
        // Flag 16 is bit 4, so slot 4 is used only once it has been set; otherwise the result is
        // 65535. For example, after `setValue(4, 1000)` this returns 1000.
        return (this.presentFlags & 16) != 0 ? this.values[4] : 65535;
    }

    public final void setValue(int id, int value) {
        // Ids below 0 or at 10 and above are ignored without error. Setting the same id again just
        // overwrites it.
        if (id >= 0) {
            int[] values = this.values;
            if (id < values.length) {
                this.presentFlags = (1 << id) | this.presentFlags;
                values[id] = value;
            }
        }
    }
}
