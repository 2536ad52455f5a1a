package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

/** Publishes a preview text if it still belongs to the service's current request. */
public final class SubtitleConsumer implements Consumer<String> {
  public final long sessionId;
  public final SessionService service;

  public SubtitleConsumer(SessionService s, long token) {
    service = s;
    sessionId = token;
  }

  @Override public void accept(String text) {
    SessionService s = service;
    long expectedSession = sessionId;
    // Results from an older request are dropped, since a newer request changes auditionSeq. The
    // pending request is cleared before publishing.
    if (expectedSession != s.previewGeneration) {
      return;
    }
    s.previewPlayer = null;
    s.previewState = text;
    s.publishStatus();
  }
}
