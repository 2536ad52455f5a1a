/*
 * Runs chat-room and product-import actions chosen by kind, and supplies a JSON translation for
 * the chat client through readJson.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.SessionService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRoomAction implements Runnable, JsonAction, JsonSource {
   public final int kind;
   public final Object first;
   public final Object second;

   @Override
   public JSONObject readJson(TranslationChatClient client) throws IOException, JSONException {
      String text = (String) this.first;
      SessionStillValid stillValid = (SessionStillValid) this.second;
      HttpClient clientConfig = SessionService.HTTP_CLIENT;
      JSONObject result = new JSONObject();
      if (stillValid.getAsBoolean()) {
         return result.put("text", client.translate(text, "auto", "zh", "incoming", stillValid).text);
      } else {
         RequestHandler2.throwIoError("CHAT_ROOM_CHANGED");
         return null;
      }
   }

   public ChatRoomAction(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public void run() {
      int kind = this.kind;
      Object second = this.second;
      Object first = this.first;
      switch (kind) {
         case 0:
            LiveCommentPanel panel = (LiveCommentPanel)first;
            CategoryRule protocol = (CategoryRule)second;
            // The account check runs before the saved answers are read, so the page is built from
            // the current account's auto-reply data.
            panel.checkAccountChanged();
            JSONObject answers = panel.session.autoReplies().optJSONObject("answers");
            if (answers == null) {
               answers = new JSONObject();
            }

            LinearLayout page = panel.openSubPage("固定话术 · ".concat(protocol.label), new ActionRunnable(panel, 10), true);
            // The field is pre-filled with the answer stored under the rule's id; an id with no
            // answer yields an empty string.
            EditText input = panel.addEditText(page, "中文话术（最多150字）", answers.optString(protocol.id), 300, true, false);
            panel.addTextView(page, "保存后仍需本场核对启用。价格、库存、配送和敏感问题会使用系统保守话术。", 17);
            panel.addButton(page, "保存话术", new UiTask(panel, answers, protocol, input, 2));
            break;
         default:
            ProductKnowledgeUi ui = (ProductKnowledgeUi)first;
            Recommendation p = (Recommendation)second;
            // Records the import revision used for this preview; Math.toIntExact throws
            // ArithmeticException if it exceeds the int range.
            ui.lastTimestamp = ui.importRevision;
            JSONObject draft = ui.session.previewProductImport((JSONObject)p.source, (JSONArray)p.rows, (JSONObject)p.settings, Math.toIntExact(ui.lastTimestamp));

            // An empty or missing draftToken means no draft was created, so nothing is stored and
            // failIllegalArgument is reached.
            if (!draft.optString("draftToken").isEmpty()) {
               ui.pendingMaterial = draft;
               ui.lastError = "已读取旧版 Excel 工作表与缓存单元格值，未使用图片识别。请填写商品编号，核对表格、价格、库存和原文后再入库。Excel 公式仅保留文件内缓存值，日期和数值格式需对照原文件；旧格式内嵌图片需另存后单独导入。";
               ui.reloadTerms();
            } else {
               RequestHandler2.failIllegalArgument("未能创建导入草稿，请返回后重试");
            }
            break;
      }
   }
}
