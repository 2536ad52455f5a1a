/*
 * Immutable version code and name; DEFAULT uses code 0.
 */
package unnamed;

public final class VersionInfo {
    public static final VersionInfo DEFAULT = new VersionInfo(0, "1.6.0");

    public final int versionCode;
    public final String versionName;

    public VersionInfo(int i, String str) {
        this.versionCode = i;
        // getClass() makes a null name throw at construction.
        str.getClass();
        this.versionName = str;
    }
}
