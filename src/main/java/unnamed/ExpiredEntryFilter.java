/*
 * Matches a map entry whose last-use time in milliseconds is more than the owner's cooldown before
 * now; with a 30-second cooldown, an entry used 30,001 ms ago matches.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryFilter implements Predicate {
  public final ReplyRateLimiter owner;
  public final long now;

  public ExpiredEntryFilter(ReplyRateLimiter owner, long now) {
    this.owner = owner;
    this.now = now;
  }

  @Override
  public boolean test(Object item) {
    Map.Entry entry = (Map.Entry) item;
    Long last = (Long) entry.getValue();
    return (now - last) > (owner.keyCooldownSeconds * 1000L);
  }
}
