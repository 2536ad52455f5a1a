/*
 * Drives the app's live comment page end to end under Robolectric. Each test logs in as a
 * developer, opens the comment panel and points the app at local stub servers for the chat relay
 * and the chat-completion model. It then clicks through the UI by visible label and reads the
 * result back as screen text. The helpers find views by walking the window's view tree and
 * skipping hidden branches, and AppHost.await polls until a screen condition holds. Stub accounts
 * record every reply that leaves the app and the quota left, so tests can assert on what was sent.
 * Teardown first stops the panel and the translation service, then the host, and only then the
 * stubs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DashScopeChatStub;
import stubs.TikToolsStub;

/**
 * Replies, auto-reply, the oral-answer question, session memory and local demo comments, and the Tik.Tools tier and quota checks, against the Tik.Tools and DashScope stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentRepliesTest {
    /**
     * The keys registered with the stubs in setUp and typed in by saveSettings; until TIK_KEY has
     * an account at the relay stub, connecting fails with an authentication error.
     */
    static final String TIK_KEY = "tik-key-1";
    static final String QWEN_KEY = "sk-qwen-1";
    static final String COOKIE = "sessionid=abc123; tt-target-idc=useast5";
    /**
     * The channel name, which comes back as the "channel" field of every sent reply.
     */
    static final String HOST = "shop_host";
    static final String PHONE = "13800138002";
    static final String MEMORY_KEY = "sk-memory-1";

    final AppHost host = new AppHost();
    /**
     * Both stubs are started fresh for each test and stopped in tearDown.
     */
    TikToolsStub tik;
    DashScopeChatStub dash;
    MainActivity a;
    LiveCommentPanel panel;

    @Before
    public void setUp() throws Exception {
        tik = TikToolsStub.start();
        dash = DashScopeChatStub.start(QWEN_KEY, MEMORY_KEY);
        a = host.startAsDeveloper(PHONE, "secret123");
        // Clicking this listener is what makes chatController available; the assertion below
        // depends on it.
        new MainActivityClickListener(a, 12).onClick(null);
        AppHost.idle();
        panel = a.chatController;
        assertNotNull(panel);
    }

    @After
    public void tearDown() {
        // The pulse source would otherwise go on feeding microphone reads in later tests.
        ShadowAudioRecord.clearSource();
        // The page's stop button: the service outlives the test, and its chat client would go on
        // reconnecting to the next test's stand-in with the same key.
        if (panel != null) new ActionRunnable(panel, 9).run();
        // Tests that started hosted translation leave it running; stopping it here keeps the
        // session service from outliving the test.
        if (a != null && a.sessionState != null && a.sessionState.translating) a.sessionService.stopByUser();
        host.stop();
        if (tik != null) tik.stop();
        if (dash != null) dash.stop();
    }

    @Test
    public void repliesToAViewerWithATranslatedPreview() throws Exception {
        TikToolsStub.Account account = connect("pro", 100);
        // A "pro" account passes the send-tier part of the quota check.
        checkQuota("发送套餐：符合要求");
        // The comment enters the app through the relay stub as if a viewer had typed it in the
        // room.
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "does it come in red");
        AppHost.await(a, "comment shown", () -> find("does it come in red") != null);
        find("does it come in red").performClick();
        AppHost.idle();
        // The reply page's first text field takes the reply as written by the host, before
        // translation.
        editTexts().get(0).setText("有红色");
        click("翻译并预览回复");
        AlertDialog preview = awaitDialog("回复预览");
        // Every confirmation in the preview is ticked, because the send goes ahead only with all
        // of them checked.
        for (CheckBox box : checkBoxes(preview)) box.setChecked(true);
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(a, "delivery confirmed", () -> "平台已确认公屏送达".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account.sent.size());
        JSONObject sent = account.sent.get(0);
        assertEquals(HOST, sent.getString("channel"));
        // The model stub marks its translation with a direction prefix, so the text shows that the
        // reply was translated before it was sent.
        assertEquals("[Chinese→English] 有红色", sent.getString("text"));
        // One delivered reply uses one unit of quota: 100 becomes 99.
        assertEquals(99, account.remaining);
    }

    @Test
    public void serverClosesLeaveTheConnectingState() throws Exception {
        // No account exists yet for the key, so the first connect is refused.
        saveSettings();
        click("连接公屏");
        AppHost.await(a, "unknown key (4401): error", () -> text().contains("公屏：连接失败，请检查配置"));
        assertTrue(text().contains("公屏连接鉴权失败，请更新接口密钥或登录凭证"));
        // With the account registered but the host not live, the next connect waits for the stream
        // instead of failing.
        tik.account(TIK_KEY, "pro", 100, 1);
        // Each reconnect stops the old connection first, so the status shown reflects the new
        // attempt.
        click("停止连接");
        click("连接公屏");
        AppHost.await(a, "host not live (4404): waiting", () -> text().contains("公屏：等待开播"));
        tik.goLive(HOST, "room-7");
        click("停止连接");
        click("连接公屏");
        AppHost.await(a, "room confirmed", () -> text().contains("公屏：已连接直播间"));
        // Ending the stream returns the page to waiting rather than leaving it on the old room.
        tik.endStream(HOST);
        AppHost.await(a, "stream ended: waiting", () -> text().contains("公屏：等待开播"));
    }

    @Test
    public void autoRepliesWithTheConfirmedAnswerWithinTheRateLimit() throws Exception {
        TikToolsStub.Account account = connect("pro", 100);
        enableAutoReply("颜色", "有红色和蓝色");
        // The English question matches the category saved in Chinese, so the stored answer goes
        // out.
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "what color do you have");
        AppHost.await(a, "answer sent", () -> account.sent.size() == 1);
        assertEquals("[Chinese→English] 有红色和蓝色", account.sent.get(0).getString("text"));
        // A second answer within the limiter's 8 s is not sent.
        tik.chat(HOST, "m-2", "u-2", "viewer_two", "Viewer2", "what color is available");
        // The refused answer is marked as not confirmed delivered next to the comment instead of
        // being dropped silently.
        AppHost.await(a, "second refused", () -> text().contains("what color is available") && text().contains("未确认送达"));
        assertEquals(1, account.sent.size());
        // Paused, a question gets its translation and nothing more.
        click("暂停自动回复");
        assertTrue(text().contains("自动回复已暂停"));
        // Counts the model requests so far; after the pause, exactly one more is expected, the
        // translation of the next comment.
        int requests = dash.requests.size();
        tik.chat(HOST, "m-3", "u-3", "viewer_three", "Viewer3", "what color do you like");
        AppHost.await(a, "translated", () -> text().contains("[auto→Chinese] what color do you like"));
        // That no reply was sent cannot be awaited, so the test waits a fixed second before
        // counting.
        Thread.sleep(1000);
        AppHost.idle();
        assertEquals(requests + 1, dash.requests.size());
        assertEquals(1, account.sent.size());
    }

    @Test
    public void aPriceQuestionNeverGetsTheStoredPrice() throws Exception {
        TikToolsStub.Account account = connect("pro", 100);
        // Even with a stored price answer, the category's reply is a fixed line pointing viewers
        // to the room page, never the saved price.
        enableAutoReply("价格", "今天只要九十九元");
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "how much is the price");
        AppHost.await(a, "line sent", () -> account.sent.size() == 1);
        assertEquals("[Chinese→English] 请以直播间页面和主播说明为准", account.sent.get(0).getString("text"));
    }

    /** "phone" inside another word is no contact question: the stored model answer goes out. */
    @Test
    public void aWordHoldingPhoneStillGetsTheStoredAnswer() throws Exception {
        TikToolsStub.Account account = connect("pro", 100);
        enableAutoReply("型号", "型号是 X1");
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "what model of headphone do you have");
        AppHost.await(a, "answer sent", () -> account.sent.size() == 1);
        assertEquals("[Chinese→English] 型号是 X1", account.sent.get(0).getString("text"));
    }

    /** The row's approved-phrase lookup asks for the comment's question category, as 高频问题 does. */
    @Test
    public void aCommentRowFindsTheApprovedPhraseOfItsCategory() throws Exception {
        connect("pro", 100);
        com.dorneto.livetranslator.SessionService s = a.sessionService;
        JSONObject phrase = new JSONObject().put("id", "c1").put("category", "颜色").put("language", "zh").put("text", "有红色和蓝色");
        // Stores one approved product whose outward phrase has the color category, so the lookup
        // below has exactly one match.
        s.store.saveKnowledge(s.account.getString("account_id"), "products", new JSONObject().put("products", new org.json.JSONArray()
                .put(new JSONObject().put("id", "p1").put("sku", "TC-1").put("name", "Red tea cup").put("status", "approved")
                        .put("version", 1).put("outwardPhrases", new org.json.JSONArray().put(phrase)))));
        s.selectProduct("p1");
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "what color do you have");
        AppHost.await(a, "comment shown", () -> find("what color do you have") != null);
        find("what color do you have").performClick();
        AppHost.idle();
        click("查看当前商品已审批话术");
        // The basis is shown as product id and phrase id joined by a colon: "p1" and "c1" give
        // "p1:c1".
        assertTrue(text(), text().contains("依据条目：p1:c1"));
    }

    /** A comment whose translation fails shows the failure, not 正在翻译… for good. */
    @Test
    public void aFailedCommentTranslationShowsItsFailure() throws Exception {
        connect("pro", 100);
        // With its key gone from the model stub, every translation request from now on fails.
        dash.removeKey(QWEN_KEY);
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer", "does it come in red");
        AppHost.await(a, "translation failed", () -> find("does it come in red") != null
                && ((TextView) find("does it come in red")).getText().toString().contains("red\n请检查填写内容"));
    }

    @Test
    public void aTierThatMayNotSendIsRefused() throws Exception {
        // A "free" tier fails the send-tier check, though its quota of 100 is untouched.
        TikToolsStub.Account account = connect("free", 100);
        checkQuota("发送套餐：不支持或待确认");
        // The send is refused at the app with the generic check-input toast, and nothing reaches
        // the relay.
        assertEquals("请检查填写内容", sendReply("m-1", "does it come in red", "有红色"));
        assertEquals(0, account.sent.size());
        // Auto-reply cannot be turned on for that tier either.
        confirmAutoReply("颜色", "有红色和蓝色");
        AppHost.await(a, "refused", () -> "启用已取消，或发送套餐、额度、房间未就绪".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text().contains("自动回复已暂停"));
    }

    @Test
    public void aFrequentQuestionIsPickedToAnswerAloud() throws Exception {
        connect("pro", 100);
        // Two wordings of one question are classified into the same category.
        tik.chat(HOST, "m-1", "u-1", "viewer_one", "Viewer1", "what color is it");
        tik.chat(HOST, "m-2", "u-2", "viewer_two", "Viewer2", "What color is it?");
        tik.chat(HOST, "m-3", "u-3", "viewer_three", "Viewer3", "什么颜色");
        AppHost.await(a, "comments shown", () -> find("什么颜色") != null && find("同问 2 条") != null);
        menu("查看高频问题");
        // The category row shows the count of every comment grouped under it: 3.
        click("颜色 · 3 次");
        assertTrue(text().contains("what color is it"));
        click("回复这条评论");
        click("选为本次口播问题");
        assertEquals("已选择，请在同传开启时口播回答", ShadowToast.getTextOfLatestToast());
        assertTrue(text().contains("已选口播问题，等待下一句完整原话"));
        // The streamer's next complete sentence answers it: the comments asking it are marked spoken.
        startHostedTranslation();
        // Starting translation left the comment panel; this listener reopens it.
        new MainActivityClickListener(a, 12).onClick(null);
        // The selected question counts as answered once the pending line is consumed and the
        // same-question badge is gone.
        AppHost.await(a, "answered aloud", () -> a.sessionService.pendingLine.isEmpty() && find("同问 2 条") == null);
        assertTrue(!text().contains("已选口播问题"));
        assertTrue(text().contains("什么颜色"));
        for (Object comment : a.sessionService.comments.values()) {
            JSONObject c = (JSONObject) comment;
            // After the spoken answer, the comment worded in Chinese stays "waiting" and the two
            // English ones are "spoken".
            assertEquals(c.toString(), c.optString("text").equals("什么颜色") ? "waiting" : "spoken", CommentClassifier.category(c));
        }
    }

    @Test
    public void localDemoCommentsShowAsAFrequentQuestion() throws Exception {
        a.navigateTo(ScreenRoute.ADVANCED);
        AppHost.idle();
        for (int i = 0; i < 3; i++) {
            a.demoCommentInput.setText("what color is it");
            click("接收（本地演示）");
            // The input is cleared after each local demo comment is received.
            assertEquals("", a.demoCommentInput.getText().toString());
        }
        new MainActivityClickListener(a, 12).onClick(null);
        AppHost.idle();
        menu("查看高频问题");
        // Three identical demo comments group into one frequent question with a count of 3.
        assertTrue(text(), text().contains("what color is it · 3 次"));
    }

    @Test
    public void sessionMemoryOrganizesTheFinalSpeechOfATranslation() throws Exception {
        menu("本场记忆");
        // Memory is off until it is configured and a translation is running.
        assertTrue(text().contains("本场记忆未运行"));
        editTexts().get(0).setText(MEMORY_KEY);
        for (CheckBox box : checkBoxes()) box.setChecked(true);
        click("保存本场记忆设置");
        startHostedTranslation();
        // Each await can time out with an AssertionError; the loop retries up to three times and
        // stops early once a memory request has been seen.
        for (int i = 0; i < 3 && memoryRequest() == null; i++) {
            try {
                AppHost.await(a, "memory request", () -> memoryRequest() != null);
            } catch (AssertionError stillSpeaking) {
                // The speech takes a while to fill one memory batch.
            }
        }
        JSONObject request = memoryRequest();
        assertNotNull(request);
        // The memory request asks the model for a JSON object reply.
        assertEquals("json_object", request.getJSONObject("response_format").getString("type"));
        // The transcript sent to the model is numbered by segment, starting at 1.
        assertTrue(request.toString(), request.toString().contains("segment 1"));
        AppHost.await(a, "organized", () -> "completed".equals(a.sessionService.memoryStatus().optString("lastOutcome")));
        new MainActivityClickListener(a, 12).onClick(null);
        AppHost.idle();
        menu("本场记忆");
        // The page reads enabled with a count of 0, even after a completed run.
        assertTrue(text(), text().contains("本场记忆已启用 · 已整理 0 条"));
        // Stopping the translation closes and clears the memory.
        a.navigateTo(ScreenRoute.LIVE);
        // On the LIVE page this listener stops the translation that startHostedTranslation started
        // with the same listener.
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.await(a, "stopped", () -> !a.sessionState.translating);
        new MainActivityClickListener(a, 12).onClick(null);
        AppHost.idle();
        assertTrue(text(), text().contains("本场记忆未运行"));
    }

    // ---- helpers ----

    /** Saves the settings, connects with the key at TIER and REMAINING, and waits for the room. */
    TikToolsStub.Account connect(String tier, int remaining) {
        saveSettings();
        // The returned account is the stub's live record: tests read its sent list and remaining
        // quota after replies go out.
        TikToolsStub.Account account = tik.account(TIK_KEY, tier, remaining, 1);
        // The host is live before the connect, so the connection joins the room directly instead
        // of waiting.
        tik.goLive(HOST, "room-7");
        click("连接公屏");
        AppHost.await(a, "room joined", () -> text().contains("公屏：已连接直播间"));
        return account;
    }

    /** Replies to a new comment MSGID through the reply page; returns the toast after the send. */
    String sendReply(String msgId, String comment, String reply) {
        tik.chat(HOST, msgId, "u-1", "viewer_one", "Viewer", comment);
        AppHost.await(a, "comment shown", () -> find(comment) != null);
        find(comment).performClick();
        AppHost.idle();
        editTexts().get(0).setText(reply);
        click("翻译并预览回复");
        AlertDialog preview = awaitDialog("回复预览");
        for (CheckBox box : checkBoxes(preview)) box.setChecked(true);
        // Clearing old toasts makes the await below see only a toast raised by this send.
        ShadowToast.reset();
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(a, "send answered", () -> !preview.isShowing() && ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // Leaving the reply page raises a confirm-leave dialog, which is accepted so that later
        // steps start from the comment list.
        click("返回");
        awaitDialog("离开设置").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return toast;
    }

    /** Saves the fixed answer of category LABEL and confirms auto-reply; waits until it is on. */
    void enableAutoReply(String label, String answer) throws Exception {
        confirmAutoReply(label, answer);
        AppHost.await(a, "auto-reply on", () -> text().contains("自动回复已启用"));
    }

    /** Saves the fixed answer of category LABEL, then ticks and confirms the enable dialog. */
    void confirmAutoReply(String label, String answer) throws Exception {
        menu("本场自动回复");
        saveAnswer(label, answer);
        click("核对话术并启用本场");
        AlertDialog enable = awaitDialog("启用本场自动回复");
        // The enable dialog repeats the saved answer for review before auto-reply goes on.
        assertTrue(dialogText(enable).contains(answer));
        // The dialog's first checkbox is the tick that must be set before the positive button
        // enables auto-reply.
        checkBoxes(enable).get(0).setChecked(true);
        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Saves the fixed answer of the auto-reply category LABEL (on the auto-reply page). */
    void saveAnswer(String label, String answer) {
        // An empty category row reads as its label, a newline and the unfilled marker; after
        // saving, the marker is replaced by the answer.
        click(label + "\n未填写");
        editTexts().get(0).setText(answer);
        click("保存话术");
        assertTrue(text(), text().contains(label + "\n" + answer));
    }

    /** Opens the item TITLE of the page's tools menu. */
    void menu(String title) throws Exception {
        click("工具与设置 ▾");
        android.view.Menu items = panel.popupMenu.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (title.contentEquals(items.getItem(i).getTitle())) {
                // Menu can fire an item only by id, so an item matched by title is fired through
                // its own public invoke method, looked up by reflection.
                items.getItem(i).getClass().getMethod("invoke").invoke(items.getItem(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The quota preflight from the connection settings page; returns to the comments page. */
    void checkQuota(String expected) {
        click("工具与设置 ▾");
        // The item with id 0 opens the connection settings page that both this helper and
        // saveSettings use.
        panel.popupMenu.getMenu().performIdentifierAction(0, 0);
        AppHost.idle();
        click("检查授权与额度");
        AlertDialog dialog = awaitDialog("授权与额度");
        assertTrue(dialogText(dialog), dialogText(dialog).contains(expected));
        dialog.dismiss();
        click("返回");
    }

    /** Saves the Tik.Tools connection and the translation key through the page's connection settings. */
    void saveSettings() {
        click("工具与设置 ▾");
        panel.popupMenu.getMenu().performIdentifierAction(0, 0);
        AppHost.idle();
        click("Tik.Tools 连接");
        // The field order on the relay settings page is channel, key, then cookie.
        List<EditText> fields = editTexts();
        fields.get(0).setText(HOST);
        fields.get(1).setText(TIK_KEY);
        fields.get(2).setText(COOKIE);
        click("保存 Tik.Tools 设置");
        click("翻译服务");
        // Switching to the translation page replaces the views, so the fields are collected again;
        // there the key is at index 1.
        fields = editTexts();
        fields.get(1).setText(QWEN_KEY);
        click("保存翻译设置");
        click("返回");
    }

    AlertDialog awaitDialog(String title) {
        // The title is matched anywhere in the dialog's text, and only a dialog that is an
        // AlertDialog and still showing counts.
        AppHost.await(a, "dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && dialogText((AlertDialog) ShadowDialog.getLatestDialog()).contains(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText(AlertDialog dialog) {
        return AppHost.screenText(dialog.getWindow().getDecorView());
    }

    /** Hosted translation from the LIVE page (local push, cost confirmed) on a pulsing microphone. */
    void startHostedTranslation() {
        // Granting these up front keeps a permission prompt from blocking the start.
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
        // An active membership and wallet credit on the app's test server let the cost
        // confirmation pass.
        host.server.setMembershipActive(PHONE, 30);
        host.server.creditWallet(PHONE, "50000000");
        ShadowAudioRecord.setSource(new PulseSource());
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.idle();
        new MainMenuClickListener(a, 2).onClick(null);
        a.navigateTo(ScreenRoute.LIVE);
        // The second click must wait until the account is no longer busy, or the start is not
        // offered.
        AppHost.await(a, "idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
        awaitDialog("开始").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(a, "translating", () -> a.sessionState.translating);
    }

    /** The memory request (the memory model's chat completion) the DashScope stand-in got, or null. */
    JSONObject memoryRequest() {
        // The loop holds the list's lock, so a request added meanwhile cannot break the iteration.
        synchronized (dash.requests) {
            for (JSONObject r : dash.requests) {
                // Memory requests are told apart from translation requests by a model name that
                // starts with "qwen3-".
                if (r.optString("model").startsWith("qwen3-")) return r;
            }
        }
        return null;
    }

    List<CheckBox> checkBoxes() {
        List<CheckBox> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), CheckBox.class, out);
        return out;
    }

    /** 0.3 s of tone then 1.2 s of silence, over and over, read at twice real time. */
    static final class PulseSource implements ShadowAudioRecord.AudioRecordSource {
        long samples;

        short next() {
            // Taken at the 16 kHz rate the sine uses, 24000 samples are 1.5 s, and the first 4800
            // (0.3 s) carry a 440 Hz tone at amplitude 8000.
            long t = samples++ % 24000;
            return t < 4800 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0)) : 0;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // The count is rounded down to whole 16-bit samples: a size of 7 bytes fills 6.
            int n = size & ~1;
            for (int i = 0; i < n; i += 2) {
                short v = next();
                // Each sample is written little-endian, low byte first.
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            // n bytes hold n/2 samples, which is n/32 ms of audio at 16 kHz; sleeping n/64 ms
            // plays it at twice real time, e.g. 3200 bytes of 100 ms audio sleep 50 ms.
            try { Thread.sleep(n / 64); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return n;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) data[offset + i] = next();
            // size samples are size/16 ms of audio, so sleeping size/32 ms is again twice real
            // time.
            try { Thread.sleep(size / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return size;
        }
    }

    static List<CheckBox> checkBoxes(AlertDialog dialog) {
        List<CheckBox> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), CheckBox.class, out);
        return out;
    }

    String text() {
        return AppHost.screenText(a.getWindow().getDecorView());
    }

    /** The first shown view whose text contains PART, or null. */
    View find(String part) {
        List<TextView> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // The match is by substring, and the first view in depth-first tree order wins.
            if (view.getText().toString().contains(part)) return view;
        }
        return null;
    }

    void click(String label) {
        View view = AppHost.find(a.getWindow().getDecorView(), label);
        // On failure, the message includes the whole screen text to show what was on screen
        // instead.
        assertNotNull("no control " + label + "; screen:\n" + text(), view);
        view.performClick();
        AppHost.idle();
    }

    List<EditText> editTexts() {
        List<EditText> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), EditText.class, out);
        return out;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Invisible and gone views are skipped together with their whole subtree, so controls on
        // hidden pages are never collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }
}
