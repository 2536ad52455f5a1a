package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Serves every request of the offline legacy-import page through the loader's asset table.
 */
public final class LegacyImportWebViewClient extends WebViewClient {
    public final LegacyImportWebLoader loader;

    public LegacyImportWebViewClient(LegacyImportWebLoader loader) {
        this.loader = loader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return LegacyImportWebLoader.interceptRequest(loader, request.getUrl().toString());
    }
}
