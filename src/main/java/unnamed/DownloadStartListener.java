/*
 * Receives Android WebView download-start callbacks; each call only reads the shared
 * LegacyImportWebLoader.ASSET_PATHS map into a local.
 */
package unnamed;

import android.webkit.DownloadListener;

import java.util.HashMap;

public final class DownloadStartListener implements DownloadListener {
   @Override
   public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      HashMap pendingDownloads = LegacyImportWebLoader.ASSET_PATHS;
   }
}
