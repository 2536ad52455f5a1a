package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

// Kind 1 handles a failed membership check for the session it was scheduled in. Kind 0 is the
// lease watchdog: it checks the membership lease again for that session.
public final class MembershipCheckTask implements Runnable {
  public final int kind;
  public final Exception error;
  public final long sessionEpoch;
  public final boolean hadQuotaFailure;
  public final SessionService service;
  public final PendingSession state;

  public MembershipCheckTask(
      SessionService service,
      Exception error,
      PendingSession state,
      long sessionEpoch,
      boolean hadQuotaFailure
  ) {
    this.kind = 1;
    this.service = service;
    this.error = error;
    this.state = state;
    this.sessionEpoch = sessionEpoch;
    this.hadQuotaFailure = hadQuotaFailure;
  }

  public MembershipCheckTask(SessionService service, long sessionEpoch, PendingSession state, int kind) {
    this.kind = kind;
    this.service = service;
    this.error = null;
    this.state = state;
    this.sessionEpoch = sessionEpoch;
    this.hadQuotaFailure = false;
  }

  @Override
  public void run() {
    SessionService s = service;
    Exception e = error;
    PendingSession p = state;
    long token = sessionEpoch;
    boolean hadQuota = hadQuotaFailure;

    if (kind == 0) {
      s.scheduleMembershipCheck(token, p);
      return;
    }

    // The order matters. A released service does nothing. A revocation is handled even for an old
    // epoch. Only after that are stale or finished sessions dropped.
    if (s.destroyed) return;

    if (s.handleRevoked(e, p.authEpoch, p.accessToken)) return;

    if (s.sessionEpoch != token || p.closed) return;

    // Enters the limited grace period while the lease clock still allows it (active and not
    // expired, as scheduleMembershipCheck keeps checking).
    long now = SystemClock.elapsedRealtime();
    if (hadQuota && p.clock.isActive(now) && !p.clock.isExpired(now)) {
      s.status.message = "会员服务暂不可达，已进入本场有限宽限期";
      s.publishStatus();
      return;
    }

    s.stopTranslation("会员校验中断，正在收尾；直播画面保持");
  }
}
