/*
 * Does one of two jobs, chosen by the constructor that built it, and both jobs share one set of
 * untyped fields. Built with a SessionService, handle fetches the hosted catalog and, in trial
 * mode, the wallet balance. After each remote call it checks that the session and process are
 * still current, then builds a quote and fetches a valid one, reporting any failure code back
 * through a one-slot array. Built with a ProductKnowledgeUi, run asks the session for a product
 * import preview and keeps that preview only when it carries a draft token.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DraftRecognitionTask implements JsonAction, RequestHandler {
    public final Object owner;
    public final long revision;
    public final Object targetLanguage;
    public final JSONObject sourceLanguage;
    public final Object expectedRevision;

    /**
     * Constructor for run. The text blocks go into expectedRevision and the target into
     * targetLanguage, whatever the field names say.
     */
    public DraftRecognitionTask(ProductKnowledgeUi owner, long revision, JSONObject sourceLanguage, JSONArray textBlocks, JSONObject target) {
        this.owner = owner;
        this.revision = revision;
        this.sourceLanguage = sourceLanguage;
        this.expectedRevision = textBlocks;
        this.targetLanguage = target;
    }

    @Override
    public ApiResult handle(MembershipApiClient api) throws JSONException, MembershipException {
        SessionService service = (SessionService) owner;
        final long seq = revision;
        final String process = (String) targetLanguage;
        final JSONObject request = sourceLanguage;
        final String[] failureCode = (String[]) expectedRevision;
        try {
            final JSONObject catalog = (JSONObject) api.fetchHostedCatalog().body;
            // Checked again after every remote call, so a result that arrives after the session or
            // process was replaced is reported as MEMBERSHIP_REQUEST_STALE instead of being used.
            if (!service.isCurrentSession(seq, process)) {
                throw new MembershipException("MEMBERSHIP_REQUEST_STALE", false);
            }
            // Only trial mode needs the available balance, and trial is also the default when mode
            // is missing; any other mode passes null to buildQuote.
            final String walletBalance = "trial".equals(request.optString("mode", "trial"))
                ? ((JSONObject) api.fetchWalletBalance().body).getString("available_micro") : null;
            if (!service.isCurrentSession(seq, process)) {
                throw new MembershipException("MEMBERSHIP_REQUEST_STALE", false);
            }
            RouteSelection payload = TranslationRouteUtils.buildQuote(catalog, request, walletBalance);
            // The session check is handed over as a callable, not a fixed result, so it can be
            // evaluated again.
            return TranslationRouteUtils.fetchValidQuote(
                new ResponseStep(api, payload),
                () -> service.isCurrentSession(seq, process),
                new Reviewer(0));
        } catch (Exception error) {
            // The failure code is written into the caller's array before the exception is rethrown
            // unchanged; any exception that is not a MembershipException records an empty code.
            failureCode[0] = error instanceof MembershipException
                ? ((MembershipException) error).code : "";
            throw error;
        }
    }

    @Override
    public void run() {
        ProductKnowledgeUi self = (ProductKnowledgeUi) owner;
        JSONArray textBlocks = (JSONArray) expectedRevision;
        JSONObject target = (JSONObject) targetLanguage;
        // The revision is recorded before the preview call and then passed to it as an int;
        // toIntExact throws when the value is outside int range.
        self.lastTimestamp = revision;
        SessionService session = self.session;
        JSONObject response = session.previewProductImport(
            sourceLanguage, textBlocks, target,
            Math.toIntExact(revision));
        self.pendingMaterial = response;
        // A non-empty draft token means the preview was taken as a draft, so the review notice is
        // put in lastError and the terms are reloaded.
        if (!response.optString("draftToken").isEmpty()) {
            self.lastError =
                "云端识别结果，请逐项对照原文核对商品、规格、价格与库存。确认后仅保存为草稿。";
            self.reloadTerms();
            return;
        }
        // Without a token, the pending material is cleared first, so no stale preview stays behind
        // the illegal-argument failure.
        self.pendingMaterial = null;
        RequestHandler2.failIllegalArgument("资料已变化，识别结果未入库，请重新核对");
    }

    /**
     * Constructor for handle. The process goes into targetLanguage, the request into
     * sourceLanguage and the failure-code array into expectedRevision.
     */
    public DraftRecognitionTask(SessionService owner, long revision, String process, JSONObject request, String[] failureCode) {
        this.owner = owner;
        this.revision = revision;
        this.targetLanguage = process;
        this.sourceLanguage = request;
        this.expectedRevision = failureCode;
    }
}
