/*
 * Robolectric tests of the PRODUCT page: importing product files, cloud recognition, editing and
 * approving products, terms and rules, and exporting the terms. `setUp` registers the `Documents`
 * provider under `AUTHORITY`, logs in, opens the product page and keeps its controller as `ui`.
 * Tests drive the page by visible labels through `click`. `pick` answers each file picker with a
 * content URI whose bytes are a registered input stream and whose display name comes from
 * `Documents`. Results are checked through on-screen text, the latest toast, `ui.pendingMaterial`,
 * `ui.busy` and the stored knowledge read back through `readKnowledge`.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorneto.livetranslator.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DashScopeChatStub;

/** Product knowledge (import, cloud recognition, edit/approve, export) from the PRODUCT page. */
@RunWith(RobolectricTestRunner.class)
public class ProductKnowledgeTest {
    /**
     * Authority of every URI that `pick` and the export test build; `Documents` is registered
     * under it, so name lookups on those URIs reach it.
     */
    static final String AUTHORITY = "unnamed.test.documents";
    /**
     * Typed in by `saveOcrKey`; each chat stub started with this key accepts it, while the retry
     * test starts a stub with another key to get a refusal.
     */
    static final String QWEN_KEY = "sk-ocr-1";

    final AppHost host = new AppHost();
    MainActivity a;
    ProductKnowledgeUi ui;

