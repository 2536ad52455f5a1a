/*
 * Exposes Base64Encoder.INSTANCE as the shared constant DEFAULT for implementing types.
 */
package unnamed;

public interface DefaultsHolder {
    public static final Base64Encoder DEFAULT = Base64Encoder.INSTANCE;

}
