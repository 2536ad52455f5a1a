/*
 * Tells whether a chat operation still belongs to the live session, so work started for an old
 * session can be refused.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.BooleanSupplier;

public final class SessionStillValid implements BooleanSupplier {
   public final SessionService service;
   public final long expectedToken;
   public final long expectedRound;
   public final long expectedId;
   public final String expectedTag;

   public SessionStillValid(SessionService service, long expectedToken, long expectedRound, long expectedId, String expectedTag) {
      this.service = service; this.expectedToken = expectedToken; this.expectedRound = expectedRound; this.expectedId = expectedId; this.expectedTag = expectedTag;
   }

   @Override
   public final boolean getAsBoolean() {
       SessionService s = this.service;
       long eT = this.expectedToken;
       long eR = this.expectedRound;
       long eI = this.expectedId;
       String eG = this.expectedTag;
       // The client is read once, so the null check, state check and room check all apply to the
       // same instance.
       ReconnectingSession l = s.chatClient;
       // All conditions must hold: service not destroyed, comment generation, auth epoch and chat
       // generation unchanged, client present with connection state 3, and room id equal to the
       // expected tag.
       return !s.destroyed && s.commentGeneration.get() == eT && s.authEpoch == eR && s.chatGeneration == eI && l != null && l.getConnectionState() == 3 && eG.equals(l.getRoomId());
   }
}
