/*
 * Receives the outcome of sending one auto-reply. The result is ignored unless the engine is
 * ready, the entitlement's createdAt still equals the engine generation, and the account and chat
 * room are unchanged. It then drops the entitlement's pending slot if that slot still points at
 * it, and gives the entitlement back when delivery failed. Finally it marks the stored comment,
 * clears pendingLine for this message, and publishes status.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class DeliveryCallback implements ServiceResultCallback {
   public final SessionService service;
   public final Entitlement pending;

   public final String channelKey;
   public final String roomId;
   public final String messageId;

   public DeliveryCallback(SessionService service, Entitlement pending, String channelKey, String roomId, String messageId) {
      this.service = service;
      this.pending = pending;
      this.channelKey = channelKey;
      this.roomId = roomId;
      this.messageId = messageId;
   }

   @Override
   public void onResult(String response, JSONObject result, boolean success) {
      SessionService service = this.service;
      Entitlement pending = this.pending;
      String channelKey = this.channelKey;
      String roomId = this.roomId;
      String messageId = this.messageId;
      LanguageDetector replyState = service.autoReplyEngine;
      boolean ready;
      // Each engine field is read in its own lock block, so the state can change between these
      // reads.
      synchronized (replyState) {
         ready = replyState.ready;
      }
      if (!ready) {
         return;
      }

      long createdAt = pending.createdAt;
      LanguageDetector currentState = service.autoReplyEngine;
      long generation;
      synchronized (currentState) {
         generation = currentState.generation;
      }
      // Results for an older round, another account or another chat are ignored
      if (createdAt != generation || !channelKey.equals(service.accountKey()) || !roomId.equals(service.chatRoomId)) {
         return;
      }

      boolean delivered;
      // Delivery counts only when the call succeeded and the result has "delivered" set to true; a
      // null result or a missing key counts as not delivered.
      if (success && result != null && result.optBoolean("delivered")) {
         delivered = true;
      } else {
         delivered = false;
      }

      LanguageDetector slots = service.autoReplyEngine;
      synchronized (slots) {
         // The generation is checked again inside the lock, since it may have changed after the
         // check above.
         if (pending.createdAt == slots.generation) {
            NodeHolder slot = (NodeHolder) slots.pendingSlots.get(pending.token);
            // The slot is removed only if it still holds this very entitlement and is dirty; a
            // slot that was replaced by a newer entitlement stays.
            if (slot != null && slot.node == pending && slot.dirty) {
               slots.pendingSlots.remove(pending.token);
            }
         }
      }

      if (!delivered) {
         // An undelivered reply returns its entitlement to the engine.
         service.autoReplyEngine.release(pending);
      }

      JSONObject comment = (JSONObject) service.comments.get(messageId);
      if (comment != null) {
         // A failure while updating the comment's JSON is swallowed, so the pendingLine update and
         // the status publish still run.
         try {
            CommentClassifier.updateDeliveryState(comment, delivered, true);
         } catch (Exception ignored) {
         }
      }

      if (delivered && messageId.equals(service.pendingLine)) {
         service.pendingLine = "";
      }

      service.publishStatus();
   }
}
