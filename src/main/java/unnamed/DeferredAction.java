/*
 * Packs one of many deferred UI or session actions into a Runnable: kind selects the branch, and
 * the three untyped slots are cast to whatever that branch expects. The branches clear a text
 * field with its selection and rows, and run billing and refund steps. Others finish a knowledge
 * export, submit support tickets behind confirmation dialogs, write values into a client store,
 * keep hosted-session bookkeeping and handle inbound realtime translation frames. Several branches
 * queue another DeferredAction, ActionTask or PendingTask, so one user action can pass through
 * validation, a confirm dialog and then execution. A caller must put each argument in the slot its
 * kind casts, or run throws ClassCastException.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneto.livetranslator.SessionService;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    /**
     * Branch selector read by run; 0 to 13 have explicit cases and every other value runs the
     * default branch.
     */
    public final int kind;
    /**
     * Argument slots whose meaning depends on kind; the constructors fill them in different
     * orders, so check which constructor built an instance before reading a slot.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    @Override
    public final void run() {
        int i = this.kind;
        String str = "";
        JSONObject event = null;
        // Starts at 2 because the ready-event path passes it to Choice; the error path reuses the
        // same variable as an event-category index.
        int i2 = 2;
        switch (i) {
            // Resets the input: empties the text, clears the one-element selection holder and
            // removes every row view.
            case 0:
                TextView editText = (EditText) this.firstArg;
                JSONObject[] selection = (JSONObject[]) this.secondArg;
                ViewGroup linearLayout = (LinearLayout) this.thirdArg;
                editText.setText(str);
                selection[0] = null;
                linearLayout.removeAllViews();
                return;
            // Opens the settlement detail for the id in secondArg, paging with the cursor field of
            // the JSON in thirdArg.
            case 1:
                ((BillingPanel) this.firstArg).showSettlementDetail((String) this.secondArg, ((JSONObject) this.thirdArg).optString("cursor"));
                return;
            case 2:
                BillingPanel billingPanel = (BillingPanel) this.secondArg;
                String str2 = (String) this.thirdArg;
                // The previewed micro-amount in thirdArg must equal the field's current text run
                // through toMicros; if the user edited the amount after previewing, the refund is
                // refused until a new preview.
                if (!str2.equals(BillingPanel.toMicros(((EditText) this.firstArg).getText().toString().trim()))) {
                    billingPanel.statusView.setText("金额已修改，请重新预览。");
                    return;
                } else {
                    // Sends the previewed amount with confirmed set, rather than re-reading the
                    // field.
                    billingPanel.loadPage("requestRefund", BillingPanel.buildJson("amountMicro", str2, "confirmed", Boolean.TRUE), new QuoteResponseHandler(billingPanel, 10));
                    return;
                }
            case 3:
                ProductKnowledgeUi exportPanel = (ProductKnowledgeUi) this.firstArg;
                CheckBox checkBox = (CheckBox) this.secondArg;
                JSONArray jSONArray = (JSONArray) this.thirdArg;
                // Wraps the checkbox and array in ActionTask variant 0 and runs it through the
                // panel's guard.
                exportPanel.runGuarded(new ActionTask(exportPanel, checkBox, jSONArray, 0));
                return;
            case 4:
                ProductKnowledgeUi exportPanel2 = (ProductKnowledgeUi) this.firstArg;
                byte[] bArr = (byte[]) this.secondArg;
                String str3 = (String) this.thirdArg;
                // The result is dropped if another export began since this one (startedAt no
                // longer equals generation) or the signed-in account changed; the bytes are then
                // zero-filled so the buffer no longer holds the payload.
                if (exportPanel2.startedAt != exportPanel2.generation || !exportPanel2.accountId.equals(exportPanel2.session.accountKey())) {
                    Arrays.fill(bArr, (byte) 0);
                    return;
                }
                // busy is cleared only for a result that is still current.
                exportPanel2.busy = false;
                // TIFF names lose their extension; every export is written as PNG
                if (str3.toLowerCase(Locale.ROOT).matches(".*\\.(tif|tiff)$")) {
                    str3 = str3.substring(0, str3.lastIndexOf('.'));
                }
                // Example: "scan.TIFF" matches case-insensitively, loses its extension and uploads
                // as "scan.png", while "photo.jpg" does not match and uploads as "photo.jpg.png".
                exportPanel2.confirmUpload(str3.concat(".png"), bArr, 1, exportPanel2.accountId, exportPanel2.importRevision);
                return;
            case 5:
                SupportPanel associationPanel = (SupportPanel) this.secondArg;
                String trimmedText = AppUtil.getTrimmedText(((EditText) this.firstArg));
                // Ticket text shorter than 10 characters after trimming only sets a status
                // message; otherwise a confirm dialog is shown whose action is kind 7.
                if (trimmedText.length() < 10) {
                    associationPanel.setStatusMessage("请至少填写 10 个字，帮助客服了解问题。");
                    return;
                } else {
                    // The queued kind-7 action uses the generic constructor, so there the panel is
                    // firstArg and the spinner secondArg, unlike this branch where the panel is
                    // secondArg.
                    associationPanel.showConfirmDialog("提交工单", "将把当前填写的问题发送给客服。", new DeferredAction(associationPanel, (Spinner) this.thirdArg, trimmedText, 7));
                    return;
                }
            case 6:
                SupportPanel associationPanel2 = (SupportPanel) this.secondArg;
                String trimmedText2 = AppUtil.getTrimmedText(((EditText) this.firstArg));
                String str4 = (String) this.thirdArg;
                // Applies the same 10-character minimum to a follow-up note; the confirmed
                // PendingTask variant 1 carries the ticket reference from thirdArg and the trimmed
                // text.
                if (trimmedText2.length() < 10) {
                    associationPanel2.setStatusMessage("补充说明至少填写 10 个字。");
                    return;
                } else {
                    associationPanel2.showConfirmDialog("发送补充说明", "将把当前文字发送到此工单。", new PendingTask(1, associationPanel2, str4, trimmedText2));
                    return;
                }
            case 7:
                SupportPanel associationPanel3 = (SupportPanel) this.firstArg;
                // Submits the ticket asynchronously: ActionTask variant 1 does the work and
                // JsonEventConsumer variant 1 handles the result.
                associationPanel3.runAsyncAction(new ActionTask(associationPanel3, (Spinner) this.secondArg, (String) this.thirdArg, 1), new JsonEventConsumer(associationPanel3, 1));
                return;
            case 8:
                SupportPanel associationPanel4 = (SupportPanel) this.firstArg;
                JSONObject jSONObject = (JSONObject) this.thirdArg;
                // The spinner position indexes reasonCodes, so the spinner entries must stay in
                // the same order as that array; the chosen code goes to both the work and the
                // result handler.
                String str5 = SupportPanel.reasonCodes[((Spinner) this.secondArg).getSelectedItemPosition()];
                associationPanel4.runAsyncAction(new SessionResultCallback(associationPanel4, jSONObject, str5, 1), new ResultHandler(associationPanel4, jSONObject, str5, 2));
                return;
            case 9:
                RealtimeSpeechSession liveSession = (RealtimeSpeechSession) this.firstArg;
                WebSocketConnection socket = (WebSocketConnection) this.secondArg;
                Runnable runnable = (Runnable) this.thirdArg;
                // Runs the wrapped task only if this socket is still the session's current socket
                // and the session is not closed; the check holds the session lock, but the task
                // runs after the lock is released.
                synchronized (liveSession) {
                    if (socket != liveSession.socket || liveSession.closed.get()) {
                        return;
                    }
                }
                runnable.run();
                return;
            case 10:
                RealtimeSpeechSession liveSession2 = (RealtimeSpeechSession) this.firstArg;
                WebSocketConnection socket2 = (WebSocketConnection) this.secondArg;
                String str6 = (String) this.thirdArg;
                try {
                    // Frames over 512000 characters are rejected before parsing; the error path
                    // below maps this message to FRAME_LIMIT.
                    if (str6.length() > 512000) {
                        throw new IllegalArgumentException("QW_FRAME_LIMIT");
                    }
                    event = new JSONObject(str6);
                    String optString = event.optString("type");
                    // A server error event fails the session with the server's error code embedded
                    // in the message.
                    if (FrameBuffers.isErrorEvent(event)) {
                        StringBuilder sb = new StringBuilder("千问拒绝了本次同传（");
                        liveSession2.fail(sb.append(RealtimeSpeechSession.errorCode(event)).append("），请检查连接、额度和业务空间权限").toString(), false);
                        return;
                    }
                    // A finished event makes the listener reset and then closes the local session.
                    if ("session.finished".equals(optString)) {
                        liveSession2.listener.onReset();
                        liveSession2.closeSession();
                        return;
                    } else if ("session.updated".equals(optString)) {
                        if (!FrameBuffers.isValidSessionUpdate("qwen3.8-livetranslate-flash-realtime", event)) {
                            liveSession2.fail("同传会话格式不匹配", false);
                            return;
                        }
                        // The latch is handed to DispatchTask 15 on the main handler, and this
                        // receiving thread waits on it before returning, so no later frame is
                        // handled until that ready notification has been released.
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        synchronized (liveSession2) {
                            if (socket2 != liveSession2.socket || liveSession2.closed.get()) {
                                return;
                            }
                            // A repeated session.updated, or one that arrives while closing, opens
                            // the latch at once instead of posting a second ready notification.
                            if (liveSession2.sessionReady || liveSession2.closing) {
                                countDownLatch.countDown();
                            } else {
                                liveSession2.sessionReady = true;
                                // Becoming ready cancels the pending timeout task.
                                liveSession2.mainHandler.removeCallbacks(liveSession2.timeoutTask);
                                liveSession2.mainHandler.post(new DispatchTask(15, liveSession2, countDownLatch));
                            }
                        }
                        // If the latch is not released within 12 seconds, the session fails with a
                        // ready-timeout code.
                        if (!countDownLatch.await(12L, TimeUnit.SECONDS)) {
                            liveSession2.fail("同传就绪通知超时（QW_READY_TIMEOUT）", false);
                        }
                        return;
                    }
                    // Any other event that arrives before the session is ready is dropped without
                    // error.
                    if (!liveSession2.sessionReady) {
                        return;
                    }
                    RealtimeSpeechSession.dispatchServerEvent(liveSession2.pendingAudio, liveSession2.listener, event, new Choice(i2, liveSession2));
                    return;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    if (liveSession2.closed.get()) {
                        return;
                    }
                    liveSession2.fail("同传接收已中断（QW_EVENT_INTERRUPTED）", false);
                    return;
                } catch (Exception e2) {
                    // Builds a diagnostic code QW_<category>_<cause>: the event type picks the
                    // category and the exception message or class picks the cause. Example: text
                    // that is not JSON leaves event null and the type empty, so the category is
                    // OTHER and the code is QW_OTHER_JSON.
                    StringBuilder sb2 = new StringBuilder("收到无效的同传数据，请重新连接（");
                    if (event != null) {
                        str = event.optString("type");
                    }
                    str.getClass();
                    switch (str) {
                        case "conversation.item.input_audio_transcription.completed":
                            i2 = 0;
                            break;
                        case "response.audio.delta":
                            i2 = 1;
                            break;
                        case "response.text.done":
                            i2 = 2;
                            break;
                        case "response.audio_transcript.done":
                            i2 = 3;
                            break;
                        case "response.audio.done":
                            i2 = 4;
                            break;
                        default:
                            i2 = -1;
                            break;
                    }
                    String str8;
                    // Both the text and the audio-transcript done events map to FINAL; unlisted
                    // types map to OTHER.
                    switch (i2) {
                        case 0:
                            str8 = "SOURCE";
                            break;
                        case 1:
                            str8 = "AUDIO";
                            break;
                        case 2:
                        case 3:
                            str8 = "FINAL";
                            break;
                        case 4:
                            str8 = "END";
                            break;
                        default:
                            str8 = "OTHER";
                            break;
                    }
                    String str9 = e2.getMessage();
                    // Causes are tested in order: known messages first, then JSONException,
                    // IllegalArgumentException and IllegalStateException, with CALLBACK for
                    // anything else. The frame-limit check throws IllegalArgumentException, but
                    // its message match comes first, so it reports FRAME_LIMIT rather than ARG.
                    liveSession2.fail(sb2.append("QW_" + str8 + "_" + ("Missing provider audio unit".equals(str9) ? "ID" : "译声格式无效".equals(str9) ? "PCM_ODD" : "译声数据过大".equals(str9) ? "AUDIO_LIMIT" : "QW_FRAME_LIMIT".equals(str9) ? "FRAME_LIMIT" : e2 instanceof JSONException ? "JSON" : e2 instanceof IllegalArgumentException ? "ARG" : e2 instanceof IllegalStateException ? "STATE" : "CALLBACK")).append("）").toString(), false);
                    return;
                }
            case 11:
                // Kinds 11 and 12 write bytes or a string into the channel's store under the key
                // that buildKey derives from the name in secondArg.
                AccountClient lessonActivity = (AccountClient) this.firstArg;
                String str10 = (String) this.secondArg;
                byte[] bArr2 = (byte[]) this.thirdArg;
                ((ClientChannel) lessonActivity.channel).store.putBytes(lessonActivity.buildKey(str10), bArr2);
                return;
            case 12:
                AccountClient lessonActivity2 = (AccountClient) this.firstArg;
                String str11 = (String) this.secondArg;
                String str12 = (String) this.thirdArg;
                ((ClientChannel) lessonActivity2.channel).store.putString(lessonActivity2.buildKey(str11), str12);
                return;
            case 13:
                SessionService freeTranslateService = (SessionService) this.firstArg;
                PendingSession sessionRef = (PendingSession) this.secondArg;
                ApiResult limitedSource = (ApiResult) this.thirdArg;
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                // The hosted session in the response body is saved only if the auth epoch and
                // access token captured in the PendingSession are still current; a stale response
                // is dropped.
                if (freeTranslateService.isCurrentSession(sessionRef.authEpoch, sessionRef.accessToken)) {
                    freeTranslateService.saveHostedSession((JSONObject) limitedSource.body);
                    return;
                }
                return;
            default:
                SessionService freeTranslateService2 = (SessionService) this.firstArg;
                Exception exc = (Exception) this.secondArg;
                PendingSession sessionRef2 = (PendingSession) this.thirdArg;
                // Does nothing once the service is destroyed. It also stops if handleRevoked
                // handled the exception, a membership session exists or the auth epoch has moved
                // on; otherwise it sets a fixed status message and publishes it.
                if (!freeTranslateService2.destroyed) {
                    if (freeTranslateService2.handleRevoked(exc, sessionRef2.authEpoch, sessionRef2.accessToken) || freeTranslateService2.membershipSession != null || freeTranslateService2.authEpoch != sessionRef2.authEpoch) {
                        return;
                    } else {
                        freeTranslateService2.status.message = "本机同传已停止；远端结束确认暂不可达";
                    }
                    freeTranslateService2.publishStatus();
                    return;
                }
                return;
        }
    }

    /**
     * Kind-2 builder; the fields are filled in a different order from the parameters.
     */
    public DeferredAction(BillingPanel billingPanel, String str, EditText editText) {
        this.kind = 2;
        this.secondArg = billingPanel;
        this.thirdArg = str;
        this.firstArg = editText;
    }

    /**
     * Used for kinds 5 and 6, which read the panel from secondArg and the text field from
     * firstArg.
     */
    public DeferredAction(SupportPanel associationPanel, EditText editText, Object obj, int i) {
        this.kind = i;
        this.secondArg = associationPanel;
        this.firstArg = editText;
        this.thirdArg = obj;
    }

    /**
     * Generic builder that fills the slots in parameter order.
     */
    public DeferredAction(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.firstArg = obj;
        this.secondArg = obj2;
        this.thirdArg = obj3;
    }
}
