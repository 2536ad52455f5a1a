/*
 * Carries one step of an account, membership or product-import flow as a Runnable, chosen by kind.
 * Kinds 5, 7 and 19 call the membership server on the thread that runs them, then post the outcome
 * to SessionService.mainHandler as a new task, which updates status and calls the callback. Result
 * kinds first compare epoch with the owner's generation, authEpoch or sessionEpoch, and
 * SessionService kinds also check destroyed, so a result that arrives after logout, restart or
 * teardown is dropped. Kind 2 increments authEpoch, which makes every older pending result stale.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class SessionTask5 implements Runnable {

    @Override
    public final void run() {
        int i = this.kind;
        CloudProductImporter session;
        switch (i)
        {
            // Kind 0 ends a product import that did not finish: obj1 is the ProductKnowledgeUi,
            // obj2 the account key and obj3 the importer.
            case 0:
                session = (CloudProductImporter)this.obj3;
                long localGeneration = this.epoch;
                String key = (String)this.obj2;
                SessionService service = ((ProductKnowledgeUi)this.obj1).session;
                boolean sameSession;
                if (service.ocrSession == session) { sameSession = true; } else { sameSession = false; }

                // The service field is cleared only while it still points at this importer, so a
                // newer importer started in the meantime stays open. In both branches this task's
                // importer is closed once.
                if (sameSession) {
                    CloudProductImporter ocr = service.ocrSession;

                    if (ocr != null)
                    { ocr.close(); }
                    service.ocrSession = null;
                } else
                {
                    session.close();
                }

                // The UI is reset only if no newer import has started and the same account is
                // still signed in.
                if (localGeneration != ((ProductKnowledgeUi)this.obj1).generation || !key.equals((service).accountKey()))
                { break; }
                ((ProductKnowledgeUi)this.obj1).busy = false;
                ((ProductKnowledgeUi)this.obj1).showToast("识别未完成，资料未入库。请检查文件、服务设置或网络；已处理部分可能计费。");
                ((ProductKnowledgeUi)this.obj1).showImport();
                break;
            // Kind 1 reports a file-read failure. busy is cleared whenever the generation still
            // matches, but the toast appears only for the same account. An
            // IllegalArgumentException shows its own message, and any other exception gets the
            // fixed read-failure text.
            case 1:
                long generation = this.epoch;
                String accountKey = (String)this.obj2;
                Exception exception = (Exception)this.obj3;
                if (generation == ((ProductKnowledgeUi)this.obj1).generation) {
                    ((ProductKnowledgeUi)this.obj1).busy = false;
                    if (accountKey.equals(((ProductKnowledgeUi)this.obj1).session.accountKey())) {
                        ((ProductKnowledgeUi)this.obj1).showToast(exception instanceof IllegalArgumentException ? exception.getMessage() : "文件读取失败：请检查格式、内容与存储权限");
                    }
                }
                break;
            // Kind 2 applies a successful server response that ends the account; obj2 holds that
            // response and obj3 the callback.
            case 2: {
                // Beyond the destroyed and authEpoch checks, nothing is done when no account is
                // held. Because account is set to null below, a second delivery cannot run the
                // cleanup twice.
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch || ((SessionService)this.obj1).account == null)
                { break; }

                boolean cleared = false;
                try {
                    ((SessionService)this.obj1).store.clearSession();
                    cleared = true;
                } catch (Exception ignored) {
                    // cleared stays false and is reported below
                }
                // commit writes synchronously and returns whether the flag was stored. The message
                // and the success flag given to notifyResult are positive only if both the store
                // clear and this write succeeded. Incrementing authEpoch below invalidates every
                // task that still carries the old epoch.
                boolean committed = ((SessionService)this.obj1).getSharedPreferences("ui", 0).edit().putBoolean("login_revoked", true).commit();
                ((SessionService)this.obj1).account = null;
                ((SessionService)this.obj1).authEpoch += 1L;
                ((SessionService)this.obj1).updateAccountState();
                ((SessionService)this.obj1).clearState();
                ((SessionService)this.obj1).status.username = "";
                ((SessionService)this.obj1).status.password = "";
                ((SessionService)this.obj1).status.accountBusy = false;
                ((SessionService)this.obj1).status.message = cleared && committed ? "账号已注销，本机登录信息已清除" : "账号已注销，但本机凭据清理未确认，请联系管理员";
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, cleared && committed, ((SessionService)this.obj1).status.message, (JSONObject)((ApiResult)this.obj2).body);
                break;
            }
            // Kind 3 reports a failed account operation. The error text goes to accountMessage
            // rather than message, and accountBusy is released.
            case 3: {
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }

                ((SessionService)this.obj1).status.accountBusy = false;

                final String message = SessionService.errorText((Exception)this.obj3);
                ((SessionService)this.obj1).status.accountMessage = message;
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj2, false, message, null);
                break;
            }
            // Kind 4 receives a failed membership check posted by kind 19; nothing happens when no
            // account is held.
            case 4:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }

                // errorCode is empty when the failure is not a MembershipException.
                // RevocationPolicy.isRevoked decides between revoking the login and only reporting the
                // service as unreachable.
                if ((((SessionService)this.obj1).account != null) && RevocationPolicy.isRevoked(this.obj3 instanceof MembershipException ? ((MembershipException)this.obj3).code : "", this.epoch, (String)this.obj2, ((SessionService)this.obj1).authEpoch, ((SessionService)this.obj1).account.optString("access_token"))) {
                    ((SessionService)this.obj1).handleRevoked((Exception)this.obj3, this.epoch, (String)this.obj2);
                }
                else if (((SessionService)this.obj1).account != null) {
                    ((SessionService)this.obj1).status.message = "已登录，会员服务暂不可达";
                    ((SessionService)this.obj1).publishStatus();
                }
                break;
            // Kind 5 fetches the account profile: obj3 is the client and obj2 the callback. Any
            // exception from send, the cast or validate is posted as kind 9 instead.
            case 5: {
                final MembershipApiClient client = (MembershipApiClient)this.obj3;
                final ResponseHandler callback = (ResponseHandler)this.obj2;
                final Handler handler = ((SessionService)this.obj1).mainHandler;
                try {
                    final ApiResult response = client.send("GET", "/api/v1/account/profile", null, "application/json", true);
                    final JSONObject profile = (JSONObject)response.body;
                    MembershipApiClient.validate(profile);
                    // Only the validated profile and the server time are passed on.
                    final ApiResult result = new ApiResult(profile, response.serverTime);
                    // This constructor puts the callback in obj3 and the result in obj2, which is
                    // the layout kind 8 reads.
                    handler.post(new SessionTask5((SessionService)this.obj1, this.epoch, callback, result, 8));
                } catch (Exception e) {
                    handler.post(new SessionTask5((SessionService)this.obj1, this.epoch, callback, e, 9));
                }
                break;
            }
            // Kind 6 stores a successful login: obj2 is the string that is also saved below as
            // membership_base, and obj3 is the login response.
            case 6:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }

                try {
                    ((SessionService)this.obj1).store.saveSession((String)this.obj2, (JSONObject)((ApiResult)this.obj3).body);
                    final SharedPreferences revokedPrefs = ((SessionService)this.obj1).getSharedPreferences("ui", 0);

                    final SharedPreferences.Editor revokedEditor = revokedPrefs.edit().putBoolean("login_revoked", false);

                    // A failed commit throws into the catch, so account is left unchanged and the
                    // save-failure message is shown instead of success. On success, account is
                    // read back from the store rather than taken from the response.
                    if (!revokedEditor.commit())
                    { throw new IllegalStateException(); }
                    ((SessionService)this.obj1).account = ((SessionService)this.obj1).store.readSession();
                    ((SessionService)this.obj1).updateAccountState();

                    // membership_base is written with apply, which is asynchronous and unchecked,
                    // unlike the login_revoked commit above.
                    final SharedPreferences basePrefs = ((SessionService)this.obj1).getSharedPreferences("ui", 0);

                    final SharedPreferences.Editor baseEditor = basePrefs.edit().putString("membership_base", (String)this.obj2);

                    baseEditor.apply();
                    ((SessionService)this.obj1).status.username = "";
                    ((SessionService)this.obj1).status.password = "";
                    ((SessionService)this.obj1).status.message = "登录成功，开始同传时检查会员";
                }
                catch (Exception e) { ((SessionService)this.obj1).status.message = "账号已验证，但本机加密保存失败，请重试"; }

                ((SessionService)this.obj1).status.accountBusy = false;
                ((SessionService)this.obj1).publishStatus();
                break;
            // Kind 7 fetches the agreement with a client built for baseUrl and an empty second
            // argument. Success is posted as kind 12 and failure as kind 13.
            case 7: {
                final String baseUrl = (String)this.obj2;
                final ResponseHandler callback = (ResponseHandler)this.obj3;
                final Handler handler = ((SessionService)this.obj1).mainHandler;
                try {
                    final ApiResult response = new MembershipApiClient(baseUrl, "").fetchAgreement();
                    handler.post(new SessionTask5((SessionService)this.obj1, this.epoch, callback, response, 12));
                } catch (Exception e) {
                    handler.post(new SessionTask5((SessionService)this.obj1, this.epoch, callback, e, 13));
                }
                break;
            }
            // Kind 8 delivers a refreshed profile. It is dropped if the account was signed out
            // after the request started.
            case 8:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }

                if (((SessionService)this.obj1).account == null)
                { break; }

                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, true, "账号资料已更新", (JSONObject)((ApiResult)this.obj2).body);

                break;
            case 9:
                // The access token passed to handleRevoked is empty when no account is held.
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                // A login the server no longer accepts is dropped here too, not only reported.
                if (((SessionService)this.obj1).handleRevoked((Exception)this.obj2, this.epoch, ((SessionService)this.obj1).account == null ? "" : ((SessionService)this.obj1).account.optString("access_token")))
                { break; }
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, false, SessionService.errorText((Exception)this.obj2), null);

                break;
            // Kinds 10 and 11 report the registration outcome to a RegisterCallback and release
            // accountBusy.
            case 10:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).status.accountBusy = false;
                ((SessionService)this.obj1).status.message = "注册成功，请登录";
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((RegisterCallback)this.obj3, true, "注册成功，请返回账号页登录", (JSONObject)((ApiResult)this.obj2).body);
                break;
            case 11: {
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).status.accountBusy = false;
                final String message = SessionService.errorText((Exception)this.obj3);
                ((SessionService)this.obj1).status.message = message;
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((RegisterCallback)this.obj2, false, message, null);
                break;
            }
            // Kinds 12 and 13 report the agreement fetch and leave accountBusy untouched.
            case 12:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, true, "协议已读取", (JSONObject)((ApiResult)this.obj2).body);

                break;
            case 13:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, false, SessionService.errorText((Exception)this.obj2), null);

                break;
            // Kinds 14 and 15 report a verification-code request through a ServiceResultCallback.
            case 14:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).notifyResult((ServiceResultCallback)this.obj3, true, "验证码已请求，请查收", (JSONObject)((ApiResult)this.obj2).body);

                break;
            case 15:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                ((SessionService)this.obj1).notifyResult((ServiceResultCallback)this.obj3, false, SessionService.errorText((Exception)this.obj2), null);

                break;
            // Kind 16 reports a successful email binding in both the published status and the
            // callback.
            case 16:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }

                ((SessionService)this.obj1).status.accountBusy = false;
                ((SessionService)this.obj1).status.message = "邮箱已绑定并验证";
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj3, true, "邮箱绑定成功", (JSONObject)((ApiResult)this.obj2).body);

                break;
            // Kinds 17 and 18 share one failure path. If handleRevoked returns true, the login was
            // dropped and no callback is made. Otherwise the error text becomes the status message
            // and goes to the callback in obj2.
            case 17: {
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                if (((SessionService)this.obj1).handleRevoked((Exception)this.obj3, this.epoch, ((SessionService)this.obj1).account == null ? "" : ((SessionService)this.obj1).account.optString("access_token")))
                { break; }

                ((SessionService)this.obj1).status.accountBusy = false;

                final String message = SessionService.errorText((Exception)this.obj3);
                ((SessionService)this.obj1).status.message = message;
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj2, false, message, null);
                break;
            }
            case 18: {
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).authEpoch != this.epoch)
                { break; }
                if (((SessionService)this.obj1).handleRevoked((Exception)this.obj3, this.epoch, ((SessionService)this.obj1).account == null ? "" : ((SessionService)this.obj1).account.optString("access_token")))
                { break; }

                ((SessionService)this.obj1).status.accountBusy = false;

                final String message = SessionService.errorText((Exception)this.obj3);
                ((SessionService)this.obj1).status.message = message;
                ((SessionService)this.obj1).publishStatus();
                ((SessionService)this.obj1).notifyResult((ResponseHandler)this.obj2, false, message, null);
                break;
            }
            // On success, TaskRunnable2 kind 3 is posted. On failure, this class comes back as
            // kind 4 with the exception in obj3 and requestKey in obj2.
            case 19: {
                // The blocking membership check runs on the calling thread; only the posted tasks
                // touch service state.
                final MembershipApiClient client = (MembershipApiClient)this.obj3;
                final String requestKey = (String)this.obj2;
                final Handler handler = ((SessionService)this.obj1).mainHandler;
                try {
                    final ApiResult response = client.checkMembership();
                    handler.post(new TaskRunnable2((SessionService)this.obj1, this.epoch, response, 3));
                } catch (Exception e) {
                    handler.post(new SessionTask5((SessionService)this.obj1, this.epoch, e, requestKey, 4));
                }
                break;
            }
            // Any other kind, including negative ones, applies a membership status: obj2 is the
            // status text and obj3 the PendingSession it belongs to. This path checks
            // sessionEpoch, not authEpoch, so it is tied to one translation session.
            default:
                if (((SessionService)this.obj1).destroyed || ((SessionService)this.obj1).sessionEpoch != this.epoch)
                { break; }
                // A closed session is ignored. A null status text counts as neither stop nor
                // GRACE, because the constants are on the left of equals, and so it gets the
                // valid-membership message.
                if (!((PendingSession)this.obj3).closed) {
                    if (!"FINISH_CURRENT_SENTENCE_AND_STOP".equals((String)this.obj2)) {
                        ((SessionService)this.obj1).status.message = "GRACE".equals((String)this.obj2) ? "会员已进入服务端宽限期" : "会员有效";
                    }
                    else {
                        ((SessionService)this.obj1).stopTranslation("会员会话已结束，正在收尾；直播画面保持");
                    }

                    ((SessionService)this.obj1).updateForeground();
                    ((SessionService)this.obj1).publishStatus();
                }
                break;
        }

    }
    /**
     * Selects the branch in run.
     */
    public final int kind;
    /**
     * Owner: a ProductKnowledgeUi for kinds 0 and 1, a SessionService for every other kind.
     */
    public final Object obj1;
    /**
     * obj2 and obj3 hold per-kind payloads; which of them holds the callback, exception or result
     * depends on the kind and on the constructor used.
     */
    public final Object obj2;
    public final Object obj3;
    /**
     * Number captured when the task was created. It is compared with generation for kinds 0 and 1,
     * with sessionEpoch for the default kind and with authEpoch for the other result kinds. Kinds
     * 5, 7 and 19 only pass it on.
     */
    public final long epoch;
    /**
     * Always builds kind 7, the agreement fetch.
     */
    public SessionTask5(final SessionService localService, final String baseUrl, final long epoch, final ResponseHandler callback) {
        this.kind = 7;
        this.obj1 = localService;
        this.obj2 = baseUrl;
        this.epoch = epoch;
        this.obj3 = callback;
    }
    /**
     * The third argument goes to obj3 and the fourth to obj2.
     */
    public SessionTask5(final SessionService localService, final long epoch, final Object value, final Object other, final int kind) {
        this.kind = kind;
        this.obj1 = localService;
        this.epoch = epoch;
        this.obj3 = value;
        this.obj2 = other;
    }
    /**
     * The String goes to obj2 and the fourth argument to obj3, the reverse of the constructor
     * above.
     */
    public SessionTask5(final Object owner, final long epoch, final String text, final Object value, final int kind) {
        this.kind = kind;
        this.obj1 = owner;
        this.epoch = epoch;
        this.obj2 = text;
        this.obj3 = value;
    }
    /**
     * epoch is the third argument here; value goes to obj3 and other to obj2.
     */
    public SessionTask5(final Object owner, final Object value, final long epoch, final Object other, final int kind) {
        this.kind = kind;
        this.obj1 = owner;
        this.obj3 = value;
        this.epoch = epoch;
        this.obj2 = other;
    }
}