    @Before
    public void setUp() throws Exception {
        // The provider must be set up before any pick, because the page looks up the picked file's
        // display name through it.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        a = host.startAsDeveloper("13800138005", "secret123");
        // Opens the product page; its controller must exist before `ui` is used.
        new MainActivityClickListener(a, 11).onClick(null);
        AppHost.idle();
        ui = a.productController;
        assertNotNull(ui);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void importsATextFileAsAProductDraft() throws Exception {
        click("资料导入");
        // 610 is the request code the product-file picker must open with.
        pick("选择商品资料文件", 610, "spring-list.txt", utf8("Red tea cup\nPrice 12 USD\n"));
        await("review page", () -> text().contains("核对商品资料 · 1 条"));
        reviewFirstEntry("TC-1", "Red tea cup");
        confirmImport();
        assertTrue(text(), text().contains("商品库 · 1 件"));
        JSONObject product = products().getJSONObject(0);
        assertEquals("draft", product.optString("status"));
        // The trailing newline of the file is not kept in the stored text, and a new import is
        // saved with status "draft".
        assertEquals("Red tea cup\nPrice 12 USD", product.getJSONArray("knowledgeItems").getJSONObject(0).optString("text"));
    }

    @Test
    public void readsDocxXlsxAndJsonProductFiles() throws Exception {
        click("资料导入");
        // DOCX text comes from `word/document.xml`: the runs of a paragraph are joined, the
        // preserved leading space is kept and `&amp;` is decoded, and paragraphs are split by
        // newlines, giving "Blue mug & lid\n350 ml".
        pick("选择商品资料文件", 610, "list.docx", zip("word/document.xml",
                "<w:document><w:body><w:p><w:r><w:t>Blue</w:t></w:r><w:r><w:t xml:space=\"preserve\"> mug &amp; lid</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>350 ml</w:t></w:r></w:p></w:body></w:document>"));
        await("docx review", () -> ui.pendingMaterial != null);
        assertEquals("Blue mug & lid\n350 ml", draftText());
        click("取消本次导入");
        // Cancelling asks for confirmation; once confirmed, the pending draft is cleared.
        confirmDialog();
        assertNull(ui.pendingMaterial);
        // In the XLSX case, a cell typed `s` is an index into `sharedStrings` (0 gives "name", 1
        // gives "Green bowl"), an inline string is read in place and a plain value as written.
        // Cells are joined by tabs and rows by newlines, giving "name\tprice\nGreen bowl\t9.5".
        pick("选择商品资料文件", 610, "list.xlsx", zip("xl/sharedStrings.xml", "<sst><si><t>name</t></si><si><t>Green bowl</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>price</t></is></c></row>"
                + "<row><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\"><v>9.5</v></c></row></sheetData></worksheet>"));
        await("xlsx review", () -> ui.pendingMaterial != null);
        assertEquals("name\tprice\nGreen bowl\t9.5", draftText());
        click("取消本次导入");
        confirmDialog();
        // In JSON, the product's name and sku become the entry's heading and `priceText` becomes
        // its reviewed text.
        pick("选择商品资料文件", 610, "list.json", utf8("{\"products\":[{\"name\":\"Red tea cup\",\"sku\":\"TC-1\",\"priceText\":\"12 USD\"}]}"));
        await("json review", () -> text().contains("1. Red tea cup\nTC-1"));
        assertEquals("12 USD", draftText());
    }

    @Test
    public void refusesAFileOverTheSizeLimit() throws Exception {
        click("专用词");
        // A zero-filled file one byte over 1 MiB, sent through the terms picker (code 611), is
        // refused, and the terms revision stays 0.
        pick("从文件导入词库", 611, "terms.json", new byte[1024 * 1024 + 1]);
        await("refusal", () -> !ui.busy);
        assertEquals("文件超过允许大小", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.sessionService.readKnowledge("terms").optLong("revision"));
    }

    @Test
    public void refusesToSaveADocumentCarryingASecret() throws Exception {
        click("资料导入");
        pick("选择商品资料文件", 610, "supplier.txt", utf8("Red tea cup\nsupplier portal password: hunter22\n"));
        await("review page", () -> text().contains("核对商品资料 · 1 条"));
        reviewFirstEntry("TC-1", "Red tea cup");
        confirmImport();
        // The save is refused with a toast about suspected credentials, and no product revision is
        // written.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("疑似包含凭证"));
        assertEquals(0, a.sessionService.readKnowledge("products").optLong("revision"));
        // The draft stays pending after the refusal so it can still be corrected.
        assertNotNull(ui.pendingMaterial);
    }

    @Test
    public void recognisesADocumentInTheCloudOnlyWithConsent() throws Exception {
        DashScopeChatStub dash = DashScopeChatStub.start(QWEN_KEY);
        try {
            saveOcrKey();
            pick("选择资料进行云端商品整理", 613, "catalog.txt", utf8("Red tea cup\nsku: TC-1\nprice: 12 USD\n"));
            AlertDialog dialog = uploadDialog();
            // Pressing start before ticking consent shows a toast, keeps the dialog open and sends
            // no request.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("请先勾选同意本次上传", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertEquals(0, dash.requests.size());
            consentAndStart(dialog);
            await("recognised draft", () -> text().contains("核对商品资料 · 1 条"));
            assertTrue(text(), text().contains("1. Red tea cup\nTC-1"));
            assertEquals(1, dash.requests.size());
            // A text document takes exactly one call, made to the text model.
            assertEquals("qwen3-30b-a3b-instruct-2507", dash.requests.get(0).optString("model"));
        } finally {
            dash.stop();
        }
    }

    @Test
    public void aRefusedRecognitionSavesNothingAndCanBeRetried() throws Exception {
        // The stub does not accept the key that `saveOcrKey` stores, so recognition fails;
        // `addKey` below makes the retry succeed with the same file.
        DashScopeChatStub dash = DashScopeChatStub.start("sk-another-key");
        try {
            saveOcrKey();
            pick("选择资料进行云端商品整理", 613, "catalog.txt", utf8("Red tea cup\nsku: TC-1\n"));
            consentAndStart(uploadDialog());
            await("failure", () -> !ui.busy);
            assertEquals("识别未完成，资料未入库。请检查文件、服务设置或网络；已处理部分可能计费。", ShadowToast.getTextOfLatestToast());
            // A failed recognition leaves no pending draft behind.
            assertNull(ui.pendingMaterial);
            dash.addKey(QWEN_KEY);
            pick("选择资料进行云端商品整理", 613, "catalog.txt", utf8("Red tea cup\nsku: TC-1\n"));
            consentAndStart(uploadDialog());
            await("recognised draft", () -> text().contains("1. Red tea cup\nTC-1"));
        } finally {
            dash.stop();
        }
    }

    @Test
    public void cloudRecognitionIsOnlyForDeveloperConnections() throws Exception {
        a.navigateTo(ScreenRoute.ADVANCED);
        AppHost.idle();
        ((CompoundButton) AppHost.find(root(), "开发者选项")).setChecked(false);
        new MainActivityClickListener(a, 11).onClick(null);
        AppHost.idle();
        click("资料导入");
        assertNull(AppHost.find(root(), "选择资料进行云端商品整理"));
        assertNull(AppHost.find(root(), "云端识别设置"));
        // An image picked through the local import needs cloud recognition, so it is refused with
        // a toast and no upload dialog.
        pick("选择商品资料文件", 610, "shelf.png", png(40, 30));
        await("refusal", () -> !ui.busy);
        assertEquals("此资料需要云端识别，普通账号暂未开放。请改用本地文字资料。", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recognisesAnImageThroughCloudOcr() throws Exception {
        DashScopeChatStub dash = DashScopeChatStub.start(QWEN_KEY);
        try {
            saveOcrKey();
            pick("选择资料进行云端商品整理", 613, "shelf.png", png(40, 30));
            consentAndStart(uploadDialog());
            await("recognised draft", () -> text().contains("核对商品资料"));
            assertTrue(text(), text().contains("1. image/png 40x30"));
            // An image takes two calls in order: OCR first, then the text model that structures
            // the result.
            assertEquals("qwen-vl-ocr-2025-11-20", dash.requests.get(0).optString("model"));
            assertEquals("qwen3-30b-a3b-instruct-2507", dash.requests.get(1).optString("model"));
        } finally {
            dash.stop();
        }
    }

    @Test
    public void readsALegacyXlsThroughTheRestrictedPage() throws Exception {
        click("资料导入");
        // The legacy picker (code 614) refuses a `.doc` file with a toast.
        pick("选择旧版 XLS / TIFF（受限本机读取）", 614, "old.doc", utf8("x"));
        await("refusal", () -> !ui.busy);
        assertEquals("旧版入口只支持 XLS 与 TIFF，请选择对应文件", ShadowToast.getTextOfLatestToast());

        // Seven bytes, some above 0x7F, used to check that the bridge hands the file over
        // unchanged.
        byte[] xls = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 1, 2, 3};
        pick("选择旧版 XLS / TIFF（受限本机读取）", 614, "old.xls", xls);
        await("reading page", () -> text().contains("正在本机受限环境读取 old.xls…"));
        // What the page's harness does with the file: pull it through the bridge, answer the sheets as CSV.
        TaskBridge bridge = (TaskBridge) shadowOf(ui.recognitionJob.webView).getJavascriptInterface("legacyImportBridge");
        // The bridge returns file bytes as an ISO-8859-1 string, one char per byte, so high bytes
        // survive; a chunk length larger than the file returns all seven.
        assertEquals(new String(xls, StandardCharsets.ISO_8859_1), bridge.inputChunk(0, 131072));
        // The page's harness answers with CSV, and the header row maps the columns, so "Green
        // bowl" and "GB-1" become the entry's name and SKU.
        bridge.done("name,sku,color\nGreen bowl,GB-1,green\n");
        await("review page", () -> text().contains("核对商品资料 · 1 条"));
        assertTrue(text(), text().contains("1. Green bowl\nGB-1"));
        // The pending draft records the legacy file's name.
        assertTrue(ui.pendingMaterial.toString(), ui.pendingMaterial.toString().contains("old.xls"));
    }

    @Test
    public void convertsALegacyTiffAndRecognisesItWithConsent() throws Exception {
        DashScopeChatStub dash = DashScopeChatStub.start(QWEN_KEY);
        try {
            saveOcrKey();
            // Eight bytes named `.tif` stand for the scan the page's harness reads.
            pick("选择旧版 XLS / TIFF（受限本机读取）", 614, "scan.tif", new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0});
            await("reading page", () -> text().contains("正在本机受限环境读取 scan.tif…"));
            // The page's harness converts the TIFF and hands back a PNG, one char per byte.
            TaskBridge bridge = (TaskBridge) shadowOf(ui.recognitionJob.webView).getJavascriptInterface("legacyImportBridge");
            // The converted image comes back through `outputChunk`, and `done` gives its type; the
            // upload dialog then names the file with a `.png` extension.
            bridge.outputChunk(new String(png(20, 10), StandardCharsets.ISO_8859_1));
            bridge.done("image/png");
            AlertDialog dialog = uploadDialog();
            assertTrue(AppHost.screenText(dialog.getWindow().getDecorView()).contains("scan.png"));
            consentAndStart(dialog);
            await("recognised draft", () -> text().contains("核对商品资料"));
            assertEquals("qwen-vl-ocr-2025-11-20", dash.requests.get(0).optString("model"));
        } finally {
            dash.stop();
        }
    }

    @Test
    public void editsAndApprovesProductsTermsAndRules() throws Exception {
        newApprovedProduct("TC-1", "Red tea cup");
        assertEquals("approved", products().getJSONObject(0).optString("status"));

        click("返回");
        click("专用词");
        saveTerm("红茶杯", "red tea cup", "70");
        // Term rows read "source → target", then the language and the approval state on a second
        // line; approving changes only that state.
        click("红茶杯 → red tea cup\nen · 待审批");
        click("审批词条");
        confirmDialog();
        assertTrue(text(), text().contains("红茶杯 → red tea cup\nen · 已审批"));

        click("返回");
        click("市场规则");
        click("新增规则");
        // Index 2 of the rule editor's inputs is the rule text.
        editTexts().get(2).setText("free shipping");
        click("保存为草稿");
        click("global · und · 草稿待审批\nfree shipping");
        click("审批规则");
        confirmDialog();
        assertTrue(text(), text().contains("global · und · 已审批\nfree shipping"));
    }

    @Test
    public void editingAnApprovedProductNeedsApprovalAgainAndHistoryRestoresIt() throws Exception {
        newApprovedProduct("TC-1", "Red tea cup");
        click("Red tea cup\nTC-1 · 已审批");
        click("编辑资料");
        // Index 1 of the product editor's inputs is the name.
        editTexts().get(1).setText("Red tea mug");
        click("保存为草稿");
        // Editing an approved product puts it back into draft awaiting approval.
        assertTrue(text(), text().contains("Red tea mug\nTC-1 · 草稿待审批"));
        click("Red tea mug\nTC-1 · 草稿待审批");
        click("查看历史并恢复");
        click("版本 1 · 编辑\nRed tea cup · ");
        confirmDialog();
        assertTrue(text(), text().contains("Red tea cup\nTC-1 · 草稿待审批"));
        // The restore is stored as a new version rather than rolling the counter back, so the
        // product ends at version 4, not 1.
        assertEquals(4, products().getJSONObject(0).optInt("version"));
    }

    @Test
    public void refusesAPriceOrStockThatFailsValidation() throws Exception {
        click("商品库");
        click("新建商品");
        click("编辑价格与库存");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        LiveCommentsTest.collect(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("12.50");
        // A lowercase currency code is refused.
        fields.get(1).setText("usd");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("价格币种无效", ShadowToast.getTextOfLatestToast());
        fields.get(1).setText("USD");
        ((Spinner) AppHost.find(dialog.getWindow().getDecorView(), "未设置").getParent()).setSelection(3);
        fields.get(2).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("缺货商品库存数量应为 0", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refused save, so its fields can be corrected and saved
        // again.
        assertTrue(dialog.isShowing());
        fields.get(2).setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusesATermThatFailsValidation() throws Exception {
        click("专用词");
        // A priority of 101 is outside 0–100, so the editor stays open and no terms revision is
        // written.
        saveTerm("红茶杯", "red tea cup", "101");
        assertEquals("优先级需在 0–100", ShadowToast.getTextOfLatestToast());
        assertTrue(text(), text().contains("编辑专用词"));
        assertEquals(0, a.sessionService.readKnowledge("terms").optLong("revision"));
    }

    @Test
    public void exportsTheTermsAndReadsTheExportBack() throws Exception {
        click("专用词");
        saveTerm("红茶杯", "red tea cup", "80");
        click("导出词库文件");
        // List item 0 picks the JSON export; the request code must be 612.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(612, request.requestCode);
        Uri target = Uri.parse("content://" + AUTHORITY + "/exported.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The registered output stream captures what the page writes to the chosen URI, and -1
        // (`RESULT_OK`) answers the picker.
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        shadowOf(a).receiveResult(request.intent, -1, new Intent().setData(target));
        await("export written", () -> "词库文件已导出".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject exported = new JSONObject(written.toString("UTF-8"));
        assertEquals("红茶杯", exported.getJSONArray("entries").getJSONObject(0).optString("sourceText"));

        pick("从文件导入词库", 611, "exported.json", written.toByteArray());
        await("import confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirmDialog();
        JSONObject terms = a.sessionService.readKnowledge("terms");
        // The re-import needs a confirmation, and afterwards the terms revision reads 2.
        assertEquals(2, terms.optLong("revision"));
        assertEquals("red tea cup", terms.getJSONArray("entries").getJSONObject(0).optString("targetText"));
        // Imported terms come in awaiting approval, even though the export was read back
        // unchanged.
        assertTrue(text(), text().contains("红茶杯 → red tea cup\nen · 待审批"));
    }

    @Test
    public void refusesACsvExportOfATermReadAsAFormula() throws Exception {
        click("专用词");
        saveTerm("=1+2", "three", "70");
        click("导出词库文件");
        // Item 1 is the CSV export; a term starting with "=" is refused with a toast and no picker
        // opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.idle();
        assertEquals("词条含电子表格公式前缀，请选择 JSON 导出以保持原文", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // ---- helpers ----

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A zip archive of the given (path, text) pairs, as DOCX/XLSX files are. */
    static byte[] zip(String... entries) throws Exception {
        // Entries must come in path and text pairs; each pair becomes one zip entry holding the
        // text as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(utf8(entries[i + 1]));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A plain W x H PNG image. */
    static byte[] png(int width, int height) throws Exception {
        // Filled with one opaque colour and compressed as PNG, which is lossless; the quality
        // value does not matter for PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The file text the pending draft's first entry holds for review. */
    String draftText() throws Exception {
        // Reads `entries[0].knowledgeItems[0].text` and throws if the draft has no entry.
        return ui.pendingMaterial.getJSONArray("entries").getJSONObject(0).getJSONArray("knowledgeItems")
                .getJSONObject(0).optString("text");
    }

    JSONArray products() throws Exception {
        return a.sessionService.readKnowledge("products").getJSONArray("products");
    }

    /** Fills in the first draft entry's SKU and name on the review page. */
    void reviewFirstEntry(String sku, String name) {
        // An entry with empty name and SKU is listed as "1. " plus an empty second line; in its
        // editor, field 0 is the SKU and field 1 the name.
        click("1. \n");
        List<EditText> fields = editTexts();
        fields.get(0).setText(sku);
        fields.get(1).setText(name);
        click("保存本条核对结果");
        assertTrue(text(), text().contains("1. " + name + "\n" + sku));
    }

    void confirmImport() {
        ((CheckBox) AppHost.find(root(), "已对照原文核对全部商品，确认保存为草稿")).setChecked(true);
        click("确认入库（仍需审批）");
    }

    /** Creates a product on the products page and approves it; ends on the products page. */
    void newApprovedProduct(String sku, String name) throws Exception {
        click("商品库");
        click("新建商品");
        List<EditText> fields = editTexts();
        fields.get(0).setText(sku);
        fields.get(1).setText(name);
        click("保存为草稿");
        click(name + "\n" + sku + " · 草稿待审批");
        click("审批商品");
        confirmDialog();
        assertTrue(text(), text().contains(name + "\n" + sku + " · 已审批"));
    }

    /** Adds a term through the terms page's editor. */
    void saveTerm(String source, String target, String priority) {
        click("新增词条");
        List<EditText> fields = editTexts();
        fields.get(0).setText(source);
        fields.get(1).setText(target);
        // Field 3 holds the priority; field 2 is left as it is.
        fields.get(3).setText(priority);
        click("保存为待审批");
    }

    /** Saves the cloud recognition key on the import page's settings, then is back on the import page. */
    void saveOcrKey() {
        click("资料导入");
        click("云端识别设置");
        // Field 1 of the recognition settings takes the key.
        editTexts().get(1).setText(QWEN_KEY);
        click("保存识别设置");
    }

    AlertDialog uploadDialog() {
        // The dialog may open only after the picked file is processed, so this polls until a
        // dialog is showing.
        await("upload dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void consentAndStart(AlertDialog dialog) {
        ((CheckBox) AppHost.find(dialog.getWindow().getDecorView(), "我有权处理此资料，同意本次上传并按服务商用量付费")).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void confirmDialog() {
        // Idling afterwards lets the button's work and any toast run before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Clicks LABEL (a picker button), answers the picker it opens with a document named NAME. */
    void pick(String label, int requestCode, String name, byte[] content) {
        click(label);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker opened", request);
        assertEquals(requestCode, request.requestCode);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        shadowOf(a).receiveResult(request.intent, -1, new Intent().setData(uri));
        AppHost.idle();
    }

    /** Waits for CONDITION; on a time-out tells the last toast and the service's message too. */
    void await(String what, java.util.function.BooleanSupplier condition) {
        try {
            // On timeout, the latest toast and the service status message are added to the failure
            // message.
            AppHost.await(a, what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\ntoast: " + ShadowToast.getTextOfLatestToast()
                    + "\nstatus: " + a.sessionService.status.message);
        }
    }

    List<EditText> editTexts() {
        List<EditText> out = new ArrayList<>();
        LiveCommentsTest.collect(root(), out);
        return out;
    }

    View root() {
        return a.getWindow().getDecorView();
    }

    String text() {
        return AppHost.screenText(root());
    }

    void click(String label) {
        // Finds the control by its visible text and fails with a dump of the screen text if
        // nothing matches.
        View view = AppHost.find(root(), label);
        assertNotNull("no control " + label + "; screen:\n" + text(), view);
        view.performClick();
        AppHost.idle();
    }

    /** The system document provider's part: the names of picked files (their bytes are registered streams). */
    public static final class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
