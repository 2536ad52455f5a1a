/*
 * Exposes one static default, set from DefaultVoice.INSTANCE when the class loads.
 */
package unnamed;

public abstract class Defaults {
    public static final DefaultVoice defaultValue;

    static {
        defaultValue = DefaultVoice.INSTANCE;
    }
}
