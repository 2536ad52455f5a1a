/*
 * Runs one of two panel actions, chosen by mode. Mode 0 starts public-chat translation, but only
 * for accounts with developer config. If the session has an account and a store, is not destroyed,
 * and has no chat already started, it loads the account's "textsettings", starts the chat and
 * builds a TranslationChatClient; errors reset state and show a failure status. Any other mode
 * opens the auto-reply page, with its notes, a pause button, a confirm button and one button for
 * each question category.
 */
package unnamed;

import android.widget.LinearLayout;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class PublicChatAction implements JsonAction {
   public final int mode;
   public final LiveCommentPanel owner;

   public PublicChatAction(LiveCommentPanel owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public void run() {
      LiveCommentPanel panel = this.owner;
      switch (this.mode) {
         case 0:
            // Both branches call checkAccountChanged before reading session data.
            panel.checkAccountChanged();
            if (!panel.session.hasDeveloperConfig()) {
               panel.showToast("公屏翻译暂未向普通账号开放，请先使用语音翻译。");
            } else {
               SessionService service = panel.session;
               connect: {
                  // Connecting needs an account, its store and a service that is not released.
                  // Otherwise the block is skipped.
                  if (service.account != null && service.store != null && !service.destroyed) {
                     if (service.chatClient != null) {
                        ReconnectingSession chat = service.chatClient;
                        boolean active;
                        // started is read under the chat object's own lock.
                        synchronized (chat) {
                           active = chat.started;
                        }
                        // A public chat that is already running is left alone
                        if (active) {
                           break connect;
                        }
                     }
                     try {
                        // Settings are keyed by the account's account_id. getString throws if that
                        // field is missing, and the catch below turns that into a failure status.
                        JSONObject settings = service.store.loadKnowledge(service.account.getString("account_id"), "textsettings");
                        service.startPublicChat(settings.optString("channel"), settings.optString("tikKey"), settings.optString("cookie"));
                        // chatClient can still be null after startPublicChat; in that case no
                        // assistant is built.
                        if (service.chatClient != null) {
                           // Leading at-signs are stripped, so "@@shop" becomes "shop".
                           String channelName = settings.optString("channel").replaceFirst("^@+", "");
                           // The room the replies go to is the connected chat's, owned by this channel.
                           ReconnectingSession room = service.chatClient;
                           // The last lambda builds a new TextEntry each time it is called,
                           // holding the room id and whether the connection state is 3 at that
                           // moment.
                           service.textAssistant = new TranslationChatClient(settings.optString("region", "beijing"), settings.optString("workspace"),
                                 settings.optString("qwenKey"), settings.optString("tikKey"),
                                 settings.optString("cookie"), channelName,
                                 () -> new TextEntry(channelName, room.getRoomId(), room.getConnectionState() == 3), new Reviewer(0));
                        }
                     } catch (Exception e) {
                        // State is cleared first, and then the failure text is set and published
                        // so the panel shows why the connection failed.
                        service.clearState();
                        service.chatStatusText = "公屏连接失败：" + SessionService.errorMessage(e);
                        service.publishStatus();
                     }
                  }
               }
               // The public view is refreshed whether the chat started, was already running, was
               // skipped or failed.
               panel.refreshPublicView();
            }
            break;
         default:
            panel.checkAccountChanged();
            JSONObject replies = panel.session.autoReplies();
            JSONObject answers = replies.optJSONObject("answers");
            LinearLayout layout = panel.openSubPage("本场自动回复", new ActionRunnable(panel, 0), false);
            panel.addTextView(layout, "只发送你在本场确认的固定话术。遇到价格、库存、配送和敏感问题，统一提示观众以直播间页面和主播说明为准。", 18);
            panel.addTextView(layout, "语言判断不确定或问题有歧义时不自动回答；固定答案会调用翻译并发送到当前直播间。自动模式不逐条人工预览，也不保证译文正确。", 17);
            panel.addButton(layout, "立即暂停自动回复", new ActionRunnable(panel, 8));
            panel.addButton(layout, "核对话术并启用本场", new CommentClickListener(panel, replies, 0));
            panel.addTextView(layout, "固定话术（留空的普通类别不自动回复）", 20);
            CategoryRule[] categories = QuestionClassifier.categories;

            // The loop reads a fixed 13 categories, so the categories array must hold at least 13
            // entries.
            for (int index = 0; index < 13; index++) {
               CategoryRule category = categories[index];
               String answer;
               // Without a saved answers object, every category shows as not filled in; optString
               // also gives "" for an id that is missing.
               if (answers == null) {
                  answer = "";
               } else {
                  answer = answers.optString(category.id);
               }

               // Each button is wired to a DispatchTask with mode 3 and its category.
               panel.addButton(layout, category.label + "\n" + (answer.isEmpty() ? "未填写" : answer), new DispatchTask(3, panel, category));
            }
      }
   }
}
