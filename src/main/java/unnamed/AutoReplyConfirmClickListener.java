/*
 * Handles the confirm button of the auto-reply dialog. It first checks that the panel still has
 * the same generation and account key and that the confirmation box is ticked, then disables the
 * button. If the session's account matches and its chat client is in connection state 3, it
 * compares the saved answers with the ones the dialog opened with. On a match it clears old
 * auto-reply state, stores the room and bumps the auto-reply generation under the engine lock,
 * then queues a "preflight" request. Every failure is reported through the same
 * SendResultCallback.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorneto.livetranslator.SessionService;

import java.util.Map;

import org.json.JSONObject;

public final class AutoReplyConfirmClickListener implements View.OnClickListener {
   public final LiveCommentPanel owner;

   public final long generation;
   public final String key;
   public final JSONObject loaded;
   public final CheckBox check;
   public final AlertDialog dialog;

   public AutoReplyConfirmClickListener(long generation, LiveCommentPanel owner, AlertDialog dialog, CheckBox check, String key, JSONObject loaded) {
      this.owner = owner;
      this.generation = generation;
      this.key = key;
      this.dialog = dialog;
      this.check = check;
      this.loaded = loaded;
   }

   @Override
   public void onClick(View view) {
      LiveCommentPanel panel = this.owner;
      long generation = this.generation;
      String key = this.key;
      AlertDialog dialog = this.dialog;
      CompoundButton check = this.check;
      JSONObject loaded = this.loaded;
      // A stale dialog, left over from an older generation or another account, is just closed and
      // nothing is sent.
      if (!panel.isCurrentVersion(generation, key)) {
         dialog.dismiss();
      } else if (!check.isChecked()) {
         panel.showToast("请先核对话术并勾选确认");
      } else {
         // Button -1 is the positive button; disabling it stops a second click from queuing a
         // duplicate request while this one runs.
         dialog.getButton(-1).setEnabled(false);
         SessionService service = panel.session;
         SendResultCallback callback = new SendResultCallback(panel, generation, key, dialog, 1);
         if (key != null && key.equals(service.accountKey()) && service.chatClient != null && service.chatClient.getConnectionState() == 3) {
            try {
               Map glossary = SessionService.parseAutoReplies(service.autoReplies().optJSONObject("answers"));
               String roomId = service.chatClient.getRoomId();
               // Both answer objects are parsed into maps so that content is compared. If the
               // answers were edited after the dialog opened, the exception reaches the catch
               // below and is reported as a failed result.
               if (!glossary.equals(SessionService.parseAutoReplies(loaded.optJSONObject("answers")))) {
                  throw new IllegalArgumentException("话术已变化，请重新确认");
               }

               service.clearAutoReplyState();
               long epoch;
               synchronized (service.autoReplyEngine) {
                  // The room must still be the one the answers were confirmed for
                  if (!key.equals(service.accountKey()) || service.chatClient == null || service.chatClient.getConnectionState() != 3 || !roomId.equals(service.chatClient.getRoomId())) {
                     throw new IllegalArgumentException("房间已变化，请重新确认");
                  }

                  service.autoReplyRoomId = roomId;
                  // Incrementing inside the same lock ties the new epoch to the room just stored,
                  // and that epoch is handed to the preflight callback.
                  epoch = service.autoReplyGeneration.incrementAndGet();
               }

               ServiceCallback preflight = new ServiceCallback(service, epoch, key, roomId, glossary, callback, 0);
               service.queueRequest("preflight", preflight, new RequestHandler2(25));
            } catch (Exception e) {
               service.notifyResult(callback, false, SessionService.errorMessage(e), null);
            }
         } else {
            service.notifyResult(callback, false, "请连接当前房间并确认本场固定话术", null);
         }
      }
   }
}
