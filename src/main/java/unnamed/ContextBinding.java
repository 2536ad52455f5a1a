/*
 * Pairs a session provider with a coroutine context and hands back that context as its session;
 * the scope is only stored.
 */
package unnamed;

import java.util.Objects;

public final class ContextBinding implements SessionProvider {
  public ContextBinding(SessionProvider scope, CoroutineContext context) {
    // The context must be non-null, while scope may be null.
    Objects.requireNonNull(context);
    this.scope = scope;
    this.context = context;
  }

  @Override
  public final CoroutineContext getSession() {
    return context;
  }

  public final CoroutineContext context;
  public final SessionProvider scope;
}
