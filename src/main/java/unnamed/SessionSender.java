/*
 * Submits a live preview request built from the billing panel's fields and this sender's session
 * id, mode and language. The request goes to the session service only while it is neither
 * translating nor streaming. Otherwise the callback gets a false result with a message, and
 * nothing is submitted.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

public final class SessionSender implements Consumer<ServiceResultCallback> {
   public final BillingPanel holder;
   public final String sessionId;
   public final boolean audio;
   public final String language;

   public SessionSender(BillingPanel holder, String sessionId, boolean audio, String language) {
      this.holder = holder;
      this.sessionId = sessionId;
      this.audio = audio;
      this.language = language;
   }

   @Override
   public final void accept(ServiceResultCallback callback) {
      BillingPanel panel = this.holder;
      SessionService service = panel.service;
      // panel.language fills the account-key position of PreviewRequest, and panel.productName
      // fills the agreement id position.
      String accountKey = panel.language;
      String agreementVersion = panel.agreementVersion;
      String mode = this.audio ? "audio" : "text";
      String agreementId = panel.productName;
      // The message says to stop simultaneous interpretation and live streaming before preparing a
      // new session.
      if (!service.status.translating && !service.status.streaming) {
         service.submitAccountAction(
            callback,
            new PreviewRequest(this.sessionId, accountKey, agreementId, mode, this.language, "LIVE")
         );
      } else {
         service.notifyResult(callback, false, "请先停止同传和直播后准备新会话", null);
      }
   }
}
