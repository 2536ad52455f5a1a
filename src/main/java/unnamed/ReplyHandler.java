/*
 * Handles a service reply in one of three ways chosen by kind. Kind 0 runs on the main activity:
 * if it is still started, on the same page and using the same account key, it fills a bottom sheet
 * with available route buttons and TTS voice buttons, or else shows an error. Kind 1 zero-fills a
 * byte buffer, then forwards the result to the service. Kind 2 stores the returned order first and
 * forwards a failure message instead if storing throws.
 */
package unnamed;

import android.content.ContextWrapper;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplyHandler implements ServiceResultCallback {
   // 0: show the route and voice sheet, 1: wipe the buffer and report, 2: save the order receipt and report
   public final int kind;
   public final ContextWrapper context;
   public final Object first;
   public final Object second;

   /**
    * first and second are plain Objects, so onResult's casts depend on the right pair for kind:
    * route and account key for 0, buffer and handler for 1, handler and key for 2.
    */
   public ReplyHandler(ContextWrapper context, Serializable first, Object second, int kind) {
      this.kind = kind;
      this.context = context;
      this.first = first;
      this.second = second;
   }

   public ReplyHandler(SessionService service, String key, PanelResponseHandler handler) {
      this.kind = 2;
      this.context = service;
      this.second = key;
      this.first = handler;
   }

   @Override
   public final void onResult(String message, JSONObject result, boolean success) {
      int kind = this.kind;
      JSONArray voices = null;
      Object first = this.first;
      Object second = this.second;
      ContextWrapper context = this.context;
      SessionService service;
      PanelResponseHandler handler;
      switch (kind) {
      case 0:
         MainActivity activity = (MainActivity) context;
         ScreenRoute route = (ScreenRoute) first;
         String accountKey = (String) second;
         // Each check drops a stale reply: the user left the page, the service is gone, or the
         // account key changed since the request.
         if (activity.started) {
            if (activity.currentPage != route) {
               return;
            }

            service = activity.sessionService;
            if (service == null) {
               return;
            }

            if (!accountKey.equals(service.accountKey())) {
               return;
            }

            if (success && result != null) {
               LinearLayout layout = activity.newVerticalLayout();
               JSONArray routes = result.optJSONArray("routes");
               if (routes != null) {
                  for (int i = 0; i < routes.length(); ++i) {
                     JSONObject item = routes.optJSONObject(i);
                     // Only entries marked available get a button, but i still counts skipped
                     // entries, so labels use the position in the full array.
                     if (item != null && item.optBoolean("available")) {
                        String routeId = item.optString("route_id");
                        activity.addWithTopMargin(layout, LiveTranslatorUtils.createButton(activity, TranslationRouteUtils.buildRouteLabel(item, i), false, new ConnectionClickListener(activity, routeId, 0)), 8);
                     }
                  }
               }

               JSONObject capabilities = result.optJSONObject("capabilities");
               JSONObject qwen;
               if (capabilities == null) {
                  qwen = null;
               } else {
                  // Walks capabilities, qwen, tts, voices, stopping at the first missing level;
                  // voices then stays null and the voice section is skipped.
                  qwen = capabilities.optJSONObject("qwen");
               }

               JSONObject tts;
               if (qwen == null) {
                  tts = null;
               } else {
                  tts = qwen.optJSONObject("tts");
               }

               if (tts != null) {
                  voices = tts.optJSONArray("voices");
               }

               if (voices != null) {
                  activity.addSectionTitle(layout, "可选音色", 18);

                  for (int i = 0; i < voices.length(); ++i) {
                     JSONObject item = voices.optJSONObject(i);
                     if (item != null) {
                        String voice = item.optString("voice");
                        // The button label falls back from "label" to "name" to the voice id
                        // itself.
                        activity.addWithTopMargin(layout, LiveTranslatorUtils.createButton(activity, item.optString("label", item.optString("name", voice)), false, new ConnectionClickListener(activity, voice, 1)), 4);
                     }
                  }
               }

               activity.addWithTopMargin(layout, LiveTranslatorUtils.createTextView(activity, "声音与语言以当前线路支持的范围为准。开始前仍会确认本场花费。", 14, -9738401), 16);
               activity.showBottomSheet(layout, "线路与音色");
            } else {
               activity.showMessage("暂时无法读取声音设置，请稍后重试。");
            }
         }
         break;
      case 1:
         service = (SessionService) context;
         byte[] buffer = (byte[]) first;
         handler = (PanelResponseHandler) second;
         // The buffer is zeroed before notifying, whether or not the call succeeded.
         Arrays.fill(buffer, (byte) 0);
         service.notifyResult(handler, success, message, result);
         break;
      default:
         service = (SessionService) context;
         String key = (String) second;
         handler = (PanelResponseHandler) first;
         if (success) {
            try {
               // A missing "order" object or a null result throws here and is caught below.
               service.recordIntentState(key, result.getJSONObject("order"), false);
            } catch (Exception e) {
               service.notifyResult(handler, false, "订单已创建但本机回执保存失败，请先查看订单", null);
               // Breaking skips the normal notify, so the handler gets only the failure callback.
               break;
            }
         }

         // Reached on failure directly, or on success after the order has been stored.
         service.notifyResult(handler, success, message, result);
      }

   }
}
