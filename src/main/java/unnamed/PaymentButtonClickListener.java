/*
 * Handles the payment QR buttons chosen by actionId. 0 reads the rendered QR canvas from the
 * WebView as a PNG data URL and passes it to PaymentQrSaver. 1 opens the QR text as a link through
 * a VIEW intent, but only for provider ALIPAY with an https URL. Any other value copies the QR
 * text to the clipboard. Every path calls currentQrContent first, so when it throws, that case's
 * catch shows a status message.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public final class PaymentButtonClickListener implements View.OnClickListener {
    public final int actionId;
    public final PaymentQrView payment;

    public PaymentButtonClickListener(PaymentQrView paymentQrView, int i) {
        this.actionId = i;
        this.payment = paymentQrView;
    }

    @Override
    public void onClick(View view) {
        int i = this.actionId;
        PaymentQrView paymentQrView = this.payment;
        switch (i) {
            case 0:
                try {
                    // The result is discarded; the call only makes an unavailable QR fail into the
                    // catch before the WebView is touched.
                    paymentQrView.currentQrContent();
                    WebView webView = paymentQrView.webView;
                    // Saving needs both a WebView and qrLoaded; otherwise the user is asked to
                    // retry later.
                    if (webView != null && paymentQrView.qrLoaded) {
                        // The script returns null when the qr element is missing or hidden, so the
                        // saver can receive null instead of a data URL.
                        webView.evaluateJavascript("(function(){var c=document.getElementById('qr');return c&&!c.hidden?c.toDataURL('image/png'):null;})()", new PaymentQrSaver(paymentQrView, webView, 0));
                        return;
                    } else {
                        paymentQrView.setStatus("付款码还在准备，请稍后再试。");
                        return;
                    }
                } catch (Exception unused) {
                    paymentQrView.setStatus("付款码暂不可用，请查询付款结果。");
                    return;
                }
            case 1:
                try {
                    String qrText = paymentQrView.currentQrContent();
                    // Any other provider or non-https text throws, reusing the catch's fallback
                    // message.
                    if ("ALIPAY".equals(paymentQrView.payload.optString("payment_provider")) && qrText.startsWith("https://")) {
                        paymentQrView.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(qrText)));
                        return;
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception unused2) {
                    paymentQrView.setStatus("暂时无法打开支付宝，请保存付款码后从扫一扫的相册中选择。");
                    return;
                }
            default:
                try {
                    String qrText2 = paymentQrView.currentQrContent();
                    ClipboardManager clipboardManager = (ClipboardManager) paymentQrView.activity.getSystemService("clipboard");
                    // A missing clipboard service is thrown so it shares the generic failure
                    // message.
                    if (clipboardManager == null) {
                        throw new IllegalStateException();
                    }
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("付款码", qrText2));
                    paymentQrView.setStatus("已复制付款码内容。");
                    return;
                } catch (Exception unused3) {
                    paymentQrView.setStatus("付款码暂不可用，请查询付款结果。");
                    return;
                }
        }
    }
}
