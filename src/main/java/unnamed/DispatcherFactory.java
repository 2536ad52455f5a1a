package unnamed;

/**
 * The provider of the main-thread dispatcher that MainDispatchers looks for; MainDispatchers
 * builds the dispatcher on the main looper once a provider is present.
 */
public final class DispatcherFactory {
}
