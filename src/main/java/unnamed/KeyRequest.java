package unnamed;

/**
 * What AbstractSecretStore.fetch is asked for; the stores read no member of it.
 */
public final class KeyRequest {
}
