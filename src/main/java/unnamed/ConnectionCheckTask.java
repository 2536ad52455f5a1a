/*
 * Delivers the outcome of a connection check once it finishes. If the session is still current, it
 * reads the connection named by the payload from the saved config again and compares its content
 * key with the key the check was made for. Only an unchanged connection has its result cached in
 * pendingResults and passed to the callback; otherwise a failure message goes out.
 */
package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ConnectionCheckTask implements Runnable {
   public final SessionService service;
   public final long generation;
   public final String sessionKey;
   public final String payload;
   public final String cacheKey;
   public final ResponseHandler callback;
   public final boolean verified;
   public final String message;

   public ConnectionCheckTask(SessionService service, long generation, String sessionKey, String payload, String cacheKey, ResponseHandler callback, boolean verified, String message) {
      this.service = service;
      this.generation = generation;
      this.sessionKey = sessionKey;
      this.payload = payload;
      this.cacheKey = cacheKey;
      this.callback = callback;
      this.verified = verified;
      this.message = message;
   }

   @Override
   public void run() {
      String payload = this.payload;
      SessionService service = this.service;
      ConcurrentHashMap replies = service.pendingResults;
      // A task from an older session does nothing at all, and the callback is not called.
      if (service.isCurrentSession(this.generation, this.sessionKey)) {
         JSONObject connection;
         try {
            connection = java.util.Objects.requireNonNull(ResultHelper.findConnection(payload, service.loadConnectionConfig()));
         } catch (Exception e) {
            // If parsing fails, the check is reported as failed.
            service.notifyResult(this.callback, false, "连接配置无法读取或连接已不存在，请重新检查", null);
            return;
         }

         String currentKey = service.contentKey(connection);
         // A different content key means the connection was edited while the check ran, so the
         // result would describe old settings.
         if (!this.cacheKey.equals(currentKey)) {
            service.notifyResult(this.callback, false, "连接已修改，原检查结果已失效，请重新检查", null);
         } else {
            // Once 64 entries are held, the whole map is emptied instead of evicting one, which
            // keeps the cache from growing without limit.
            if (replies.size() >= 64) {
               replies.clear();
            }

            // The check result stays valid for one minute
            replies.put(this.cacheKey, new TimedEntry(SystemClock.elapsedRealtime() + 60000L, this.message, this.verified));
            // The callback gets the verified flag as its success value, together with the message
            // that was just cached. The cached entry expires 60000 ms after now, for example at
            // 65000 when the clock reads 5000.
            service.notifyResult(this.callback, this.verified, this.message, null);
         }
      }
   }
}
