package unnamed;

/**
 * The membership side of one running translation session: the lease the server granted, the
 * hosted session id (empty for BYOK sessions) and the clock that tracks the membership allowance.
 * closed is volatile so other threads see it without locking. hostedSessionId starts empty, not
 * null.
 */
public final class PendingSession {
  public final MembershipApiClient client;
  public final String leaseId;
  public final long authEpoch;
  public final String accessToken;
  public final LeaseClock clock = new LeaseClock();
  public long allowanceMillis;
  public String hostedSessionId = "";
  public volatile boolean closed;

  public PendingSession(
      MembershipApiClient client, String leaseId, long authEpoch, String accessToken) {
    this.client = client;
    this.leaseId = leaseId;
    this.authEpoch = authEpoch;
    this.accessToken = accessToken;
  }
}
