/*
 * ValueCallback for the results of WebView JavaScript evaluations, switched on mode. Mode 0 saves
 * a payment QR image. It checks that the view still shows this WebView with a QR loaded, unwraps
 * the JSON-encoded result, and requires a PNG data URL whose decoded header passes size checks. It
 * then writes the bytes into the shared Pictures collection through MediaStore. Any other mode
 * records whether the QR page reported itself loaded, which mode 0 depends on. Both outcomes of a
 * save are reported through the view's setStatus.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.OutputStream;

import org.json.JSONArray;

public final class PaymentQrSaver implements ValueCallback {
    public final int mode;

    public final Object target;
    public final WebView webView;

    public PaymentQrSaver(Object target, WebView webView, int mode) {
        this.mode = mode;
        this.target = target;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object result) {
        int mode = this.mode;
        WebView webView = this.webView;
        Object target = this.target;
        switch (mode) {
            case 0:
                PaymentQrView paymentQrView = (PaymentQrView) target;
                String value = (String) result;
                Context context = paymentQrView.activity;
                Uri uri = null;
                try {
                    paymentQrView.currentQrContent();
                    // The save fails unless the result came from the WebView the view currently
                    // holds, a QR is loaded, and the text is at most 2,000,000 characters.
                    if (paymentQrView.webView != webView || !paymentQrView.qrLoaded || value == null || value.length() > 2000000) {
                        throw new IllegalStateException();
                    }
                    // The script result arrives JSON-encoded. Wrapping it in brackets and reading
                    // element 0 yields the plain string, so a quoted "data:..." becomes data:...
                    String dataUrl = new JSONArray("[" + value + "]").getString(0);
                    if (!dataUrl.startsWith("data:image/png;base64,")) {
                        throw new IllegalArgumentException();
                    }
                    // skip the "data:image/png;base64," prefix
                    byte[] decode = Base64.decode(dataUrl.substring(22), 0);
                    // Decoding bounds only reads the header, so the MIME type and dimensions can
                    // be checked without allocating pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
                    // The bytes must really be PNG, with each side from 1 to 2048 pixels. A
                    // 4000-pixel-wide image falls through to the IllegalArgumentException below.
                    if ("image/png".equals(options.outMimeType)) {
                        int outWidth = options.outWidth;
                        if (outWidth >= 1 && outWidth <= 2048) {
                            int outHeight = options.outHeight;
                            if (outHeight >= 1 && outHeight <= 2048) {
                                ContentValues contentValues = new ContentValues();
                                // The name carries the current millisecond time, so each save gets
                                // its own timestamped file.
                                contentValues.put("_display_name", "松林付款码-" + System.currentTimeMillis() + ".png");
                                contentValues.put("mime_type", "image/png");
                                contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/Songlin");
                                // An is_pending value of 1 keeps the new entry hidden from other
                                // apps until the bytes are written.
                                contentValues.put("is_pending", 1);
                                // The uri is kept in the outer variable so the catch below can
                                // remove a partly written entry.
                                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                if (uri == null) {
                                    throw new IllegalStateException();
                                }
                                OutputStream openOutputStream = context.getContentResolver().openOutputStream(uri);
                                try {
                                    if (openOutputStream == null) {
                                        throw new IllegalStateException();
                                    }
                                    openOutputStream.write(decode);
                                } catch (Throwable e) {
                                    if (openOutputStream != null) {
                                        try {
                                            openOutputStream.close();
                                        } catch (Throwable closeError) {
                                            e.addSuppressed(closeError);
                                        }
                                    }
                                    throw e;
                                }
                                openOutputStream.close();
                                ContentValues contentValues2 = new ContentValues();
                                contentValues2.put("is_pending", 0);
                                // Clearing is_pending publishes the image. Exactly one row must
                                // change, or the save counts as failed.
                                if (context.getContentResolver().update(uri, contentValues2, null, null) != 1) {
                                    throw new IllegalStateException();
                                }
                                paymentQrView.setStatus("已保存到相册。付款码过期后请删除图片，再获取新的付款码。");
                                return;
                            }
                        }
                    }
                    throw new IllegalArgumentException();
                } catch (Exception e) {
                    // Any failure after the insert deletes the pending entry so no partial image
                    // remains. A delete error is swallowed so the failure status still appears.
                    if (uri != null) {
                        try {
                            context.getContentResolver().delete(uri, null, null);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    paymentQrView.setStatus("保存未完成，请重新查询订单后再试。");
                    return;
                }
            default:
                QrPageClient paymentQrLoadCallback = (QrPageClient) target;
                String loaded = (String) result;
                PaymentQrView qrView = paymentQrLoadCallback.view;
                // Results for a closed view or a WebView that has since been replaced are ignored.
                if (qrView.closed || qrView.webView != webView) {
                    return;
                }
                // Only the exact string true marks the QR as loaded. Anything else, including a
                // missing result, clears the flag.
                qrView.qrLoaded = "true".equals(loaded);
                return;
        }
    }
}
