package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Client of the offline payment QR page: keeps every navigation inside the page and, once the
 * page has loaded, asks its packaged script (payment-qr.js) to draw the QR text; the script's
 * answer "true" marks the code as shown (PaymentQrSaver mode 1).
 */
public final class QrPageClient extends WebViewClient {
    public final PaymentQrView view;
    public final String qrContent;

    public QrPageClient(PaymentQrView view, String qrContent) {
        this.view = view;
        this.qrContent = qrContent;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return true;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        if (view.closed || view.webView != webView) {
            return;
        }
        webView.evaluateJavascript("renderQr(" + JSONObject.quote(qrContent) + ")", new PaymentQrSaver(this, webView, 1));
    }
}
