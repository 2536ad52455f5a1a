/*
 * Builds and swaps the pages of a billing screen inside one FrameLayout: home menu, settlement,
 * usage, package catalog, order confirmation, order detail, refund lists and settlement details.
 * Each page starts with newPage, which tears down the previous page's payment view, dialog and
 * buttons and bumps pageVersion. Server reads go through fetchIfIdle, which allows one request at
 * a time and disables the buttons. It hands a PanelResultCallback carrying the current pageVersion
 * to a request starter, and a second consumer then renders the response into the page. reset shuts
 * the panel down, and static helpers turn JSON amounts in cents and millionths into display
 * strings.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingPanel
{
    public final MainActivity activity;
    /**
     * Always set to true in the constructor, so showHome never adds the button guarded by !flag.
     */
    public final boolean flag;
    public final FrameLayout container;
    public final String accountId;
    /**
     * Holds every button added through addButton, so they can all be disabled together during a
     * load. It is emptied by newPage and reset.
     */
    public final ArrayList buttons;
    public final HashMap cache;
    public Runnable backAction;
    public String pendingText;
    public String phone;
    public String agreementVersion;
    public String productName;
    public String language;
    /**
     * Set only by reset and never cleared in this class. Once it is true, fetchIfIdle and goBack
     * do nothing.
     */
    public boolean closed;
    public TextView statusView;
    public PaymentQrView payment;
    /**
     * Set by fetchIfIdle and cleared here only by newPage and reset. While it is true, further
     * fetchIfIdle calls are dropped.
     */
    public boolean loading;
    /**
     * Incremented by each newPage and by reset. The current value is passed to PanelResultCallback
     * and BillingConfirmClickListener, so work started for an older page carries a smaller number.
     */
    public int pageVersion;
    /**
     * Cleared by newPage and set afterwards by showConfirm and showPackages. goBack runs it in
     * place of showHome.
     */
    public Runnable retryAction;
    public AlertDialog dialog;
    public final SessionService service;
    public final ActivityHolder session;
    
    public BillingPanel(final MainActivity activity, final SessionService service, final ActivityHolder session) {
        this.buttons = new ArrayList();
        this.cache = new HashMap();
        this.pendingText = "";
        this.phone = "";
        this.agreementVersion = "1.3";
        this.language = "en";
        this.productName = "Cherry";
        this.activity = activity;
        this.service = service;
        this.session = session;
        this.flag = true;
        this.container = new FrameLayout(activity);
        // The account key is read only once. If the service later reports a different key,
        // fetchIfIdle and goBack treat the panel as belonging to another account.
        this.accountId = service.accountKey();
        // This runs last because showHome needs container and accountId already set. It is also
        // the first newPage call, so statusView is non-null from here on.
        this.showHome();
    }

    /**
     * Converts a decimal string with up to 24 integer digits and 6 fractional digits into a whole
     * count of millionths, so "12.5" becomes "12500000". Signs, exponents, leading zeros and a
     * seventh decimal fail the pattern. Zero in any form becomes "0", which fails the second
     * check, so only positive amounts are returned. Every failure calls RequestHandler2.failEmpty
     * and returns null.
     */
    public static String toMicros(final String s) {
        if (s != null && s.matches("(?:0|[1-9][0-9]{0,23})(?:\\.[0-9]{1,6})?")) {
            final String string = new BigDecimal(s).movePointRight(6).toBigIntegerExact().toString();
            if (string.matches("[1-9][0-9]{0,29}")) {
                return string;
            }
            RequestHandler2.failEmpty();
            return null;
        }
        else {
            RequestHandler2.failEmpty();
            return null;
        }
    }
    
    /**
     * Only Number values are formatted: 1990 gives "19.9" and 2000 gives "20". Anything else,
     * including null and numeric strings, gives the fixed fallback text.
     */
    public static String formatCents(final Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString()).movePointLeft(2).stripTrailingZeros().toPlainString();
        }
        return "\u672a\u786e\u8ba4";
    }
    
    /**
     * Returns the first object in "components" whose "purpose" equals the given string. It returns
     * null when the array is absent or nothing matches, and non-object entries are skipped.
     */
    public static JSONObject findComponent(final String anObject, final JSONObject jsonObject) {
        final JSONArray optJSONArray = jsonObject.optJSONArray("components");
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); ++i) {
                final JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null && anObject.equals(optJSONObject.optString("purpose"))) {
                    return optJSONObject;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds an object from alternating key and value arguments, so buildJson("before", s) gives
     * {"before": s} and no arguments give an empty object. An odd argument count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. Any
     * JSONException from put is rethrown unchecked.
     */
    public static JSONObject buildJson(final Object... array) {
        final JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < array.length; i += 2) {
                jsonObject.put((String)array[i], array[i + 1]);
            }
            return jsonObject;
        }
        catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Accepts only an unsigned integer string without leading zeros and shifts it six places left,
     * so "12500000" gives "12.5". Null, empty or malformed input gives the fallback text.
     */
    public static String formatMicros(final String s) {
        if (s != null && s.matches("0|[1-9][0-9]{0,77}")) {
            return new BigDecimal(s).movePointLeft(6).stripTrailingZeros().toPlainString();
        }
        return "\u672a\u786e\u8ba4";
    }
    
    /**
     * Treats the numerator as millionths and divides it by the denominator, rounding half-up to
     * six decimals. Numerator 3000000 and denominator 4 give 3 / 4 = "0.75". A zero or malformed
     * denominator fails the pattern and gives the fallback, so the division never sees zero.
     */
    public static String formatUnitPrice(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return "\u672a\u786e\u8ba4";
        }
        final String optString = jsonObject.optString("numerator");
        final String optString2 = jsonObject.optString("denominator");
        if (optString == null || !optString.matches("0|[1-9][0-9]{0,77}") || optString2 == null || !optString2.matches("[1-9][0-9]{0,77}")) {
            return "\u672a\u786e\u8ba4";
        }
        return new BigDecimal(optString).movePointLeft(6).divide(new BigDecimal(optString2), 6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + " \u5143/\u8ba1\u8d39\u5355\u4f4d";
    }
    
    /**
     * Keeps only elements that are actual Strings and drops numbers, nulls and nested values. A
     * null array gives an empty list.
     */
    public static ArrayList toStringList(final JSONArray jsonArray) {
        final ArrayList<String> list = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (jsonArray.opt(i) instanceof String) {
                    list.add(jsonArray.optString(i));
                }
            }
        }
        return list;
    }
    
    public final void showUsage(final String s) {
        final LinearLayout page = this.newPage("\u6a21\u578b\u6d88\u8d39\u4e0e\u5145\u503c\u660e\u7ec6", new BillingPanelActionTask(this, 14));
        // A null argument sends empty parameters; otherwise the value is sent under "before".
        this.loadPage("usage", s == null ? buildJson() : buildJson("before", s), new PaymentPanelUpdater(this, page, 3));
    }
    
    public final void loadPage(final String s, final JSONObject jsonObject, final Consumer consumer) {
        // The request starts only if fetchIfIdle accepts it. A call made while another load runs,
        // or after reset, is dropped without notice.
        this.fetchIfIdle(new BillingRequestStarter(this, s, jsonObject), consumer);
    }
    
    public final void addButton(final LinearLayout linearLayout, final String text, final Runnable listener) {
        final Button button = new Button(this.activity);
        button.setText(text);
        button.setTextSize(17.0f);
        button.setMinHeight(this.dp(48));
        button.setAllCaps(false);
        button.setOnClickListener(new RunnableClickListener(listener, 1));
        // Registering the button here lets fetchIfIdle disable it during a load.
        this.buttons.add(button);
        linearLayout.addView(button);
    }
    
    /**
     * Passes the request starter a PanelResultCallback that bundles the pageVersion taken here,
     * the panel and consumer2, the page renderer. Nothing happens, not even a status message, when
     * a load is running, the panel is closed, no account is set or the service now reports another
     * account.
     */
    public final void fetchIfIdle(final Consumer consumer, final Consumer consumer2) {
        if (this.loading || this.closed) {
            return;
        }
        final String accountId = this.accountId;
        if (accountId.isEmpty()) {
            return;
        }
        if (!accountId.equals(this.service.accountKey())) {
            return;
        }
        // loading is set and the buttons are disabled before the request starts, so a second tap
        // cannot start a duplicate request.
        this.loading = true;
        final Iterator<Button> iterator = (Iterator<Button>)this.buttons.iterator();
        while (iterator.hasNext()) {
            iterator.next().setEnabled(false);
        }
        final int pageVersion = this.pageVersion;
        // statusView is non-null here, because closed is false and every page built through
        // newPage sets it.
        this.statusView.setText("\u6b63\u5728\u8bfb\u53d6\uff0c\u8bf7\u7a0d\u5019\u2026");
        consumer.accept(new PanelResultCallback(pageVersion, 0, this, consumer2));
    }
    
    /**
     * While the account still matches, a retryAction set by the current page runs instead of
     * returning home. After an account change, or with no retryAction, the home page is shown.
     * pendingText is cleared in both cases, and nothing happens once the panel is closed.
     */
    public final void goBack() {
        if (this.closed) {
            return;
        }
        final String accountId = this.accountId;
        Runnable retryAction;
        if (!accountId.isEmpty() && accountId.equals(this.service.accountKey())) {
            retryAction = this.retryAction;
        }
        else {
            retryAction = null;
        }
        this.pendingText = "";
        if (retryAction != null) {
            retryAction.run();
            return;
        }
        this.showHome();
    }
    
    public final void confirm(final String title, final String message, final Runnable listener) {
        final int pageVersion = this.pageVersion;
        // The dialog is stored so newPage and reset can dismiss it. The confirm listener gets the
        // pageVersion of the page that opened the dialog along with the action, and the cancel
        // button only dismisses.
        this.dialog = new AlertDialog.Builder(this.activity).setTitle(title).setMessage(message).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u8ba4", new BillingConfirmClickListener(this, pageVersion, listener)).show();
    }
    
    /**
     * No method here sets closed back to false, so fetchIfIdle and goBack stay inert afterwards.
     * pageVersion is still bumped, the payment view, dialog, buttons and views are released, and
     * statusView becomes null.
     */
    public final void reset() {
        this.closed = true;
        ++this.pageVersion;
        this.loading = false;
        this.pendingText = "";
        this.retryAction = null;
        if (this.payment != null) {
            this.payment.close();
            this.payment = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.buttons.clear();
        this.container.removeAllViews();
        this.statusView = null;
        this.backAction = null;
    }
    
    /**
     * Converts density-independent pixels to pixels, rounded to nearest, so 48 at density 2.75
     * gives 132.
     */
    public final int dp(final int n) {
        return Math.round(n * this.activity.getResources().getDisplayMetrics().density);
    }
    
    public final void showHome() {
        final LinearLayout page = this.newPage("\u672c\u573a\u8bb0\u5f55\u4e0e\u8865\u6b3e", null);
        // Without an account, the page shows a single text line and no buttons.
        if (this.accountId.isEmpty()) {
            this.addText(page, "\u8bf7\u5148\u767b\u5f55\u4f1a\u5458\u8d26\u53f7\u3002", 18);
            return;
        }
        this.addText(page, "\u67e5\u770b\u672c\u573a\u8d39\u7528\u3001\u5145\u503c\u8bb0\u5f55\u548c\u5f85\u786e\u8ba4\u7684\u8865\u6b3e\u3002", 18);
        if (!this.flag) {
            this.addButton(page, "\u51c6\u5907\u5e73\u53f0\u540c\u4f20", new BillingPanelActionTask(this, 12));
        }
        this.addButton(page, "\u67e5\u770b\u672c\u573a\u4e0e\u505c\u6b62\u7ed3\u7b97", new BillingPanelActionTask(this, 13));
        this.addButton(page, "\u4f59\u989d\u4e0e\u5145\u503c\u8bb0\u5f55", new BillingPanelActionTask(this, 14));
        this.addButton(page, "\u5f85\u786e\u8ba4\u8865\u6b3e\u4e0e\u7ed3\u6e05\u8bb0\u5f55", new BillingPanelActionTask(this, 15));
    }
    
    public final EditText addInput(final LinearLayout linearLayout, final String s, final String text, final int maxLength) {
        this.addText(linearLayout, s, 17);
        final EditText editText = new EditText(this.activity);
        editText.setTextSize(18.0f);
        editText.setText(text);
        // 8194 is TYPE_CLASS_NUMBER combined with TYPE_NUMBER_FLAG_DECIMAL, so the keyboard offers
        // digits and a decimal point.
        editText.setInputType(8194);
        editText.setMinHeight(this.dp(48));
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        // State saving is off, so the system does not restore earlier text into the field.
        editText.setSaveEnabled(false);
        linearLayout.addView(editText);
        return editText;
    }
    
    public final void openUrl(final String s) {
        try {
            // Its return value is not used, and the original string is what gets opened. A
            // RuntimeException from this call or from startActivity, such as
            // ActivityNotFoundException, ends in the status message.
            MembershipApiClient.normalizeServiceUrl(s);
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
        }
        catch (RuntimeException ex) {
            this.statusView.setText("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u534f\u8bae\uff0c\u8bf7\u786e\u8ba4\u624b\u673a\u6d4f\u89c8\u5668\u53ef\u7528\u3002");
        }
    }
    
    public final void showOrder(final JSONObject jsonObject) {
        final LinearLayout page = this.newPage("\u5145\u503c\u8ba2\u5355\u8be6\u60c5", new BillingPanelActionTask(this, 4));
        String s;
        try {
            // If validation fails, the page keeps only its back button, title and a status
            // message.
            MembershipApiClient.validatePackageOrder(jsonObject);
            s = jsonObject.optString("status");
        }
        catch (Exception ex) {
            this.statusView.setText("\u8ba2\u5355\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u8fd4\u56de\u5e76\u66f4\u65b0\u8ba2\u5355\u3002");
            return;
        }
        String s2;
        // optString returns an empty string for a missing status, so the switch never sees null
        // and takes the default label.
        switch (s) {
            default: {
                s2 = "\u4ed8\u6b3e\u7ed3\u679c\u672a\u786e\u8ba4";
                break;
            }
            case "PENDING": {
                s2 = "\u5f85\u4ed8\u6b3e";
                break;
            }
            case "PAYMENT_CREATE_FAILED": {
                s2 = "\u4ed8\u6b3e\u4fe1\u606f\u521b\u5efa\u5931\u8d25";
                break;
            }
            case "PAID": {
                s2 = "\u5df2\u4ed8\u6b3e";
                break;
            }
            case "CLOSED": {
                s2 = "\u5df2\u5173\u95ed";
                break;
            }
        }
        this.addText(page, new StringBuilder().append(s2).append("\n\u8ba2\u5355 ").append(jsonObject.optString("order_no")).append("\n\u652f\u4ed8\u603b\u989d \u00a5").append(formatCents(jsonObject.opt("amount_cents"))).toString(), 20);
        this.addText(page, "\u6a21\u578b\u4f59\u989d \u00a5" + formatMicros(jsonObject.optString("credit_micro")) + " \u00b7 \u4f1a\u5458 " + jsonObject.optString("membership_days") + " \u5929", 17);
        if ("PENDING".equals(s)) {
            // Only a PENDING order gets a PaymentQrView. It is stored in payment so the next
            // newPage or reset closes it.
            this.payment = new PaymentQrView(this.activity, jsonObject);
            page.addView(this.payment.container);
            this.addText(page, "\u5b8c\u6210\u4ed8\u6b3e\u540e\uff0c\u8bf7\u66f4\u65b0\u8ba2\u5355\u72b6\u6001\u786e\u8ba4\u5230\u8d26\u3002", 16);
        }
        this.addButton(page, "\u5411\u652f\u4ed8\u5e73\u53f0\u66f4\u65b0\u4ed8\u6b3e\u7ed3\u679c", new OrderActionTask(this, jsonObject, 4));
        // The partial refund button appears only for PAID orders whose membership_paid_cents is
        // above zero.
        if (!"PAID".equals(s) || jsonObject.optLong("membership_paid_cents") <= 0L) {
            return;
        }
        this.addButton(page, "\u7533\u8bf7\u7ec4\u5408\u5957\u9910\u4f1a\u5458\u90e8\u5206\u9000\u6b3e", new OrderActionTask(this, jsonObject, 5));
    }
    
    /**
     * The old payment view and dialog are closed and retryAction is cleared before the views are
     * removed. pageVersion is bumped, so anything captured for the previous page carries an older
     * number. loading is reset, so a load started on the old page no longer blocks this one.
     */
    public final LinearLayout newPage(final String text, final Runnable backAction) {
        if (this.payment != null) {
            this.payment.close();
            this.payment = null;
        }
        this.retryAction = null;
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        ++this.pageVersion;
        this.loading = false;
        this.backAction = backAction;
        this.buttons.clear();
        this.container.removeAllViews();
        final ScrollView scrollView = new ScrollView(this.activity);
        scrollView.setFillViewport(true);
        final LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(this.dp(20), this.dp(16), this.dp(20), this.dp(24));
        scrollView.addView(linearLayout);
        this.container.addView(scrollView);
        // A back button is added only when a backAction is given, so the home page has none.
        if (backAction != null) {
            this.addButton(linearLayout, "\u8fd4\u56de", new BillingPanelActionTask(this, 2));
        }
        this.addText(linearLayout, text, 26);
        (this.statusView = this.addText(linearLayout, "", 16)).setAccessibilityLiveRegion(1);
        return linearLayout;
    }
    
    public final TextView addText(final LinearLayout linearLayout, final String text, final int textSize) {
        final TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize((float)textSize);
        textView.setTextColor(-15195078);
        textView.setPadding(0, this.dp(8), 0, this.dp(8));
        linearLayout.addView(textView);
        return textView;
    }
    
    public final void showConfirm(final JSONObject packageInfo, final JSONObject jsonObject) {
        final LinearLayout page = this.newPage("\u786e\u8ba4\u5145\u503c\u5957\u9910", new BillingPanelActionTask(this, 3));
        // Set after newPage because newPage clears retryAction. goBack runs it instead of
        // returning home.
        this.retryAction = new PackageActionTask(this, packageInfo, jsonObject, 1);
        this.addText(page, packageInfo.optString("name") + "\n\u652f\u4ed8\u603b\u989d \u00a5" + formatCents(packageInfo.opt("price_cents")) + "\n\u5230\u8d26\u6a21\u578b\u4f59\u989d \u00a5" + formatMicros(packageInfo.optString("credit_micro")), 20);
        // The spinner's positions 0 and 1 follow the order of this list.
        final Spinner spinner = this.addSpinner(page, "\u652f\u4ed8\u65b9\u5f0f", Arrays.asList(new String[] { "\u5fae\u4fe1\u652f\u4ed8", "\u652f\u4ed8\u5b9d" }));
        this.addButton(page, "\u9605\u8bfb\u5f53\u524d\u6a21\u578b\u670d\u52a1\u534f\u8bae", new OrderActionTask(this, jsonObject, 6));
        final CheckBox checkBox = new CheckBox(this.activity);
        checkBox.setText("\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u6a21\u578b\u670d\u52a1\u534f\u8bae\u53ca\u4f59\u989d\u9000\u6b3e\u89c4\u5219\uff08" + jsonObject.optString("version") + "\uff09");
        checkBox.setTextSize(17.0f);
        page.addView(checkBox);
        this.addText(page, "\u521b\u5efa\u4ed8\u6b3e\u8ba2\u5355\u4e0d\u4f1a\u81ea\u52a8\u5145\u503c\u6216\u6263\u9664\u4f60\u7684\u652f\u4ed8\u8d26\u6237\u3002\u652f\u4ed8\u662f\u5426\u6210\u529f\u4ee5\u66f4\u65b0\u540e\u7684\u670d\u52a1\u5668\u8ba2\u5355\u4e3a\u51c6\u3002", 17);
        // The create-order task gets the checkbox and spinner themselves, not their current
        // values.
        this.addButton(page, "\u521b\u5efa\u4ed8\u6b3e\u8ba2\u5355", new DispatchTask3(this, checkBox, spinner, packageInfo, jsonObject));
    }
    
    public final void showRefunds(final boolean b) {
        final LinearLayout page = this.newPage(b ? "\u7ec4\u5408\u4f1a\u5458\u9000\u6b3e\u8fdb\u5ea6" : "\u6a21\u578b\u4f59\u989d\u9000\u6b3e\u8fdb\u5ea6", new BillingPanelActionTask(this, 7));
        // true selects the membership refund endpoint and title, and false selects the balance
        // refund ones. The same flag goes to RefundListConsumer.
        this.loadPage(b ? "membershipRefunds" : "refunds", buildJson(), new RefundListConsumer(this, page, b));
    }
    
    public final void showRefundMenu() {
        final LinearLayout page = this.newPage("\u9000\u6b3e\u8fdb\u5ea6\u4e0e\u64a4\u56de", new BillingPanelActionTask(this, 14));
        this.addButton(page, "\u6a21\u578b\u4f59\u989d\u9000\u6b3e", new BillingPanelActionTask(this, 10));
        this.addButton(page, "\u7ec4\u5408\u5957\u9910\u4f1a\u5458\u9000\u6b3e", new BillingPanelActionTask(this, 11));
    }
    
    public final void showSettlement() {
        final LinearLayout page = this.newPage("\u672c\u573a\u4e0e\u7ed3\u7b97\u72b6\u6001", new BillingPanelActionTask(this, 16));
        // ActionConsumer code 4 takes its default branch, restoreHostedState, and
        // PaymentPanelUpdater mode 0 renders the result into this page.
        this.fetchIfIdle(new ActionConsumer(this.service, 4), new PaymentPanelUpdater(this, page, 0));
    }
    
    public final void showPackages(final JSONObject catalog) {
        final LinearLayout page = this.newPage("\u5145\u503c\u5957\u9910\u4e0e\u534f\u8bae", new BillingPanelActionTask(this, 14));
        // Set after newPage, which clears it, so goBack has an action to run from this page.
        this.retryAction = new OrderActionTask(this, catalog, 2);
        final JSONObject optJSONObject = catalog.optJSONObject("agreement");
        final JSONArray optJSONArray = catalog.optJSONArray("packages");
        // Without an "agreement" object, the page stops with a status message and lists no
        // packages.
        if (optJSONObject == null) {
            this.statusView.setText("\u5e73\u53f0\u5c1a\u672a\u63d0\u4f9b\u6a21\u578b\u670d\u52a1\u534f\u8bae\uff0c\u6682\u4e0d\u80fd\u5145\u503c\u3002");
            return;
        }
        this.addText(page, "\u6a21\u578b\u670d\u52a1\u534f\u8bae\u7248\u672c\uff1a" + optJSONObject.optString("version"), 17);
        this.addButton(page, "\u67e5\u770b\u6a21\u578b\u670d\u52a1\u534f\u8bae", new OrderActionTask(this, optJSONObject, 3));
        if (optJSONArray == null || optJSONArray.length() == 0) {
            this.addText(page, "\u6682\u65e0\u53ef\u8d2d\u4e70\u7684\u5957\u9910\u3002", 18);
            return;
        }
        for (int i = 0; i < optJSONArray.length(); ++i) {
            final JSONObject optJSONObject2 = optJSONArray.optJSONObject(i);
            // Non-object entries in "packages" are skipped; each object gets a summary, a price
            // breakdown and its own select button.
            if (optJSONObject2 != null) {
                this.addText(page, optJSONObject2.optString("name") + " \u00b7 \u00a5" + formatCents(optJSONObject2.opt("price_cents")), 21);
                this.addText(page, "\u5230\u8d26\u6a21\u578b\u4f59\u989d \u00a5" + formatMicros(optJSONObject2.optString("credit_micro")) + "\n\u5b9e\u4ed8\u6a21\u578b\u90e8\u5206 \u00a5" + formatCents(optJSONObject2.opt("model_paid_cents")) + " \u00b7 \u4f1a\u5458\u90e8\u5206 \u00a5" + formatCents(optJSONObject2.opt("membership_paid_cents")) + "\n\u9644\u5e26\u4f1a\u5458 " + optJSONObject2.optString("membership_days") + " \u5929", 17);
                this.addButton(page, "\u9009\u62e9\u6b64\u5957\u9910", new PackageActionTask(this, optJSONObject2, optJSONObject, 0));
            }
        }
    }
    
    public final Spinner addSpinner(final LinearLayout linearLayout, final String s, final List objects) {
        this.addText(linearLayout, s, 17);
        final Spinner spinner = new Spinner(this.activity);
        spinner.setAdapter(new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, objects));
        spinner.setMinimumHeight(this.dp(48));
        // The label text doubles as the spinner's content description.
        spinner.setContentDescription(s);
        linearLayout.addView(spinner);
        return spinner;
    }
    
    public final void showSettlementDetail(final String s, final String s2) {
        // "SETTLED" selects the settled title, and any other status selects the pending title.
        // Both arguments go to SettlementRequestTask, and the status also goes to ResultHandler.
        final LinearLayout page = this.newPage("SETTLED".equals(s) ? "\u5df2\u7ed3\u6e05\u8865\u6b3e" : "\u5f85\u786e\u8ba4\u8865\u6b3e", new BillingPanelActionTask(this, 15));
        this.fetchIfIdle(new SettlementRequestTask(this, s, s2, 0), new ResultHandler(this, page, s, 0));
    }
}
