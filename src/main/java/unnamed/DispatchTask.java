/*
 * Performs one posted action chosen by an integer kind, casting target and argument to the types
 * that kind expects, so a mismatched pairing fails with ClassCastException when run. The actions
 * cover comment-panel pages and toasts, billing and recharge screens, forwarding audio boundary
 * events to the service, callbacks guarded by generation or open state, background network calls
 * for logout and session end whose outcomes are posted to the main handler, and reconnect
 * scheduling. Any kind above 20 takes the default branch.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.SessionService;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several posted actions, selected by kind, on a target and an argument. */
public final class DispatchTask implements Runnable {public final int kind; public final Object target, argument;
/**
 * No check ties kind to the types of target and argument; they are only cast in run.
 */
public DispatchTask(int kind, Object target, Object argument) { this.kind = kind; this.target = target; this.argument = argument; }
@Override @SuppressWarnings("unchecked") public final void run() { switch (kind) {
case 0: ((CodecSession) target).fail((IllegalStateException) argument); break;
// A comment is selected only while it is still waiting, the chat client reports connection state
// 3, and the comment belongs to the client's current room; otherwise a toast asks for a new
// choice.
case 1: LiveCommentPanel panel = (LiveCommentPanel) target; String line = (String) argument;
    JSONObject pending = (JSONObject) panel.session.comments.get(line); if (pending != null && "waiting".equals(CommentClassifier.category(pending))
        && panel.session.chatClient != null && panel.session.chatClient.getConnectionState() == 3 && pending.optString("roomId").equals(panel.session.chatClient.getRoomId())) {
        panel.session.pendingLine = line; panel.session.publishStatus(); panel.showToast("已选择，请在同传开启时口播回答"); panel.buildPublicPage();
    } else panel.showToast("评论或房间状态已变化，请重新选择"); break;
// Builds a sub-page listing the repeated question's samples, offering a reply button only for
// comments still found in the panel.
case 2: LiveCommentPanel host=(LiveCommentPanel)target; RepeatedQuestion rep=(RepeatedQuestion)argument;
    LinearLayout root=host.openSubPage("选择要回复的评论",new ActionRunnable(host,5),false);
    host.addTextView(root,rep.question+" · "+rep.count+" 次",20); host.addTextView(root,"仅展示最近几条样本。软件会核对样本中的商品指代，跨商品或指代不清时转人工处理。",18);
    // The full sample array is built before the loop so every reply task receives all samples, not
    // only the one it was created for.
    JSONArray allSamples=new JSONArray(); for(Object o:rep.samples) allSamples.put((JSONObject)o);
    for(Object o:rep.samples){JSONObject sample=(JSONObject)o;String id=sample.optString("sourceMessageId");
        host.addTextView(root,sample.optString("text"),20); if(host.findCommentById(id)==null) host.addTextView(root,"此评论已不在当前房间列表中。",16);
        else host.addButton(root,"回复这条评论",new UiTask(host,id,rep,allSamples,0));} break;
case 3: LiveCommentPanel owner=(LiveCommentPanel)target; CategoryRule room=(CategoryRule)argument; owner.runSafely(new ChatRoomAction(0,owner,room)); break;
// Forwards the text to the session identified by the preview cache's sequence number, passing -1L.
case 4: TranslationAudioOutput gate=(TranslationAudioOutput)target; PreviewCache ref=gate.sink; LiveStreamController.postForSession((LiveStreamController)ref.previews,ref.sequence,-1L,new SessionTextTask(ref,(String)argument,0)); break;
case 5: ((CancellableCont) target).resumeUndispatched((MainDispatcher) argument); break;
case 6: BillingPanel billing=(BillingPanel)target; EditText amountInput=(EditText)argument; String micros;
    // A parse failure shows a message and returns from run without sending the refund preview
    // request.
    try{micros=BillingPanel.toMicros(amountInput.getText().toString().trim());}catch(RuntimeException e){billing.statusView.setText("请输入大于零的金额，最多六位小数。");return;}
    billing.loadPage("previewRefund", BillingPanel.buildJson("amountMicro",micros), new ResultHandler(billing,micros,amountInput));break;
case 7: ((BillingPanel)target).showSettlementDetail((String)argument,null); break;
// Takes the paging cursor from the entry at index 49, the fiftieth item.
case 8: ((BillingPanel)target).showUsage(((JSONArray)argument).optJSONObject(49).optString("cursor")); break;
// The finished importer is always closed; the session's reference is cleared only if it still
// points to that importer.
case 9: ProductKnowledgeUi ui=(ProductKnowledgeUi)target; CloudProductImporter done=(CloudProductImporter)argument; CloudProductImporter activeImporter=ui.session.ocrSession;
    if(activeImporter==done){if(activeImporter!=null)activeImporter.close();ui.session.ocrSession=null;}else done.close(); break;
case 10: ProductKnowledgeUi task=(ProductKnowledgeUi)target; Recommendation update=(Recommendation)argument;
    // The update is applied only if no newer generation has started and the account key is
    // unchanged.
    if(task.generation==task.startedAt&&task.cachedMeta.equals(task.session.accountKey()))task.runGuarded(new ChatRoomAction(1,task,update)); break;
// Pending subtitles for every evicted sentence are dropped before the service hears of the
// boundary.
case 11: LiveStreamController audio=((DeferredPoster)target).host; SentenceResult removed=(SentenceResult)argument; for(Object id : removed.removedIds) audio.pendingSubtitles.remove((String)id);
    ((SessionService)audio.uiSink.delegate).onAudioBoundary(removed.timestamp, removed.reason, removed.flag); break;
case 12: PreviewCache flush=(PreviewCache)target; TaskRunnable2 nextFlush=(TaskRunnable2)argument; TranslationAudioOutput outputGate=((LiveStreamController)flush.previews).audioSession; boolean active=true;
    // The gate is read under its lock, but nextFlush runs after the lock is released.
    synchronized(outputGate.lock){if(!outputGate.active||!outputGate.routeChanged||outputGate.stopped)active=false;}if(active)nextFlush.run(); break;
case 13: PreviewCache subtitle=(PreviewCache)target; SentenceResult queuedSubtitle=(SentenceResult)argument; ((SessionService)((LiveStreamController)subtitle.previews).uiSink.delegate).onAudioBoundary(queuedSubtitle.timestamp, queuedSubtitle.reason, queuedSubtitle.flag); break;
case 14: ((StreamListener) target).onJson((JSONObject) argument); break;
// countDown sits in finally so the waiting thread is released even when onOpen is skipped or
// throws.
case 15: RealtimeSpeechSession ready=(RealtimeSpeechSession)target; CountDownLatch announced=(CountDownLatch)argument;
    try{if(!ready.closed.get()&&!ready.finishing)ready.listener.onOpen();}finally{announced.countDown();} break;
case 16: AccountClient tokenListener=(AccountClient)target; ((TokenRelay)tokenListener.owner).listener.onToken(tokenListener.buildKey((String)argument)); break;
case 17: RechargePanel recharge=(RechargePanel)target; JSONObject orderResult=(JSONObject)argument;
    // The order's source URL is normalized first; any runtime failure there or in starting the
    // activity shows a retry message.
    try{String sourceUrl=MembershipApiClient.normalizeServiceUrl(orderResult.optString("sourceUrl"));recharge.activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(sourceUrl)));}
    catch(RuntimeException e){recharge.statusView.setText("暂时无法打开条款，请稍后再试。");} break;
case 18: BytedanceTtsSocket binary=(BytedanceTtsSocket)target; ByteString raw=(ByteString)argument;
    BidirectionalTtsSession session=binary.session;
    // Frames arriving after the socket closed are ignored; a frame that fails to parse stops the
    // session with an error.
    if(!binary.closed.get()){
        try{
            session.onResponse(TranslationRouteUtils.parseAudioResponse(raw.toByteArray()));
        }catch(RuntimeException e){session.fail("配音响应格式无效，已停止输出");}
    } break;
case 19: SessionService logout=(SessionService)target; MembershipApiClient server=(MembershipApiClient)argument;
    // A missing or non-true logged_out value is treated like any other failure, which posts
    // SessionRunnable kind 1 to the main handler.
    try{JSONObject response=(JSONObject)server.postJson("/api/v1/auth/logout",new JSONObject(),true).body;
        if(!Boolean.TRUE.equals(response.opt("logged_out")))throw MembershipApiClient.invalidResponse();
    }catch(Exception e){logout.mainHandler.post(new SessionRunnable(logout,1));} break;
case 20: SessionService complete=(SessionService)target; PendingSession completion=(PendingSession)argument;
    // With no hosted session ID only the lease is ended and nothing is posted back; otherwise the
    // stop result or the exception is posted with kind 13 or 14.
    try{if(completion.hostedSessionId.isEmpty()) completion.client.endTranslationSession(completion.leaseId);
        else{ApiResult result=completion.client.stopHostedSession(completion.hostedSessionId);complete.mainHandler.post(new DeferredAction(complete,completion,result,13));}
    }catch(Exception e){complete.mainHandler.post(new DeferredAction(complete,e,completion,14));} break;

default: AccountClient retry=(AccountClient)target; ReconnectingSession client=(ReconnectingSession)retry.owner;
    // Acts only if argument is still the client's current socket and no room is set; it then
    // clears the token and heartbeat reference before scheduling a reconnect.
    synchronized(client){if(ReconnectingSession.isCurrentSocket((ReconnectingSession)retry.owner,argument)&&((ReconnectingSession)retry.owner).roomId.isEmpty()){ReconnectingSession live=(ReconnectingSession)retry.owner;live.socketToken=null;if(live.heartbeatTask!=null){live.heartbeatTask=null;}live.scheduleReconnect(false);}}
}}}
