/*
 * Reads a legacy spreadsheet or TIFF file inside an offline, locked-down WebView whose only
 * scripts are bundled assets. start checks the size, creates a ReadTask, builds the WebView, hands
 * the task and bytes to the page through the legacyImportBridge object, and arms a timeout on the
 * main looper. cleanup tears the WebView down once per start, guarded by complete, and with notify
 * reads the task's final state: 3 starts a worker thread, 5 returns to the import screen, and any
 * other state shows a timeout, mapped or generic message.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dorneto.livetranslator.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;

public final class LegacyImportWebLoader {
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, the largest file start accepts.
     */
    private static final int MAX_BYTES = 25 * 1024 * 1024;
    /**
     * Base URL of the page; the reserved .invalid domain never resolves, and only paths under it
     * can be answered with an asset.
     */
    private static final String ORIGIN = "https://legacy-import.invalid/";
    /**
     * Maps a request path, with its leading slash, to the asset file it is served from; no other
     * path gets content.
     */
    public static final HashMap<String, String> ASSET_PATHS = new HashMap<>();
    static {
        for (String name : new String[]{"xlsx.full.min.js", "pako.min.js", "UTIF.js", "bounded-tiff.js", "legacy-import-harness.js"}) {
            ASSET_PATHS.put("/legacy-import/" + name, "legacy-import/" + name);
        }
    }
    public final Context activity;
    public final FrameBuffers page;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ReleaseTask timeout = new ReleaseTask(this, 0);
    /**
     * Starts true, meaning no read is running; volatile so changes are seen across threads.
     */
    public volatile boolean complete = true;
    public volatile ReadTask task;
    public WebView webView;
    public byte[] pageBytes;

    public LegacyImportWebLoader(MainActivity activity, FrameBuffers page) { this.activity = activity; this.page = page; }

    public static WebResourceResponse forbidden() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.EMPTY_MAP, new ByteArrayInputStream(new byte[0])); }

    /**
     * Any URL outside ORIGIN, any path missing from ASSET_PATHS and any read error get the empty
     * 403 response.
     */
    public static WebResourceResponse interceptRequest(LegacyImportWebLoader loader, String url) {
        try {
            if (url == null || !url.startsWith(ORIGIN)) { return forbidden(); }
            // Keep the leading slash so the path matches the asset table keys.
            String path = url.substring(ORIGIN.length() - 1);
            // The query and fragment are cut off, so a path with "?v=1" appended still matches its
            // key.
            int query = path.indexOf('?'); if (query >= 0) { path = path.substring(0, query); }
            int fragment = path.indexOf('#'); if (fragment >= 0) { path = path.substring(0, fragment); }
            String asset = ASSET_PATHS.get(path);
            if (asset == null) { return forbidden(); }
            byte[] body;
            // Each asset is read with a cap of 1,048,576 bytes.
            try (InputStream in = loader.activity.getAssets().open(asset)) { body = MembershipApiClient.readLimited(in, 1048576); }
            // Everything served is JavaScript, which is what the page's script-src 'self' policy
            // allows to run.
            return new WebResourceResponse("text/javascript", "UTF-8", 200, "OK",
                Collections.EMPTY_MAP, new ByteArrayInputStream(body));
        } catch (Exception e) { return forbidden(); }
    }

    public final void start(String kind, byte[] bytes) {
        // A read still running is torn down without notifying; if its task reports finished while
        // in state 2, it is first moved to state 5.
        if (!complete) {
            if (task != null && task.isFinished()) {
                synchronized (task) { if (task.state == 2) { task.state = 5; } }
            }
            cleanup(false);
        }
        // Empty or oversized input is rejected before complete or task change, so no new read
        // starts.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            RequestHandler2.failIllegalArgument("文件为空或超过 25 MB");
            return;
        }
        complete = false; pageBytes = bytes;
        // TIFF gets 180,000 instead of 120,000 as the ReadTask's first argument.
        long histogram = "tiff".equals(kind) ? 180_000L : 120_000L;
        task = new ReadTask(histogram, kind);
        // A new task must be in state 1; moving it to 2 marks it started, and any other state
        // throws.
        synchronized (task) { if (task.state != 1) { throw new IllegalStateException("task already started"); } task.state = 2; }
        webView = new WebView(activity);
        // Returning true consumes long presses, so no context menu or text selection appears.
        webView.setBackgroundColor(Color.WHITE); webView.setLongClickable(false); webView.setOnLongClickListener(v -> true);
        WebSettings settings = webView.getSettings();
        // The settings leave script execution and little else: no popups, file or content access,
        // network or images, storage, cache, saved forms or geolocation.
        settings.setJavaScriptEnabled(true); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false); settings.setBlockNetworkLoads(true); settings.setBlockNetworkImage(true);
        settings.setDomStorageEnabled(false); settings.setDatabaseEnabled(false); settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSaveFormData(false); settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true); settings.setSafeBrowsingEnabled(false);
        webView.setDownloadListener(new DownloadStartListener());
        // The bridge keeps its own references to this task and these bytes, so cleanup nulling the
        // fields does not take them from it.
        ReadTask target = task; byte[] page = pageBytes;
        WebView loader = webView;
        loader.addJavascriptInterface(new TaskBridge(target, page, this), "legacyImportBridge");
        loader.setWebViewClient(new LegacyImportWebViewClient(this));
        // The scripts use relative paths, so against ORIGIN they become ORIGIN plus
        // legacy-import/xlsx.full.min.js and so on, exactly the ASSET_PATHS keys; the policy
        // blocks everything but same-origin scripts.
        String html = "<!doctype html><html><head><meta charset='utf-8'>"
            + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; script-src 'self'; connect-src 'none'; "
            + "img-src 'none'; frame-src 'none'; form-action 'none'; base-uri 'none'\"></head><body>"
            + "<script src='legacy-import/xlsx.full.min.js'></script><script src='legacy-import/pako.min.js'></script>"
            + "<script src='legacy-import/UTIF.js'></script><script src='legacy-import/bounded-tiff.js'></script>"
            + "<script src='legacy-import/legacy-import-harness.js'></script></body></html>";
        // Loading with ORIGIN as base gives the page that origin, which 'self' in the policy
        // refers to.
        loader.loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", null);
        // The timeout fires on the main looper after task.sizeLimit ms unless cleanup removes it
        // first.
        handler.postDelayed(timeout, task.sizeLimit);
    }

    public final void cleanup(boolean notify) {
        if (complete) { return; }
        // complete is set before the teardown and the pending timeout removed, so a later cleanup
        // or timeout returns at once.
        complete = true; handler.removeCallbacks(timeout);
        ReadTask current = task; task = null; pageBytes = null;
        WebView view = webView; webView = null;
        if (view != null) {
            // Bridge removal and disabling JavaScript are each guarded, so a failure in either
            // does not stop the WebView from being destroyed.
            try { view.removeJavascriptInterface("legacyImportBridge"); } catch (Exception ignored) {}
            // A plain WebViewClient replaces the custom one, so the loader's client gets no
            // further callbacks.
            view.stopLoading(); view.setWebViewClient(new WebViewClient());
            try { view.getSettings().setJavaScriptEnabled(false); } catch (Exception ignored) {}
            view.clearHistory(); view.destroy();
        }
        if (!notify || current == null) { return; }
        // If the UI's generation or account changed since the read began, the result is dropped
        // and only the cached key cleared.
        ProductKnowledgeUi ui = (ProductKnowledgeUi) page.state; if (ui.startedAt != ui.generation || !ui.cachedMeta.equals(ui.session.accountKey())) { ui.clearCachedKey(); return; }
        // Every read of the task's fields is taken under its lock, since the same object was
        // handed to the bridge.
        ui.busy = false; int result; synchronized (current) { result = current.state; }
        if (result == 3) {
            ((Button) page.pending).setEnabled(false);
            if ("xls".equals(current.kind)) {
                String type; synchronized (current) { type = current.contentType; }
                new Thread(new UiTask(ui, ui.keyId, ui.cachedKey, type, 5), "legacy-xls").start();
            } else {
                // Copying exactly bytesRead bytes under the lock gives the worker an array of its
                // own, independent of the task's buffer.
                byte[] arrayBytes; synchronized (current) { arrayBytes = new byte[current.bytesRead]; System.arraycopy(current.buffer, 0, arrayBytes, 0, current.bytesRead); }
                String type; synchronized (current) { type = current.contentType; }
                new Thread(new DispatchTask3(ui, arrayBytes, type, ui.keyId, ui.cachedKey, 4), "legacy-tiff").start();
            }
            return;
        }
        int code; synchronized (current) { code = current.state; }
        // State 5 goes back to the import screen with no message.
        if (code == 5) { ui.clearCachedKey(); ui.showImport(); return; }
        synchronized (current) { code = current.state; }
        // 6: the read timed out
        String safe = "读取超时，请拆分文件或转换为新格式后重试";
        // States other than 3, 5 and 6 take their text from errorMessage; for example "ABC_1" is
        // looked up in the message table, while "abc" gets the generic text.
        if (code != 6) {
            String error; synchronized (current) { error = current.errorMessage; }
            // Only text shaped like an error code is mapped to a message; anything else gets the generic one.
            safe = !error.matches("[A-Z][A-Z0-9_]{0,63}") ? "旧文件读取失败，请检查文件或转换格式"
                : (String) ReadTask.messages.getOrDefault(error, "旧文件读取失败，请检查文件或转换格式");
        }
        // Every failure path clears the cached key, shows the message, and returns to the import
        // screen.
        ui.clearCachedKey(); ui.showToast(safe); ui.showImport();
    }
}
