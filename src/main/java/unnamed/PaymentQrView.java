/*
 * Builds a panel that shows a payment QR code for a copied payment payload. A packaged script
 * draws the code inside a locked-down WebView, and the panel adds save and copy buttons, plus an
 * open button for Alipay https content. After the constructor fills the container, scheduleRefresh
 * keeps posting refreshTask on a main-thread handler until the earliest expiry passes. At that
 * point the panel is cleared to an expiry message. Expiry, close and releaseWebView share the
 * payload, statusView and webView fields: once these are null, currentQrContent throws and
 * setStatus does nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentQrView {

    public final android.content.Context activity;
    public final android.widget.LinearLayout container;
    public final android.os.Handler handler;
    public final TaskRunner2 refreshTask;
    /**
     * Copy of the constructor's payload. It is null after close or expiry.
     */
    public JSONObject payload;
    /**
     * Epoch milliseconds of the earlier of expires_at and qr_expires_at.
     */
    public long expiresAt;
    public boolean closed;
    public android.widget.TextView statusView;
    public android.webkit.WebView webView;
    public boolean qrLoaded;



    public PaymentQrView(com.dorneto.livetranslator.MainActivity activity, JSONObject payload) {
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.refreshTask = new TaskRunner2(5, this);
        this.activity = activity;
        this.container = new android.widget.LinearLayout(activity);
        this.container.setOrientation(1);
        try {
            // Works on a reparsed copy of the caller's object. extractQrContent runs before any
            // view is added, so an unusable payload fails here with an empty container.
            JSONObject mutablePayload = new JSONObject(payload.toString());
            String qrText = MembershipApiClient.extractQrContent(mutablePayload, System.currentTimeMillis());
            this.payload = mutablePayload;
            // Keeps whichever timestamp comes first; for 900000 and 300000 it keeps 300000.
            this.expiresAt = StrictMath.min(MembershipApiClient.parseTimestamp(mutablePayload.opt("expires_at")), MembershipApiClient
                    .parseTimestamp(mutablePayload.opt("qr_expires_at")));
            StringBuilder sb = new StringBuilder("使用");
            // Any provider other than WECHAT is named as Alipay in the instruction text.
            sb.append("WECHAT".equals(mutablePayload.optString("payment_provider")) ? "微信" : "支付宝");
            sb.append("扫码付款，付款前请核对金额和收款方。");
            addMessage(sb.toString());
            loadQrPage(qrText);
            this.container.addView(LiveTranslatorUtils.createButton(activity, "保存付款码到相册", false, new PaymentButtonClickListener(this, 0)));
            if ("ALIPAY".equals(mutablePayload.optString("payment_provider")) && qrText.startsWith("https://")) {
                this.container.addView(LiveTranslatorUtils.createButton(activity, "打开支付宝付款", false, new PaymentButtonClickListener(this, 1)));
            }
            this.container.addView(LiveTranslatorUtils.createButton(activity, "复制付款码内容", false, new PaymentButtonClickListener(this, 2)));
            this.statusView = LiveTranslatorUtils.createTextView(activity, "保存后打开微信或支付宝扫一扫，右上角选择相册。", 14, -9738401);
            this.container.addView(this.statusView);
            scheduleRefresh();
        } catch (Exception e) {
            releaseWebView();
            addMessage("付款码暂不可用或已过期，请刷新订单状态。");
        }
    }

    /**
     * Posts at most once a minute. With 150000 ms left, refreshTask is posted after 60000 ms; with
     * 30000 ms left, it is posted after 30000 ms. Once the deadline has passed, it drops the
     * payload and WebView and replaces every view with an expiry message. It does nothing after
     * close.
     */
    public final void scheduleRefresh() {
        if (!this.closed) {
            long remaining = this.expiresAt - System.currentTimeMillis();
            if (remaining <= 0) {
                this.payload = null;
                this.statusView = null;
                releaseWebView();
                this.container.removeAllViews();
                addMessage("付款码已过期，请刷新订单。");
                return;
            }
            this.handler.postDelayed(this.refreshTask, Math.min(remaining, 60000));
        }
    }

    /**
     * Sets closed so that later scheduleRefresh and setStatus calls do nothing and
     * currentQrContent throws. It then cancels the pending post and frees the WebView.
     */
    public final void close() {
        this.closed = true;
        this.payload = null;
        this.statusView = null;
        this.handler.removeCallbacks(this.refreshTask);
        releaseWebView();
        this.container.removeAllViews();
    }

    /**
     * Extracts again from a fresh copy of the payload, passing the current time on each call.
     * Throws IllegalStateException once the view is closed or expired.
     */
    public final String currentQrContent() throws org.json.JSONException, MembershipException {
        if (!this.closed) {
            JSONObject mutablePayload = this.payload;
            if (mutablePayload != null) {
                return MembershipApiClient.extractQrContent(new JSONObject(mutablePayload.toString()), System.currentTimeMillis());
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(8) is round(22.0) = 22.
     */
    public final int dp(int value) {
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void setStatus(String message) {
        if (!this.closed) {
            android.widget.TextView statusView = this.statusView;
            if (statusView != null) {
                statusView.setText(message);
            }
        }
    }

    public final void addMessage(String message) {
        android.widget.TextView view = new android.widget.TextView(this.activity);
        view.setText(message);
        view.setTextSize(18.0f);
        view.setTextColor(Color.rgb(26, 43, 59));
        view.setPadding(0, dp(8), 0, dp(8));
        this.container.addView(view);
    }

    /**
     * Clears the field before teardown, so a second call finds null and returns. The view is
     * detached first; then a plain WebViewClient replaces QrPageClient and JavaScript is turned
     * off before destroy.
     */
    public final void releaseWebView() {
        this.qrLoaded = false;
        android.webkit.WebView webView = this.webView;
        if (webView != null) {
            this.webView = null;
            this.container.removeView(webView);
            webView.stopLoading();
            webView.setWebViewClient(new android.webkit.WebViewClient());
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.destroy();
        }
    }

    /**
     * 加载支付二维码页面，该页面由本地 Asset 提供。
     *
     * @param qrContent 二维码内容
     * @throws IOException 读取脚本失败时抛出
     */
    public final void loadQrPage(String qrContent) throws IOException {
        Context context = this.activity;
        String htmlSource;
        // Asset 目录下的 payment-qr.js
        try (InputStream inputStream = context.getAssets().open("payment-qr.js")) {
            // Reads the script through readLimited with a 262144-byte cap and decodes it as UTF-8.
            htmlSource = new String(MembershipApiClient.readLimited(inputStream, 262144),
                    StandardCharsets.UTF_8);
        }

        // The script is pasted inside a script element, so any "</script" in it would end that
        // element early. Such a script is rejected through failIllegalArgument instead.
        if (!htmlSource.contains("</script")) {
            // A fresh 32-hex-character nonce for each page. The Content-Security-Policy lets only
            // the inline style and script that carry it run.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            this.webView = new WebView(context);
            this.webView.setBackgroundColor(-1);
            this.webView.setContentDescription("付款二维码");
            this.webView.setImportantForAutofill(8);
            WebSettings s = this.webView.getSettings();
            // 开启 JavaScript 脚本，其余访问能力全部关闭
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setBlockNetworkLoads(true);
            s.setBlockNetworkImage(true);
            s.setDomStorageEnabled(false);
            s.setDatabaseEnabled(false);
            s.setCacheMode(2);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSupportMultipleWindows(false);
            s.setMixedContentMode(1);
            s.setSaveFormData(false);
            s.setGeolocationEnabled(false);

            // 屏蔽长按
            this.webView.setOnLongClickListener(new LongClickBlocker(1));
            this.webView.setLongClickable(false);
            // The QR content is never written into the HTML; it is handed only to QrPageClient.
            this.webView.setWebViewClient(new QrPageClient(this, qrContent));
            // 二维码区域宽度：屏幕宽度减去边距，限制在 200 到 360 dp 之间
            int f = Math.max(
                    200,
                    Math.min(
                            360,
                            (int) (context.getResources().getDisplayMetrics().widthPixels
                                    / context.getResources().getDisplayMetrics().density)
                            - 40
                    )
            );
            WebView view = this.webView;
            LinearLayout.LayoutParams k =
                    new LinearLayout.LayoutParams(-1, dp(f + 12));
            this.container.addView(view, k);
            String html =
                    "<!doctype html><html><head>"
                            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                            + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; script-src 'nonce-"
                            + nonce
                            + "'; style-src 'nonce-"
                            + nonce
                            + "'; connect-src 'none'; img-src 'none'; frame-src 'none'; form-action 'none'; base-uri 'none'\">"
                            + "<style nonce='"
                            + nonce
                            + "'>"
                            + "html,body{margin:0;background:white;color:#152a3d;font:18px sans-serif}"
                            + "main{max-width:360px;margin:auto}canvas{width:100%;height:auto;image-rendering:pixelated}"
                            + "p{padding:12px}</style></head><body><main>"
                            + "<canvas id='qr' hidden aria-label='付款二维码'></canvas>"
                            + "<p id='status'>正在生成付款码…</p>"
                            + "</main><script nonce='"
                            + nonce
                            + "'>"
                            + htmlSource
                            + "</script></body></html>";
            // The base URL on the reserved .invalid domain gives the page an https origin that
            // cannot resolve.
            this.webView.loadDataWithBaseURL("https://payment-qr.invalid/", html, "text/html", "UTF-8", null);
            return;
        }
        RequestHandler2.failIllegalArgument("Invalid packaged QR script");
    }

}
