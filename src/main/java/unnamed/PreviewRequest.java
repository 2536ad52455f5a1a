/*
 * One request type in three forms, chosen by kind, that reuses its Object fields with different
 * types in each form. As a RequestHandler it passes six strings to the membership client for a
 * hosted quote. As a JsonSource, the default branch reviews a message and returns the preview's
 * fields as JSON. The kind 1 branch runs an automated reply: review, consume an entitlement
 * through the language detector, then send. Each branch casts its fields on the assumption that
 * the matching constructor set them.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewRequest implements RequestHandler, JsonSource {

    // Selects which of the three request forms this instance carries.
    public final int kind;
    /**
     * Holds a SessionService in kind 1 and a String in the other forms.
     */
    public final Object primary;
    /**
     * Holds a ConnectionReadyCheck in kind 1 and a String in the other forms.
     */
    public final Object secondaryStr;
    public final String sourceLanguage;
    public final String targetLanguage;
    /**
     * Holds an Entitlement in kind 1, a String in kind 0 and a JSONObject in kind 2.
     */
    public final Object extra;
    public final String sessionKey;

    public PreviewRequest(SessionService sessionService, ConnectionReadyCheck connectionReadyCheck, String sourceLanguage, String targetLanguage, Entitlement entitlement, String sessionKey) {
        this.kind = 1;
        this.primary = sessionService;
        this.secondaryStr = connectionReadyCheck;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.extra = entitlement;
        this.sessionKey = sessionKey;
    }

    @Override
    public final JSONObject readJson(TranslationChatClient translationChatClient) throws IOException, JSONException {
        switch (kind) {
            // The default branch reads primary and secondaryStr as strings and extra as JSON,
            // which is how the kind 2 constructor stores them.
            default: {
                String primaryText = (String) primary;
                JSONObject payload = (JSONObject) extra;
                String secondaryStr = (String) this.secondaryStr;
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                CacheEntry cacheEntry = translationChatClient.reviewAndSendMessage(this.sourceLanguage, this.targetLanguage, this.sessionKey, primaryText, payload, secondaryStr, null, false);
                // Copies the reviewed entry's id, texts, review flag, safety data and expiry into
                // the JSON returned to the caller.
                return new JSONObject().put("previewId", cacheEntry.previewId).put("sourceText", cacheEntry.sourceText).put("translatedText", cacheEntry.translatedText).put("safetyReviewRequired", cacheEntry.requiresReview).put("safety", new JSONObject(cacheEntry.safety)).put("expiresAt", cacheEntry.expiresAt);
            }
            case 1: {
                SessionService sessionService = (SessionService) primary;
                ConnectionReadyCheck connectionReadyCheck = (ConnectionReadyCheck) secondaryStr;
                String source = sourceLanguage;
                String target = targetLanguage;
                Entitlement entitlement = (Entitlement) extra;
                String key = sessionKey;
                LanguageDetector languageDetector = sessionService.autoReplyEngine;
                // Any exception in this block, including the stop errors thrown here, releases the
                // entitlement before it is rethrown.
                try {
                    // Readiness is checked before and after the entitlement is read, and again
                    // after the review. A stop at any of these points fails with
                    // CHAT_AUTOMATION_STOPPED before anything is sent.
                    if (!connectionReadyCheck.getAsBoolean()) { throw new IOException("CHAT_AUTOMATION_STOPPED"); }
                    String label = entitlement.label;
                    String desc = entitlement.plan.code;
                    translationChatClient.getClass();
                    if (!connectionReadyCheck.getAsBoolean()) { throw new IOException("CHAT_AUTOMATION_STOPPED"); }
                    // Here the entitlement's label and plan code fill the slots that the default
                    // branch fills with sessionKey and the text.
                    CacheEntry cacheEntry = translationChatClient.reviewAndSendMessage(source, target, label, desc, null, "neutral", connectionReadyCheck, true);
                    // If consume returns false, the request also stops before the send. sessionKey
                    // is used only in this call.
                    if (!connectionReadyCheck.getAsBoolean() || !languageDetector.consume(entitlement, sessionService.accountKey(), key, cacheEntry.translatedText)) { throw new IOException("CHAT_AUTOMATION_STOPPED"); }
                    // The message is sent with the preview id from the review just made.
                    return translationChatClient.sendChatMessage(cacheEntry.previewId, false, connectionReadyCheck);
                } catch (Exception e) { languageDetector.release(entitlement); throw e; }
            }
        }
    }

    @Override
    public final ApiResult handle(MembershipApiClient membershipApiClient) throws MembershipException, JSONException {
        // These casts hold for the kind 0 form, where all three fields are strings.
        String primaryText = (String) primary;
        String secondaryText = (String) secondaryStr;
        String extraText = (String) extra;
        HttpClient clientConfig = SessionService.HTTP_CLIENT;
        return membershipApiClient.requestHostedQuote(sourceLanguage, targetLanguage, sessionKey, primaryText, secondaryText, extraText);
    }

    public PreviewRequest(String sourceLanguage, String targetLanguage, String sessionKey, String primary, String secondary, String extra) {
        this.kind = 0;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.sessionKey = sessionKey;
        this.primary = primary;
        this.secondaryStr = secondary;
        this.extra = extra;
    }

    /**
     * Kind 2 takes the JSON before the second string, and stores them in extra and secondaryStr.
     */
    public PreviewRequest(String sourceLanguage, String targetLanguage, String sessionKey, String primary, JSONObject jsonObject, String secondary) {
        this.kind = 2;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.sessionKey = sessionKey;
        this.primary = primary;
        this.extra = jsonObject;
        this.secondaryStr = secondary;
    }
}
