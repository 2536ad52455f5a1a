/*
 * Builds and redraws a live-comment screen inside one FrameLayout root. The main page shows the
 * connection and auto-reply state and a filtered, grouped comment list; sub-pages handle replying,
 * frequent questions, connection settings and context memory. Every page swap goes through
 * resetPage, which dismisses menus and dialogs, nulls the view references, bumps version and
 * records the back action and unsaved flag. Data comes from SessionService: comments, text
 * settings, memory status and products. Deferred work captures version and accountKey, and
 * isCurrentVersion rejects it once the page or account has changed.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveCommentPanel
{
  /**
   * Display labels for the reply-language spinner, matched by index to
   * TranslationChatClient.languageCodes in showReplyPage, so order and count must line up with
   * that array.
   */
  public static final String[] LANGUAGE_LABELS = new String[] {
    "中文", "英语", "泰语", "越南语", "印度尼西亚语", "马来语", "菲律宾语",
    "缅甸语", "高棉语", "老挝语", "日语", "韩语", "西班牙语", "葡萄牙语",
    "法语", "德语", "阿拉伯语", "印地语", "俄语"
  };

  /**
   * Region identifiers; saveTextSettings falls back to "beijing" when the stored record has no
   * region.
   */
  public static final String[] REGIONS =
    new String[] { "beijing", "singapore" };

  /**
   * Values stored by the reply page's market spinner; MARKET_LABELS holds the display text at the
   * same index.
   */
  public static final String[] MARKETS = new String[] {
    "neutral", "us", "uk", "southeast_asia"
  };

  public static final String[] MARKET_LABELS =
    new String[] { "中性", "美国", "英国", "东南亚" };

  /**
   * Selectable context-memory endpoints, index-aligned with the three labels built in
   * buildContextMemorySection; element 0 is the default when nothing is saved.
   */
  public static final String[] MEMORY_ENDPOINTS = new String[] {
    "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions",
    "https://dashscope-intl.aliyuncs.com/compatible-mode/v1/chat/completions",
    "https://dashscope-us.aliyuncs.com/compatible-mode/v1/chat/completions"
  };

  /**
   * Filter values compared with CommentClassifier.category and paired by index with
   * REPLY_STATE_LABELS; "waiting" is also the initial replyFilter.
   */
  public static final String[] REPLY_STATES = new String[] {
    "waiting", "spoken", "auto-replied", "no-reply"
  };

  public static final String[] REPLY_STATE_LABELS = new String[] {
    "待回复", "已口播回应", "已自动回复", "无需回复（含已发文字）"
  };

  /**
   * Generation counter bumped by resetPage and cancelPending; work that captured an older value
   * fails isCurrentVersion.
   */
  public long version;

  /**
   * Back action of the current sub-page; null on the main page, where handleBack returns false.
   */
  public Runnable onLeave;

  /**
   * Set from keepForm in resetPage; when true, back asks for confirmation before running onLeave.
   */
  public boolean hasUnsavedChanges;

  /**
   * This and the view fields below belong to whichever page is showing; resetPage nulls them all,
   * so refreshPublicView touches only parts the current page has.
   */
  public TextView publicStatusView;

  public TextView memoryStatusView;

  public LinearLayout commentList;

  public ScrollView commentScroll;

  /**
   * Dialog and popup of the current page, dismissed and cleared by resetPage.
   */
  public AlertDialog dialog;

  public PopupMenu popupMenu;

  public Button cancelQuestionButton;

  /**
   * Filter plus comment JSON text from the last list redraw; the empty string forces the next
   * redraw.
   */
  public String lastListKey = "";

  public String replyFilter = "waiting";

  public final MainActivity activity;

  public final SessionService session;

  /**
   * Account seen when the page was built, compared with session.accountKey() to detect a switch.
   */
  public String accountKey;

  public final FrameLayout root;

  /**
   * Turns off view state saving and sets autofill importance 8, which excludes the root and all
   * its descendants from autofill, then builds the main page.
   */
  public LiveCommentPanel(MainActivity activity, SessionService session) {
    this.activity = activity;
    this.session = session;
    this.accountKey = session.accountKey();
    this.root = new FrameLayout(activity);
    this.root.setSaveEnabled(false);
    this.root.setImportantForAutofill(8);
    buildPublicPage();
  }

  /**
   * Replaces the root with the main page; resetPage(null, false) leaves no back action. Without an
   * account only a prompt is shown and commentList stays null, so refreshPublicView stops before
   * the list.
   */
  public final void buildPublicPage() {
    resetPage(null, false);
    LinearLayout linearLayout = createColumn();
    linearLayout.setPadding(dp(16), dp(12), dp(16), dp(12));
    this.root.addView(linearLayout);
    addTextView(linearLayout, "公屏", 26);
    if (this.accountKey.isEmpty()) {
      addTextView(linearLayout, "请先到“我的”登录会员账号。", 20);
      return;
    }
    this.publicStatusView = addTextView(linearLayout, "", 18);
    addTextView(
        linearLayout, "连接后自动把新评论翻译为中文，产生文本服务用量；自动回复需另行启用。", 16);
    LinearLayout linearLayout2 = new LinearLayout(this.activity);
    linearLayout2.setOrientation(0);
    linearLayout.addView(linearLayout2);
    // Buttons in a horizontal row get equal weight from addButton, so each pair splits the width.
    addButton(linearLayout2, "连接公屏", new ActionRunnable(this, 4));
    addButton(linearLayout2, "停止连接", new ActionRunnable(this, 9));
    LinearLayout linearLayout3 = new LinearLayout(this.activity);
    linearLayout3.setOrientation(0);
    linearLayout.addView(linearLayout3);
    // The click listener set here replaces the one addButton installed around the NoOpAction.
    addButton(linearLayout3, "工具与设置 ▾", new NoOpAction())
        .setOnClickListener(new ClickHandler2(0, this));
    addButton(linearLayout3, "暂停自动回复", new ActionRunnable(this, 11));
    this.cancelQuestionButton =
        addButton(linearLayout, "取消口播问题选择", new ActionRunnable(this, 12));
    // The spinner opens on the current replyFilter, so rebuilding the page keeps the chosen
    // category.
    Spinner spinner =
        addSpinner(linearLayout, "评论分类", REPLY_STATES, REPLY_STATE_LABELS, replyFilter);
    spinner.setOnItemSelectedListener(new ItemSelectListener(0, this));
    this.commentScroll = new ScrollView(this.activity);
    this.commentList = createColumn();
    this.commentScroll.addView(this.commentList);
    // Height 0 with weight 1 lets the comment scroll take the space left under the controls.
    linearLayout.addView(
        this.commentScroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    // Clearing the key forces the list to be drawn on this fresh page even when the comment data
    // has not changed.
    this.lastListKey = "";
    refreshPublicView();
  }

  /**
   * When the session's account differs, the page is rebuilt; buildPublicPage calls this method
   * itself, so execution then continues with the new fields and normally finds lastListKey
   * unchanged and returns early.
   */
  public final void refreshPublicView() {
    String accountKey = this.session.accountKey();
    if (!this.accountKey.equals(accountKey)) {
      this.accountKey = accountKey;
      buildPublicPage();
    }
    // The cancel button is visible only while a spoken question is selected (pendingLine
    // non-empty).
    if (this.cancelQuestionButton != null) {
      this.cancelQuestionButton.setVisibility(
          this.session.pendingLine.isEmpty() ? View.GONE : View.VISIBLE);
    }
    if (this.publicStatusView != null) {
      // A null chatClient maps to "STOPPED", which falls to the default label; so the ERROR branch
      // always has a client to read the detail from.
      String stateName =
          this.session.chatClient == null
              ? "STOPPED"
              : AppUtil.connectionStateName(this.session.chatClient.getConnectionState());
      String stateLabel;
      switch (stateName) {
        case "CONNECTED":
          stateLabel = "已连接直播间";
          break;
        case "RECONNECTING":
          stateLabel = "正在重连";
          break;
        case "CONNECTING":
          stateLabel = "连接中";
          break;
        case "WAITING_LIVE":
          stateLabel = "等待开播";
          break;
        case "ERROR":
          stateLabel = "连接失败，请检查配置（" + this.session.chatClient.getStateDetail() + "）";
          break;
        default:
          stateLabel = "未连接";
          break;
      }
      String autoReplyLabel;
      LanguageDetector lock = this.session.autoReplyEngine;
      // The ready flag is read while holding the engine's own lock.
      synchronized (lock) {
        autoReplyLabel = lock.ready ? "已启用" : "已暂停";
      }
      this.publicStatusView.setText(
          "公屏："
              + stateLabel
              + " · 自动回复"
              + autoReplyLabel
              + (this.session.pendingLine.isEmpty() ? "" : "\n已选口播问题，等待下一句完整原话"));
    }
    if (this.memoryStatusView != null) {
      refreshMemoryStatus();
    }
    if (this.commentList == null) {
      return;
    }
    JSONArray commentList = this.session.commentList();
    // Any change in the filter or in the serialized comments changes this key, e.g. "waiting" +
    // "[...]"; an identical key skips the rebuild entirely.
    String str = this.replyFilter + commentList;
    if (str.equals(this.lastListKey)) {
      return;
    }
    this.lastListKey = str;
    // The scroll position is captured before clearing and handed to ScrollRunnable, which is
    // posted so it runs after the new rows are laid out.
    int iScrollY = this.commentScroll.getScrollY();
    this.commentList.removeAllViews();
    ArrayList arrayList = new ArrayList();
    // Walks the array from its end so the last stored comment is listed first; entries that are
    // not objects are skipped.
    for (int iLength = commentList.length() - 1; iLength >= 0; iLength--) {
      JSONObject jSONObjectOptJSONObject = commentList.optJSONObject(iLength);
      if (jSONObjectOptJSONObject != null) {
        arrayList.add(jSONObjectOptJSONObject);
      }
    }
    String str2 = this.replyFilter;
    Pattern pattern = CommentClassifier.PATTERN;
    // LinkedHashMap keeps groups in the order their first (newest) member appeared. Example: array
    // [A(q1), B(q2), C(q1)] reversed is C, B, A, giving q1:[C, A] then q2:[B]; C is shown with "同问
    // 2 条".
    LinkedHashMap linkedHashMap = new LinkedHashMap();
    Iterator it = arrayList.iterator();
    while (it.hasNext()) {
      JSONObject jSONObject = (JSONObject) it.next();
      // Only comments whose category equals the filter are grouped; others are dropped from this
      // view.
      if (CommentClassifier.category(jSONObject).equals(str2)) {
        ((List)
                linkedHashMap.computeIfAbsent(
                    CommentClassifier.groupKey(jSONObject),
                    object -> new ArrayList()))
            .add(jSONObject);
      }
    }
    ArrayList arrayList2 = new ArrayList(linkedHashMap.values());
    if (arrayList2.isEmpty()) {
      addTextView(
          this.commentList, "此分类暂时没有评论。列表仅保留本场最近 120 条。", 20);
    }
    Iterator it2 = arrayList2.iterator();
    while (it2.hasNext()) {
      List list = (List) it2.next();
      // The first item of each group is its newest comment; it supplies the row text and is the
      // one opened on tap.
      JSONObject jSONObject2 = (JSONObject) list.get(0);
      String strOptString = jSONObject2.optString("translation");
      // Row text: viewer (default "观众"), group count when above one, original text, then the
      // translation or, if empty, translationState, then replyState when set.
      String str3 =
          jSONObject2.optString("viewer", "观众")
              + (list.size() > 1 ? " · 同问 " + list.size() + " 条" : "")
              + "\n"
              + jSONObject2.optString("text")
              + (strOptString.isEmpty()
                  ? "\n" + jSONObject2.optString("translationState")
                  : "\n中文：" + strOptString)
              + (jSONObject2.optString("replyState").isEmpty()
                  ? ""
                  : "\n" + jSONObject2.optString("replyState"));
      addButton(this.commentList, str3, new CommentAction(this, jSONObject2, 1));
    }
    this.commentScroll.post(
        new ScrollRunnable(
            iScrollY, 0, this, this.commentScroll));
  }

  /**
   * Linear search of the current session list by "id"; returns the first match or null, skipping
   * non-object entries.
   */
  public final JSONObject findCommentById(String str) {
    JSONArray commentList = this.session.commentList();
    for (int i = 0; i < commentList.length(); i++) {
      JSONObject jSONObjectOptJSONObject = commentList.optJSONObject(i);
      if (jSONObjectOptJSONObject != null
          && str.equals(jSONObjectOptJSONObject.optString("id"))) {
        return jSONObjectOptJSONObject;
      }
    }
    return null;
  }

  /**
   * Builds the reply sub-page with keepForm true, so back asks before discarding. The "选为本次口播问题"
   * button appears only for comments in the waiting category. The one-element jSONObjectArr is
   * shared by the script-lookup task, the preview listener and the reset action, so a chosen
   * script set in one callback is visible to the others.
   */
  public final void showReplyPage(
      String str, JSONArray jSONArray, JSONObject jSONObject) {
    String strOptString = jSONObject.optString("id");
    LinearLayout subPage = openSubPage("回复观众", new ActionRunnable(this, 0), true);
    addTextView(subPage, jSONObject.optString("viewer", "观众"), 20);
    addTextView(subPage, jSONObject.optString("text"), 20);
    TextView textViewAddTextView =
        addTextView(subPage, jSONObject.optString("translation", "尚未翻译为中文"), 20);
    if ("waiting".equals(CommentClassifier.category(jSONObject))) {
      addTextView(
          subPage,
          "选择口播问题后，检测到你的下一句完整原话，会把当前列表中相同问题的待回复项标为已口播。这只是进度标记，不判断是否答对。",
          16);
      addButton(subPage, "选为本次口播问题", new DispatchTask(1, this, strOptString));
    }
    Button buttonAddButton = addButton(subPage, "翻译这条评论", new NoOpAction());
    buttonAddButton.setOnClickListener(
        new TranslateCommentListener(
            this, buttonAddButton, strOptString, textViewAddTextView));
    // Reply input is multi-line and capped at 300 characters by a length filter.
    EditText editTextAddEditText =
        addEditText(subPage, "输入中文回复", "", 300, true, false);
    String[] strArr = TranslationChatClient.languageCodes;
    // Language spinner values come from languageCodes, preselected with the saved targetLanguage
    // or "en".
    String strOptString2 = this.session.textSettings().optString("targetLanguage", "en");
    Spinner spinnerLanguage = addSpinner(subPage, "回复语言", strArr, LANGUAGE_LABELS, strOptString2);
    Spinner spinnerAddSpinner = addSpinner(subPage, "市场与表达提示", MARKETS, MARKET_LABELS, "neutral");
    JSONObject[] jSONObjectArr = new JSONObject[1];
    LinearLayout linearLayoutCreateColumn = createColumn();
    addButton(
        subPage,
        "查看当前商品已审批话术",
        new LinearLayoutTask(
            this,
            linearLayoutCreateColumn,
            jSONObject,
            str,
            jSONArray,
            editTextAddEditText,
            spinnerAddSpinner,
            jSONObjectArr));
    // The result column is added after its button, so looked-up scripts appear directly below it.
    subPage.addView(linearLayoutCreateColumn);
    addTextView(
        subPage, "查看话术仅在本机匹配审批原文，不调用模型。采用后仍需翻译预览和明确确认发送。", 16);
    addTextView(
        subPage, "原文与译文最多各 150 字。先生成预览，核对后再明确发送。", 16);
    Button buttonAddButton2 = addButton(subPage, "翻译并预览回复", new NoOpAction());
    buttonAddButton2.setOnClickListener(
        new TranslatePreviewListener(
            this,
            editTextAddEditText,
            jSONObjectArr,
            buttonAddButton2,
            spinnerLanguage,
            spinnerAddSpinner,
            strOptString));
    addButton(
        subPage,
        "清空后重新人工填写",
        new DeferredAction(editTextAddEditText, jSONObjectArr, linearLayoutCreateColumn, 0));
  }

  /**
   * Account check runs first, so a switched or empty account stops before any merge. The input is
   * overlaid on the stored record instead of replacing it; on success runnable runs after the
   * toast, on any failure it is not run.
   */
  public final void saveTextSettings(JSONObject jSONObject, Runnable runnable) throws JSONException {
    checkAccountChanged();
    // A caller that omits contextMemoryEnabled keeps the current value instead of the false
    // default applied further down.
    if (!jSONObject.has("contextMemoryEnabled")) {
      jSONObject.put(
          "contextMemoryEnabled",
          this.session.textSettings().optBoolean("contextMemoryEnabled"));
    }
    if (this.session.canChangeAccount() && this.session.account != null
        && this.session.store != null) {
      try {
        JSONObject settingsModified =
            this.session.store.loadKnowledge(
                this.session.account.getString("account_id"), "textsettings");
        for (String str : new String[] {
          "region", "workspace", "channel", "targetLanguage",
          "contextMemoryEndpoint"
        }) {
          // Plain fields are trimmed and capped at 512 characters; e.g. region "  singapore " is
          // stored as "singapore".
          if (jSONObject.has(str)) {
            String string2 = jSONObject.getString(str).trim();
            if (string2.length() > 512) {
              throw new IllegalArgumentException("设置过长");
            }
            settingsModified.put(str, string2);
          }
        }
        // Credentials are written only when non-empty, so a blank field keeps the saved value;
        // cookie allows 16384 characters, the others 4096, and any CR or LF is rejected.
        for (String str2 : new String[] {"qwenKey", "tikKey", "cookie", "contextMemoryApiKey"}) {
          String strOptString = jSONObject.optString(str2, "");
          if (!strOptString.isEmpty()) {
            int i = "cookie".equals(str2) ? 16384 : 4096;
            if (strOptString.length() > i
                || strOptString.contains("\r") || strOptString.contains("\n")) {
              throw new IllegalArgumentException("凭据格式无效");
            }
            settingsModified.put(str2, strOptString);
          }
        }
        // Return values are unused; any exception from these region, workspace or language checks
        // lands in the catch below and nothing is saved.
        TranslationChatClient.buildEndpointUrl(
            settingsModified.optString("region", "beijing"),
            settingsModified.optString("workspace"));
        TranslationChatClient.languageName(
            settingsModified.optString("targetLanguage", "en"), false);
        settingsModified.put(
            "contextMemoryEnabled",
            jSONObject.optBoolean("contextMemoryEnabled", false));
        // When memory is enabled, a MemoryOrganizer is built from the merged endpoint and key and
        // closed at once; an exception from it aborts the save.
        if (settingsModified.optBoolean("contextMemoryEnabled")) {
          new MemoryOrganizer(
                  settingsModified.optString("contextMemoryEndpoint"),
                  settingsModified.optString("contextMemoryApiKey"),
                  ContinuationHelpers.hashAccountKey(this.session.accountKey()))
          .close();
        }
        // Only after every check passes is the merged record saved, followed by clearState and a
        // status update.
        this.session.store.saveKnowledge(
            this.session.account.getString("account_id"), "textsettings", settingsModified);
        this.session.clearState();
        this.session.status.message = "文本服务设置已加密保存";
        this.session.publishStatus();
      } catch (Exception exception) {
        this.session.status.message =
            "保存失败：" + SessionService.errorMessage(exception);
        this.session.publishStatus();
        showToast("未保存。请先停止同传与公屏，并检查填写内容。");
        return;
      }
      showToast("已加密保存");
      runnable.run();
      return;
    }
    showToast("未保存。请先停止同传与公屏，并检查填写内容。");
  }

  /**
   * Requires developer config. Opens a sub-page with keepForm true, binds memoryStatusView so
   * later refreshes update it, and shows the close button only while memory is active.
   */
  public final void buildContextMemorySection() {
    if (!this.session.hasDeveloperConfig()) {
      showToast("此设置需要先开启开发者选项。");
      return;
    }
    JSONObject jSONObjectTextSettings = this.session.textSettings();
    LinearLayout linearLayoutOpenSubPage =
        openSubPage("本场记忆", new ActionRunnable(this, 0), true);
    this.memoryStatusView = addTextView(linearLayoutOpenSubPage, "", 18);
    refreshMemoryStatus();
    if (this.session.memoryStatus().optBoolean("active")) {
      addButton(
          linearLayoutOpenSubPage,
          "立即关闭并清空本场记忆",
          new ActionRunnable(this, 1));
    }
    addTextView(
        linearLayoutOpenSubPage,
        "可选功能：把最终原话与已审批商品的非敏感资料发给独立文本模型，整理本场事实。不会自动纠错或回复，关闭或结束同传后清空。",
        18);
    Spinner spinnerAddSpinner =
        addSpinner(
            linearLayoutOpenSubPage,
            "独立文本服务地域",
            MEMORY_ENDPOINTS,
            new String[] {"北京", "新加坡", "美国"},
            jSONObjectTextSettings.optString("contextMemoryEndpoint", MEMORY_ENDPOINTS[0]));
    // Key field limit 4096 matches the credential cap in saveTextSettings; it starts empty and its
    // hint reports whether a key is saved.
    EditText editTextAddSecretField =
        addSecretField(
            linearLayoutOpenSubPage,
            "本场记忆专用 API Key",
            jSONObjectTextSettings.optBoolean("contextMemoryApiKeySaved"),
            4096);
    addTextView(linearLayoutOpenSubPage, "模型：qwen3-30b-a3b-instruct-2507", 16);
    CheckBox checkBoxAddCheckBox =
        addCheckBox(
            linearLayoutOpenSubPage,
            "启用本场记忆",
            jSONObjectTextSettings.optBoolean("contextMemoryEnabled"));
    // The consent box always starts unchecked; both boxes, the endpoint spinner and the key field
    // go to DispatchTask3 for saving.
    CheckBox checkBoxAddCheckBox2 =
        addCheckBox(
            linearLayoutOpenSubPage, "我了解上述用途，并同意启用后产生文本模型用量", false);
    addButton(
        linearLayoutOpenSubPage,
        "保存本场记忆设置",
        new DispatchTask3(
            this,
            checkBoxAddCheckBox,
            checkBoxAddCheckBox2,
            spinnerAddSpinner,
            editTextAddSecretField,
            0));
    addTextView(
        linearLayoutOpenSubPage, "保存设置不会调用模型；下次开始同传后按配置生效。", 16);
  }

  /**
   * Returns false on the main page so the caller handles back itself; with unsaved input it shows
   * a confirm dialog whose "继续编辑" button does nothing, and it returns true either way.
   */
  public final boolean handleBack() {
    Runnable onLeave = this.onLeave;
    if (onLeave == null) {
      return false;
    }
    if (this.hasUnsavedChanges) {
      new AlertDialog.Builder(this.activity)
          .setTitle("离开设置")
          .setMessage("未保存的输入将丢弃。")
          .setNegativeButton("继续编辑", null)
          .setPositiveButton("离开", new DialogClickAdapter(0, this))
          .show();
      return true;
    }
    onLeave.run();
    return true;
  }

  /**
   * Resets the page, then builds a fill-viewport scroll holding a padded column with a "返回" button
   * and the title; callers add their content to the returned column.
   */
  public final LinearLayout openSubPage(String title, Runnable action, boolean keepForm) {
    resetPage(action, keepForm);
    ScrollView scrollView = new ScrollView(this.activity);
    scrollView.setFillViewport(true);
    LinearLayout linearLayoutCreateColumn = createColumn();
    linearLayoutCreateColumn.setPadding(dp(20), dp(16), dp(20), dp(24));
    scrollView.addView(linearLayoutCreateColumn);
    this.root.addView(scrollView);
    addButton(linearLayoutCreateColumn, "返回", new ActionRunnable(this, 6));
    addTextView(linearLayoutCreateColumn, title, 26);
    return linearLayoutCreateColumn;
  }

  /**
   * A missing eventChecker or an exception from summarize both yield an empty list and the "no
   * repeated questions" text; otherwise each group becomes a button with its question and count.
   */
  public final void buildFrequentIssues() {
    LinearLayout linearLayoutOpenSubPage =
        openSubPage("高频问题", new ActionRunnable(this, 0), false);
    addTextView(
        linearLayoutOpenSubPage,
        "最近 10 分钟内，同类问题达到 3 条后显示。点选查看样本，再选择一条实际评论回复。",
        18);
    addButton(linearLayoutOpenSubPage, "刷新高频问题", new ActionRunnable(this, 5));
    List listA;
    try {
      if (this.session.eventChecker == null) {
        listA = Collections.emptyList();
      } else {
        listA = this.session.eventChecker.summarize();
      }
    } catch (Exception exception) {
      listA = Collections.emptyList();
    }
    if (listA.isEmpty()) {
      addTextView(linearLayoutOpenSubPage, "暂未发现重复出现的问题。", 20);
      return;
    }
    Iterator it = listA.iterator();
    while (it.hasNext()) {
      RepeatedQuestion repeatedQuestion = (RepeatedQuestion) it.next();
      addButton(
          linearLayoutOpenSubPage,
          repeatedQuestion.question + " · " + repeatedQuestion.count + " 次",
          new DispatchTask(2, this, repeatedQuestion));
    }
  }

  /**
   * A null message is replaced with a generic one; duration 1 is Toast.LENGTH_LONG.
   */
  public final void showToast(String str) {
    if (str == null) {
      str = "操作未完成";
    }
    Toast.makeText(this.activity, str, 1).show();
  }

  /**
   * Depth-first walk that clears every EditText under view, including view itself.
   */
  public static void clearEditTexts(View view) {
    if (view instanceof EditText) {
      ((EditText) view).setText("");
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        clearEditTexts(viewGroup.getChildAt(i));
      }
    }
  }

  /** Makes every request started from the current page stale, so its reply is dropped. */
  public final void cancelPending() {
    this.version++;
  }

  /**
   * True only when all three hold: captured version is current, captured account equals the
   * panel's, and the panel's equals the session's. E.g. work captured at version 5 fails after
   * opening another page moves version to 6.
   */
  public final boolean isCurrentVersion(long versionValue, String accountKey) {
    return versionValue == this.version
        && accountKey.equals(this.accountKey)
        && this.accountKey.equals(this.session.accountKey());
  }

  /**
   * Passes only for a non-empty account still equal to the session's; otherwise hands an
   * account-changed message to ErrorLogger.failIllegalArgument.
   */
  public final void checkAccountChanged() {
    if (!this.accountKey.isEmpty()
        && this.accountKey.equals(this.session.accountKey())) {
      return;
    }
    ErrorLogger.failIllegalArgument("会员账号已变化，请重新打开公屏");
  }

  /**
   * IllegalArgumentException messages, such as the validation texts in saveTextSettings, are shown
   * as-is; other exceptions get a generic toast, and a null message falls back in showToast.
   */
  public final void runSafely(JsonAction configTarget) {
    try {
      configTarget.run();
    } catch (Exception exception) {
      showToast(
          exception instanceof IllegalArgumentException
              ? exception.getMessage()
              : "操作未完成，请检查内容");
    }
  }

  /**
   * Popup and dialog are dismissed before the views are removed; bumping version makes all pending
   * work stale, and the nulled references keep refresh code off detached views.
   */
  public final void resetPage(Runnable action, boolean keepForm) {
    if (this.popupMenu != null) {
      this.popupMenu.dismiss();
      this.popupMenu = null;
    }
    if (this.dialog != null) {
      this.dialog.dismiss();
      this.dialog = null;
    }
    this.version++;
    this.onLeave = action;
    this.hasUnsavedChanges = keepForm;
    this.publicStatusView = null;
    this.memoryStatusView = null;
    this.commentList = null;
    this.commentScroll = null;
    this.cancelQuestionButton = null;
    this.root.removeAllViews();
  }

  public final TextView addTextView(LinearLayout linearLayout, String str, int i) {
    TextView textView = new TextView(this.activity);
    textView.setText(str);
    textView.setTextColor(-15195078);
    textView.setTextSize(i);
    textView.setLineSpacing(dp(3), 1.1f);
    textView.setPadding(0, dp(8), 0, dp(8));
    linearLayout.addView(textView);
    return textView;
  }

  /**
   * In a horizontal parent each button gets width 0 and weight 1 so they share the row; in a
   * vertical one it spans the width. Callers may replace the installed listener.
   */
  public final Button addButton(LinearLayout linearLayout, String str, Runnable runnable) {
    Button button = new Button(this.activity);
    button.setText(str);
    button.setTextSize(18.0f);
    button.setAllCaps(false);
    button.setTextColor(-15249498);
    button.setMinHeight(dp(48));
    button.setOnClickListener(new RunnableClickListener(runnable, 0));
    LinearLayout.LayoutParams layoutParams =
        linearLayout.getOrientation() == 0
            ? new LinearLayout.LayoutParams(0, -2, 1.0f)
            : new LinearLayout.LayoutParams(-1, -2);
    layoutParams.topMargin = dp(6);
    linearLayout.addView(button, layoutParams);
    return button;
  }

  /**
   * Label above, then the field. Input type is the text class with the password variation when
   * secret, else the multi-line flag when multiline; secret takes precedence. State saving is off
   * and the length filter caps input at i.
   */
  public final EditText addEditText(
      LinearLayout linearLayout,
      String str,
      String str2,
      int i,
      boolean isMultiline,
      boolean isSecret) {
    addTextView(linearLayout, str, 16);
    EditText editText = new EditText(this.activity);
    editText.setTextSize(18.0f);
    editText.setTextColor(-15195078);
    editText.setInputType(
        (isSecret ? 128 : isMultiline ? 131072 : 0) | 1);
    editText.setSingleLine(!isMultiline);
    if (isMultiline) {
      editText.setMinLines(2);
      editText.setMaxLines(5);
    }
    editText.setMinHeight(dp(48));
    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(i)});
    editText.setSaveEnabled(false);
    editText.setText(str2);
    linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
    return editText;
  }

  public final CheckBox addCheckBox(
      LinearLayout linearLayout, String str, boolean isChecked) {
    CheckBox checkBox = new CheckBox(this.activity);
    checkBox.setText(str);
    checkBox.setTextSize(18.0f);
    checkBox.setTextColor(-15195078);
    checkBox.setMinHeight(dp(48));
    checkBox.setChecked(isChecked);
    linearLayout.addView(checkBox);
    return checkBox;
  }

  /**
   * strArr holds values and strArr2 labels at the same index; the position whose value equals str2
   * is selected, the last one on duplicates, and position 0 stays when none match.
   */
  public final Spinner addSpinner(
      LinearLayout linearLayout,
      String str,
      String[] strArr,
      String[] strArr2,
      String str2) {
    addTextView(linearLayout, str, 16);
    Spinner spinner = new Spinner(this.activity);
    ArrayAdapter arrayAdapter =
        new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, strArr2);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(arrayAdapter);
    for (int i = 0; i < strArr.length; i++) {
      if (strArr[i].equals(str2)) {
        spinner.setSelection(i);
      }
    }
    spinner.setMinimumHeight(dp(48));
    linearLayout.addView(spinner);
    return spinner;
  }

  public final LinearLayout createColumn() {
    LinearLayout linearLayout = new LinearLayout(this.activity);
    linearLayout.setOrientation(1);
    return linearLayout;
  }

  /**
   * Rounds i times screen density; e.g. density 2.75 gives dp(16) = 44 pixels.
   */
  public final int dp(int i) {
    return Math.round(
        i * this.activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Secret fields always start empty; a blank entry keeps the stored credential because
   * saveTextSettings skips empty ones.
   */
  public final EditText addSecretField(
      LinearLayout linearLayout, String str, boolean isSaved, int maxLength) {
    EditText editTextAddEditText = addEditText(linearLayout, str, "", maxLength, false, true);
    editTextAddEditText.setHint(isSaved ? "已保存；留空保留" : "尚未保存");
    return editTextAddEditText;
  }

  /**
   * Requires developer config; keepForm false, so back leaves without asking. The quota-check
   * button's placeholder listener is replaced by ClickHandler.
   */
  public final void buildConnectionSettings() {
    if (!this.session.hasDeveloperConfig()) {
      showToast("此设置需要先开启开发者选项。");
      return;
    }
    LinearLayout linearLayoutOpenSubPage =
        openSubPage("公屏连接设置", new ActionRunnable(this, 0), false);
    addTextView(linearLayoutOpenSubPage, "先分别保存翻译服务与 Tik.Tools 连接，再返回公屏连接房间。", 18);
    addButton(linearLayoutOpenSubPage, "翻译服务", new ActionRunnable(this, 2));
    addButton(linearLayoutOpenSubPage, "Tik.Tools 连接", new ActionRunnable(this, 3));
    addTextView(
        linearLayoutOpenSubPage, "授权与额度检查会请求 Tik.Tools；不会发送评论。套餐满足要求也不代表真实发言已验证。", 16);
    View viewAddButton = addButton(linearLayoutOpenSubPage, "检查授权与额度", new NoOpAction());
    viewAddButton.setOnClickListener(
        new ClickHandler(
            0,
            this,
            viewAddButton));
  }

  /**
   * Callers must have set memoryStatusView. Example: active, lastOutcome "failed", factCount 3,
   * inFlight true gives "上次整理未完成，同传继续 · 已整理 3 条 · 处理中".
   */
  public final void refreshMemoryStatus() {
    JSONObject jSONObjectMemoryStatus = this.session.memoryStatus();
    this.memoryStatusView.setText(
        jSONObjectMemoryStatus.optBoolean("active")
            ? ("failed".equals(jSONObjectMemoryStatus.optString("lastOutcome"))
                        ? "上次整理未完成，同传继续"
                        : "本场记忆已启用")
                    + " · 已整理 "
                    + jSONObjectMemoryStatus.optInt("factCount")
                    + " 条"
                    + (jSONObjectMemoryStatus.optBoolean("inFlight") ? " · 处理中" : "")
            : "本场记忆未运行");
  }

  /**
   * Skips null or empty text. With enabled set, the level comes from name ("high", "medium",
   * otherwise a generic hint); without it, a no-rule-matched notice. Each keyword hit then adds a
   * line with its label, message and matches.
   */
  public final void addRiskSection(LinearLayout linearLayout, String str, String str2) {
    if (str2 == null || str2.isEmpty()) {
      return;
    }
    TextEntry textEntryScanRiskTerms = SalesTermGuard.scanRiskTerms(str2);
    StringBuilder sb = new StringBuilder();
    sb.append(str).append("业务风险：");
    sb.append(
        textEntryScanRiskTerms.enabled
            ? (("high".equals(textEntryScanRiskTerms.name)
                    ? "高风险，需人工复核"
                    : "medium".equals(textEntryScanRiskTerms.name)
                        ? "中风险，需核对"
                        : "风险提示"))
            : "未命中已有规则，仍需人工核对");
    addTextView(linearLayout, sb.toString(), 18);
    Iterator it = ((ArrayList) textEntryScanRiskTerms.value).iterator();
    while (it.hasNext()) {
      KeywordHit keywordHit = (KeywordHit) it.next();
      addTextView(
          linearLayout,
          keywordHit.label + "：" + keywordHit.message + "\n命中：" + String.join("、", keywordHit.matches),
          16);
    }
  }

  /**
   * False after an account switch; otherwise true only when the current approved product has the
   * same id and the same version, e.g. a script captured at version 2 fails once the product is at
   * version 3.
   */
  public final boolean isSameApprovedItem(JSONObject jSONObject) {
    if (!this.accountKey.equals(this.session.accountKey())) {
      return false;
    }
    JSONObject jSONObjectFindApprovedProduct = findApprovedProduct();
    return jSONObjectFindApprovedProduct != null
        && jSONObjectFindApprovedProduct.optString("id").equals(jSONObject.optString("id"))
        && jSONObjectFindApprovedProduct.optInt("version") == jSONObject.optInt("version");
  }

  /**
   * Returns the first product whose id equals currentProductId and whose status is "approved", or
   * null; equals is called on currentProductId, so it must be non-null.
   */
  public final JSONObject findApprovedProduct() {
    String strProductId = this.session.currentProductId;
    JSONArray jSONArrayFetchProducts = this.session.products();
    for (int i = 0; i < jSONArrayFetchProducts.length(); i++) {
      JSONObject jSONObjectOptJSONObject = jSONArrayFetchProducts.optJSONObject(i);
      if (jSONObjectOptJSONObject != null
          && strProductId.equals(jSONObjectOptJSONObject.optString("id"))
          && "approved"
              .equals(jSONObjectOptJSONObject.optString("status"))) {
        return jSONObjectOptJSONObject;
      }
    }
    return null;
  }
}
