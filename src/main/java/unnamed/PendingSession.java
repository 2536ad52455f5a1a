package unnamed;

/**
 * State for one session. finished is volatile so other threads see it without locking. lastText
 * starts empty, not null.
 */
public final class PendingSession {
  public final MembershipApiClient client;
  public final String voice;
  public final long timeout;
  public final String language;
  public final LeaseClock lease = new LeaseClock();
  public long startedAt;
  public String lastText = "";
  public volatile boolean finished;

  public PendingSession(
      MembershipApiClient client, String voice, long timeout, String language) {
    this.client = client;
    this.voice = voice;
    this.timeout = timeout;
    this.language = language;
  }
}
