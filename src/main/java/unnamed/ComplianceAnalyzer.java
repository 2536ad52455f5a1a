/*
 * Compares a Chinese source sentence with its translation and reports, as JSON, whether numbers,
 * units, model codes, negation and business-risk terms still agree, and which approved market
 * rules match. analyzeNumericConsistency validates both texts and runs extractSignals on each
 * side. It compares the resulting SignalCatalog lists, first as multisets and then in order,
 * checks negation polarity per concept with analyzeNegationSignals, and folds everything into a
 * speech gate where reasons block and warnings only ask for review. checkMarketCompliance starts
 * from that result, evaluates the supplied rule data for both sides through evaluateRules, appends
 * rule hits to the same gate arrays and rebuilds the gate. The numberWords map, filled once at
 * class load, backs all English number parsing.
 */
package unnamed;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Its methods share the constant tables below and the numberWords map,
 * and keep no state between calls in fields of their own.
 */
public abstract class ComplianceAnalyzer {
    /**
     * Maps each canonical unit code to a regex of its Chinese and English spellings. English
     * spellings are wrapped in \b, which compileWordPattern rewrites to an ASCII-only boundary,
     * while the Han-character alternatives have no boundary at all. extractSignals scans every row
     * and resolves overlaps by position, so row order does not matter there. unitNameOf returns
     * the first row whose regex matches the whole word, so an earlier row wins there.
     */
    public static final String[][] measureUnitPatterns = {{"ml", "(?:\u6beb\u5347|\\b(?:millilit(?:er|re)s?|ml)\\b)"},
            {"l", "(?:\u5347|\\b(?:lit(?:er|re)s?|l)\\b)"},
            {"kg", "(?:\u516c\u65a4|\u5343\u514b|\\b(?:kilograms?|kilogrammes?|kgs?|kg)\\b)"},
            {"g", "(?:\u514b|\\b(?:grams?|grammes?|g)\\b)"},
            {"cm", "(?:\u5398\u7c73|\\b(?:centimet(?:er|re)s?|cms?|cm)\\b)"},
            {"m", "(?:\u7c73|\\b(?:met(?:er|re)s?|m)\\b)"}, {"piece", "(?:\u4ef6|\\b(?:pieces?|items?|pcs?)\\b)"},
            {"set", "(?:\u5957|\\bsets?\\b)"}, {"pair", "(?:\u53cc|\\bpairs?\\b)"},
            {"bottle", "(?:\u74f6|\\bbottles?\\b)"}, {"box", "(?:\u76d2|\\bboxes?\\b)"},
            {"pack", "(?:\u5305|\u888b|\\b(?:packs?|bags?)\\b)"}, {"hour", "(?:\u5c0f\u65f6|\\b(?:hours?|hrs?)\\b)"},
            {"minute", "(?:\u5206\u949f|\\b(?:minutes?|mins?)\\b)"}, {"second", "(?:\u79d2|\\b(?:seconds?|secs?)\\b)"},
            {"day", "(?:\u5929|\\bdays?\\b)"},
            {"currency-cny", "(?:\u4eba\u6c11\u5e01|\u5757\u94b1|\u5143|\\b(?:yuan|renminbi)\\b)"},
            {"currency-usd", "(?:\u7f8e\u5143|\u7f8e\u91d1|\\b(?:US\\s+dollars?|dollars?)\\b)"}};
    // Each entry: code, label, Chinese negative, Chinese positive, English negative, English positive
    public static final String[][] riskCategories = {{"support", "\u652f\u6301\u6216\u80fd\u529b",
            "(?:\u4e0d(?:\u518d)?\u652f\u6301|\u65e0\u6cd5|\u4e0d\u80fd|\u4e0d\u53ef(?:\u4ee5)?|\u4e0d\u53ef\u4ee5|\u6ca1\u6cd5)",
            "(?:\u652f\u6301|\u53ef\u4ee5|\u80fd\u591f)",
            "\\b(?:do(?:es)? not support|cannot|can not|can't|unable to|unsupported|not supported|is not available|isn't available)\\b",
            "\\b(?:supports?|can|able to|available)\\b"},
            {"stock", "\u5e93\u5b58\u6216\u53ef\u7528\u6027",
            "(?:\u6ca1(?:\u6709)?(?:\u73b0\u8d27|\u5e93\u5b58|\u8d27)|\u65e0(?:\u73b0\u8d27|\u5e93\u5b58|\u8d27)|\u7f3a\u8d27|\u552e\u7f44|\u4e0d(?:\u518d)?\u6709\u8d27|\u6682\u65e0(?:\u73b0\u8d27|\u5e93\u5b58)|\u5e93\u5b58\u4e0d\u8db3)",
            "(?:\u6709\u8d27|\u73b0\u8d27|\u6709\u5e93\u5b58|\u5e93\u5b58\u5145\u8db3|\u8fd8\u6709\u8d27|\u8fd8\u6709\u5e93\u5b58)",
            "\\b(?:out of stock|sold out|no stock|not in stock|unavailable)\\b", "\\b(?:in stock|available|stocked)\\b"},
            {"containment", "\u5305\u542b\u6216\u6210\u5206",
            "(?:\u4e0d\u542b|\u4e0d\u5305\u542b|\u6ca1\u6709(?:\u542b|\u5305\u542b|\u5e26)|\u65e0(?:\u7cd6|\u9152\u7cbe|\u9999\u7cbe|\u6dfb\u52a0\u5242|\u9632\u8150\u5242|\u9eb8\u8d28|\u4e73\u7cd6)|\u96f6(?:\u7cd6|\u6dfb\u52a0))",
            "(?:\u542b\u6709|\u5305\u542b|\u5e26\u6709|\u6dfb\u52a0\u4e86|\u542b(?=[\u7cd6\u9152\u7cbe\u9999\u7cbe\u6dfb\u52a0\u5242\u9632\u8150\u5242\u9eb8\u8d28\u4e73\u7cd6]))",
            "\\b(?:do(?:es)? not contain|not contain|do(?:es)? not include|not include|contains? no|without|free[- ]of|zero[- ](?:sugar|alcohol))\\b",
            "\\b(?:contains?|includes?|with)\\b"},
            {"shipping", "\u53d1\u8d27\u6216\u914d\u9001",
            "(?:\u4e0d(?:\u4f1a|\u80fd|\u53ef)?\u53d1\u8d27|\u65e0\u6cd5\u53d1\u8d27|\u672a\u53d1\u8d27|\u6682\u505c\u53d1\u8d27|\u4e0d\u5305\u90ae|\u4e0d\u914d\u9001)",
            "(?:(?:\u4eca\u5929|\u660e\u5929|\u5f53\u5929|\u7acb\u5373|\u53ef\u4ee5|\u4f1a|\u80fd)?\u53d1\u8d27|\u5305\u90ae|\u914d\u9001)",
            "\\b(?:will not ship|won't ship|do(?:es)? not ship|cannot ship|can't ship|not shipped|no shipping|do(?:es)? not deliver|no free shipping)\\b",
            "\\b(?:will ship|ships?|shipped|shipping|delivers?|delivered|free shipping)\\b"},
            {"returns", "\u9000\u6b3e\u6216\u9000\u6362",
            "(?:\u4e0d(?:\u652f\u6301)?(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u4e0d\u80fd(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u4e0d\u53ef(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u62d2\u7edd(?:\u9000\u6b3e|\u9000\u8d27)|\u4e0d\u63a5\u53d7\u9000\u8d27)",
            "(?:\u652f\u6301(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u53ef\u4ee5(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u53ef(?:\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)|\u63a5\u53d7\u9000\u8d27|\u9000\u6b3e|\u9000\u8d27|\u9000\u6362)",
            "\\b(?:no refunds?|non[- ]refundable|not refundable|cannot refund|can't refund|do(?:es)? not support refunds?|do(?:es)?n't accept returns?|no returns?|not returnable)\\b",
            "\\b(?:refunds?|refundable|returns?|returnable|accepts? returns?)\\b"},
            {"waterproof", "\u9632\u6c34\u80fd\u529b",
            "(?:\u4e0d\u9632\u6c34|\u4e0d\u80fd\u9632\u6c34|\u4e0d\u5177\u5907\u9632\u6c34|\u65e0\u9632\u6c34)",
            "(?:\u9632\u6c34|\u5177\u5907\u9632\u6c34)",
            "\\b(?:not waterproof|isn't waterproof|non[- ]waterproof|not water[- ]resistant)\\b",
            "\\b(?:waterproof|water[- ]resistant)\\b"},
            {"preference", "\u559c\u597d\u6216\u5efa\u8bae",
            "(?:\u4e0d\u559c\u6b22|\u4e0d\u60f3\u8981|\u4e0d\u63a8\u8350|\u4e0d\u5efa\u8bae)",
            "(?:\u559c\u6b22|\u60f3\u8981|\u63a8\u8350|\u5efa\u8bae)",
            "\\b(?:do(?:es)? not like|don't like|doesn't like|dislike|do(?:es)? not want|don't want|doesn't want|do(?:es)? not recommend|not recommended|advise against)\\b",
            "\\b(?:likes?|wants?|recommends?|recommended|suggests?|suggested)\\b"},
            {"identity", "\u5224\u65ad\u6216\u5f52\u5c5e", "(?:\u4e0d\u662f|\u5e76\u975e)", "(?:\u662f|\u5c5e\u4e8e)",
            "\\b(?:is not|isn't|are not|aren't|do(?:es)? not belong)\\b", "\\b(?:is|are|belongs? to)\\b"},
            {"possession", "\u5177\u6709\u6216\u914d\u5907",
            "(?:\u6ca1\u6709|\u4e0d\u5e26|\u65e0(?:\u4fdd\u4fee|\u914d\u4ef6|\u8d60\u54c1|\u7535\u6c60|\u5145\u7535\u5668))",
            "(?:\u6709|\u5e26\u6709|\u914d\u6709|\u9644\u5e26)",
            "\\b(?:do(?:es)? not have|doesn't have|don't have|has no|have no|without)\\b",
            "\\b(?:has|have|comes? with)\\b"}};
    /**
     * Holds the English words zero to nineteen and the tens twenty to ninety with their Integer
     * values, filled by the static block at the end of the class. hundred and thousand are not
     * keys, which is how englishWordsToNumber tells multipliers from addends. It is a raw HashMap,
     * so readers cast values to Integer.
     */
    public static final HashMap numberWords = new HashMap<>();

    /**
     * Runs the full deterministic check and then layers approved market rules on top. requestTime
     * is compared directly with each rule's validFrom and validUntil, so it must use the same time
     * unit as the rule data. The result is the analyzeNumericConsistency object with
     * policyAnalysisVersion and marketCompliance added, the speechGate replaced and
     * requiresSafetyConfirmation recomputed.
     */
    public static JSONObject checkMarketCompliance(long requestTime, String sourceText, String translationText, String targetLanguage, String marketCode, JSONObject marketRulesData) throws JSONException {
        // Both texts and the target language are validated inside this call, before the market
        // code is checked, so an invalid text is reported first.
        JSONObject analysis = analyzeNumericConsistency(sourceText, translationText, targetLanguage);
        String language = normalizeLanguageTag(targetLanguage);
        // The market code must be non-blank and, before trimming, at most 40 characters. On
        // failure the error goes through RequestHandler2.failIllegalArgument and the method
        // returns null.
        if (marketCode == null || marketCode.trim().isEmpty() || marketCode.length() > 40) {
            RequestHandler2.failIllegalArgument("\u5e02\u573a\u6807\u8bc6\u65e0\u6548");
            return null;
        }
        // Lowercased with Locale.ROOT so rule markets compare exactly; for example " US " becomes
        // "us". A rule applies only if it stores the same lowercase code or "global".
        String market = marketCode.trim().toLowerCase(Locale.ROOT);
        // The source side is always evaluated as language zh. The translation side uses the full
        // normalized tag, such as en-us, rather than the primary subtag used by the numeric check,
        // and evaluateRules compares rule languages by exact equality.
        JSONObject sourceRules = evaluateRules(requestTime, sourceText.trim(), market, "zh", "source", marketRulesData);
        JSONObject translationRules = evaluateRules(requestTime, translationText.trim(), market, language, "translation", marketRulesData);
        // These are the live arrays inside the numeric gate. addMarketMatches appends to them in
        // place, and the rebuilt gate below reuses the same arrays, so local and market entries
        // end up together.
        JSONObject currentGate = analysis.getJSONObject("speechGate");
        JSONArray reasons = currentGate.getJSONArray("reasons");
        JSONArray warnings = currentGate.getJSONArray("warnings");
        addMarketMatches(sourceRules, reasons, warnings);
        addMarketMatches(translationRules, reasons, warnings);
        // The gate is rebuilt after market hits are merged, so its status and blockVoice reflect
        // both the local checks and high-risk approved rules.
        JSONObject speechGate = buildSpeechGate(reasons, warnings, "local-business-and-approved-market-rules");
        // Outcome precedence is flagged if either side matched a rule, otherwise unknown if either
        // side had no usable rules, otherwise no-match. For example, a source of no-match and a
        // translation of unknown gives unknown.
        String overallOutcome = "flagged";
        if (!sourceRules.optBoolean("flagged") && !translationRules.optBoolean("flagged")) {
            if (!"unknown".equals(sourceRules.optString("outcome")) && !"unknown".equals(translationRules.optString("outcome"))) {
                overallOutcome = "no-match";
            } else {
                overallOutcome = "unknown";
            }
        }
        String overallRisk;
        // Takes the higher-ranked risk and prefers the source on ties. For example, source none
        // (rank 0) with translation low (rank 1) gives low, and medium on both sides gives the
        // source's medium.
        if (riskLevelRank(sourceRules.optString("overallRisk")) >= riskLevelRank(translationRules.optString("overallRisk"))) {
            overallRisk = sourceRules.optString("overallRisk");
        } else {
            overallRisk = translationRules.optString("overallRisk");
        }
        // When either side is unknown and no rule raised low, medium or high, the rank-0 value
        // (such as none) is replaced by unknown. This keeps the summary from suggesting a clean
        // result.
        if ("unknown".equals(overallOutcome) && riskLevelRank(overallRisk) == 0) {
            overallRisk = "unknown";
        }
        // Lists the scopes that ended unknown or no-match; a flagged scope appears in neither
        // list.
        JSONArray unknownScopes = new JSONArray();
        JSONArray noMatchScopes = new JSONArray();
        JSONObject[] scopeResults = {sourceRules, translationRules};
        for (int i = 0; i < 2; i++) {
            JSONObject scopeResult = scopeResults[i];
            if ("unknown".equals(scopeResult.optString("outcome"))) {
                unknownScopes.put(scopeResult.optString("scope"));
            }
            if ("no-match".equals(scopeResult.optString("outcome"))) {
                noMatchScopes.put(scopeResult.optString("scope"));
            }
        }
        // The fixed false and zero fields declare that this layer neither confirms compliance nor
        // acts on the text. complianceConfirmed is always false here and must not be read as a
        // pass.
        JSONObject marketCompliance = new JSONObject().put("overallOutcome", overallOutcome).put("overallRisk", overallRisk)
                .put("source", sourceRules).put("translation", translationRules).put("unknownScopes", unknownScopes)
                .put("noMatchScopes", noMatchScopes).put("complianceConfirmed", false).put("authorityValidated", false)
                .put("automaticAction", "none").put("textModified", false).put("sent", false)
                .put("inputPersisted", false).put("cloudCalls", 0)
                .put("disclaimer",
                "\u89c4\u5219\u547d\u4e2d\u4ec5\u4f5c\u98ce\u9669\u63d0\u793a\uff0c\u4e0d\u6784\u6210\u6cd5\u5f8b\u610f\u89c1");
        // This must run after speechGate is rebuilt, because needsSafetyConfirmation reads
        // blockVoice from the gate passed in. The numeric and risk inputs come unchanged from the
        // earlier analysis.
        return analysis.put("policyAnalysisVersion", 1).put("marketCompliance", marketCompliance).put("speechGate", speechGate)
                .put("requiresSafetyConfirmation",
                needsSafetyConfirmation(analysis.getJSONObject("numeric"), analysis.getJSONObject("sourceRisk"),
                analysis.getJSONObject("translationRisk"), speechGate)).put("complianceConfirmed", false);
    }

    /**
     * Compares source and translation on three fronts: numeric signals, negation polarity and
     * business-risk terms. Each front produces a status of passed, review or failed with coded
     * reasons. The final gate turns failures and unverifiable facts into blocking reasons and the
     * softer cases into warnings.
     */
    public static JSONObject analyzeNumericConsistency(String sourceText, String translationText, String targetLanguage) throws JSONException {
        String source = validateSourceText(sourceText);
        String translation = validateSourceText(translationText);
        // Reduces the tag to its primary subtag, for example en-gb to en, because the numeric and
        // negation rules only separate English from every other language.
        String language = normalizeLanguageTag(targetLanguage).replaceFirst("-.*$", "");
        SignalCatalog sourceSignals = extractSignals(source);
        ArrayList sourceBindings = sourceSignals.numberUnitBindings;
        ArrayList sourceCurrency = sourceSignals.currencySymbols;
        ArrayList sourceMultipliers = sourceSignals.multipliers;
        ArrayList sourcePercentages = sourceSignals.percentages;
        ArrayList sourceNumbers = sourceSignals.numbers;
        SignalCatalog translationSignals = extractSignals(translation);
        ArrayList translationBindings = translationSignals.numberUnitBindings;
        ArrayList translationCurrency = translationSignals.currencySymbols;
        ArrayList translationMultipliers = translationSignals.multipliers;
        ArrayList translationPercentages = translationSignals.percentages;
        ArrayList translationNumbers = translationSignals.numbers;
        ArrayList translationUnits = translationSignals.units;
        JSONArray numericReasons = new JSONArray();
        ArrayList sourceUnits = sourceSignals.units;
        // Units count as mismatched only when both sides found some; a side with no recognized
        // unit is handled later as a one-sided case. The comparison ignores order but counts
        // duplicates, so [kg, g] matches [g, kg] while [kg] does not match [kg, kg].
        if (!sourceUnits.isEmpty() && !translationUnits.isEmpty() && !sameElements(sourceUnits, translationUnits)) {
            numericReasons.put(reason("units-mismatch",
                    "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u8ba1\u91cf\u5355\u4f4d\u4e0d\u4e00\u81f4\u3002"));
        }
        // Model identifiers and entity-number bindings are compared even when both sides are
        // empty. Two empty lists compare equal and add no reason.
        if (!sameElements(sourceSignals.modelIdentifiers, translationSignals.modelIdentifiers)) {
            numericReasons.put(reason("model-identifiers-mismatch",
                    "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u5546\u54c1\u578b\u53f7\u4e0d\u4e00\u81f4\u3002"));
        }
        if (!sameElements(sourceSignals.entityNumberBindings, translationSignals.entityNumberBindings)) {
            numericReasons.put(reason("entity-number-bindings-mismatch",
                    "\u5546\u54c1\u6b3e\u5f0f\u4e0e\u6570\u5b57\u7684\u5bf9\u5e94\u5173\u7cfb\u4e0d\u4e00\u81f4\u3002"));
        }
        // The labeled block lets the binding checks below assign numeric and leave early with
        // break. This skips the one-sided-unit, no-number and passed branches that follow.
        JSONObject numeric;
        numericCheck: {
            // Structural mismatches fail at once, before the number lists are compared, so their
            // reasons are the only ones reported in that case.
            if (numericReasons.length() > 0) {
                numeric = buildNumericResult("failed", numericReasons, sourceSignals, translationSignals,
                        "\u5355\u4f4d\u3001\u578b\u53f7\u6216\u5546\u54c1\u4e0e\u6570\u5b57\u7684\u5bf9\u5e94\u5173\u7cfb\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u76f4\u63a5\u4f7f\u7528\u8be5\u8bd1\u6587\u3002");
            } else if (sourceSignals.unsupportedSignals.isEmpty() && translationSignals.unsupportedSignals.isEmpty()) {
                // Exact number comparison runs only when neither side holds a form that
                // extractSignals marked unsupported, such as number words, currency codes or comma
                // decimals. Otherwise the final else below asks for review without comparing
                // numbers.
                if (!sameElements(sourceNumbers, translationNumbers)) {
                    numericReasons.put(reason("numbers-mismatch",
                            "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u963f\u62c9\u4f2f\u6570\u5b57\u4e0d\u4e00\u81f4\u3002"));
                }
                if (!sameElements(sourcePercentages, translationPercentages)) {
                    numericReasons.put(reason("percentages-mismatch",
                            "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u767e\u5206\u6bd4\u4e0d\u4e00\u81f4\u3002"));
                }
                if (!sameElements(sourceMultipliers, translationMultipliers)) {
                    numericReasons.put(reason("multipliers-mismatch",
                            "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u500d\u6570\u4e0d\u4e00\u81f4\u3002"));
                }
                if (!sameElements(sourceCurrency, translationCurrency)) {
                    numericReasons.put(reason("currency-symbols-mismatch",
                            "\u6e90\u6587\u4e0e\u8bd1\u6587\u7684\u8d27\u5e01\u7b26\u53f7\u4e0d\u4e00\u81f4\u3002"));
                }
                // Any multiset difference among numbers, percentages, multipliers or currency
                // symbols fails the check. Every mismatching kind is collected before the result
                // is built.
                if (numericReasons.length() > 0) {
                    numeric = buildNumericResult("failed", numericReasons, sourceSignals, translationSignals,
                            "\u6570\u503c\u4fe1\u606f\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u76f4\u63a5\u4f7f\u7528\u8be5\u8bd1\u6587\u3002");
                } else if (sourceNumbers.equals(translationNumbers) && sourcePercentages.equals(translationPercentages)
                        && sourceMultipliers.equals(translationMultipliers) && sourceCurrency.equals(translationCurrency)) {
                    // Reaching this point means the lists hold the same elements in the same
                    // order, because List.equals is order-sensitive. The same elements in a
                    // different order go to the numeric-order-changed branch.
                    if (!sourceUnits.isEmpty() && !translationUnits.isEmpty()) {
                        // Complete means every unit on each side is bound to exactly one adjacent
                        // number. extractSignals adds a binding only for a single adjacent number,
                        // and a unit reached only through a per word adds none. For example, "5 kg
                        // 3" yields units [kg] but no binding, because two numbers sit next to kg.
                        boolean bindingsComplete = sourceBindings.size() == sourceUnits.size() && translationBindings.size() == translationUnits.size();
                        // With complete bindings on both sides, a different pairing fails even
                        // though numbers and units agree separately. For example, "2 kg, 5 g"
                        // against "2 g, 5 kg" gives 2:kg, 5:g against 2:g, 5:kg.
                        if (bindingsComplete && !sameElements(sourceBindings, translationBindings)) {
                            numeric = buildNumericResult("failed",
                                    numericReasons.put(reason("number-unit-bindings-mismatch",
                                    "\u6e90\u6587\u4e0e\u8bd1\u6587\u4e2d\u6570\u5b57\u5bf9\u5e94\u7684\u8ba1\u91cf\u5355\u4f4d\u4e0d\u4e00\u81f4\u3002")),
                                    sourceSignals, translationSignals,
                                    "\u6570\u5b57\u4e0e\u8ba1\u91cf\u5355\u4f4d\u7684\u5bf9\u5e94\u5173\u7cfb\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u76f4\u63a5\u4f7f\u7528\u8be5\u8bd1\u6587\u3002");
                            break numericCheck;
                        }
                        // Incomplete bindings matter only when a side has more than one unit. With
                        // a single unit there is no pairing to confuse, so the flow continues to
                        // the checks below.
                        if (!bindingsComplete && (sourceUnits.size() > 1 || translationUnits.size() > 1)) {
                            numeric = buildNumericResult("review",
                                    numericReasons.put(reason("number-unit-bindings-unverified",
                                    "\u5b58\u5728\u591a\u4e2a\u8ba1\u91cf\u5355\u4f4d\uff0c\u4f46\u65e0\u6cd5\u5b8c\u6574\u786e\u8ba4\u5404\u5355\u4f4d\u4e0e\u6570\u5b57\u7684\u5bf9\u5e94\u5173\u7cfb\u3002")),
                                    sourceSignals, translationSignals,
                                    "\u6570\u5b57\u4e0e\u8ba1\u91cf\u5355\u4f4d\u7684\u5bf9\u5e94\u5173\u7cfb\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
                            break numericCheck;
                        }
                    }
                    // Exactly one side has units. The case is coded
                    // target-unit-language-unsupported when four conditions hold: the
                    // translation's language is not English, the translation lost every unit, no
                    // source unit is a currency, and each number in the translation is directly
                    // followed by a letter-only word of at most 32 letters. In every other case it
                    // becomes unsupported-numeric-expression. Both codes lead to review.
                    if (sourceUnits.isEmpty() != translationUnits.isEmpty()) {
                        boolean targetUnitsUnsupported = false;
                        if (!"en".equals(language) && !sourceUnits.isEmpty() && translationUnits.isEmpty()
                                && sourceUnits.stream().noneMatch(unit -> String.valueOf(unit).startsWith("currency-"))) {
                            // NFKC turns full-width digits into ASCII so the digit regex below can
                            // see them.
                            String normalizedTranslation = Normalizer.normalize(translation, Normalizer.Form.NFKC);
                            Matcher numberMatcher = compileWordPattern("[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?").matcher(normalizedTranslation);
                            // Every number must be followed by a word that may be a unit in the target language
                            boolean everyNumberHasWord = false;
                            // The word test runs on the text after each number and stops at the
                            // first failure. A translation with no digit number never enters the
                            // loop and leaves the flag false.
                            while (numberMatcher.find()) {
                                if (!AppUtil.matchesPattern("^\\s*[\\p{L}]{1,32}(?!\\p{L})", normalizedTranslation.substring(numberMatcher.end()))) {
                                    everyNumberHasWord = false;
                                    break;
                                }
                                everyNumberHasWord = true;
                            }
                            targetUnitsUnsupported = everyNumberHasWord;
                        }
                        numericReasons.put(reason(targetUnitsUnsupported ? "target-unit-language-unsupported" : "unsupported-numeric-expression",
                                targetUnitsUnsupported
                                ? "\u76ee\u6807\u8bed\u8a00\u5355\u4f4d\u8bcd\u5f62\u5c1a\u672a\u7eb3\u5165\u672c\u5730\u8bcd\u5178\uff1b\u6570\u5b57\u4e00\u81f4\uff0c\u4f46\u5355\u4f4d\u4ecd\u9700\u4eba\u5de5\u590d\u6838\u3002"
                                : "\u4ec5\u4e00\u4fa7\u4fdd\u7559\u4e86\u53ef\u8bc6\u522b\u7684\u8ba1\u91cf\u5355\u4f4d\uff0c\u65e0\u6cd5\u53ef\u9760\u786e\u8ba4\u662f\u5426\u4e3a\u81ea\u7136\u7701\u7565\u3002"));
                        numeric = buildNumericResult("review", numericReasons, sourceSignals, translationSignals,
                                "\u8ba1\u91cf\u5355\u4f4d\u8868\u8fbe\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
                    } else if (sourceNumbers.isEmpty() && translationNumbers.isEmpty()) {
                        // Units agree or are absent, and neither side has any number, so there is
                        // nothing numeric to verify. The gate later turns this into a warning
                        // only.
                        numeric = buildNumericResult("review",
                                numericReasons.put(reason("no-verifiable-number",
                                "\u6ca1\u6709\u53ef\u7531\u672c\u5730\u89c4\u5219\u6838\u5bf9\u7684\u963f\u62c9\u4f2f\u6570\u5b57\u3002")),
                                sourceSignals, translationSignals,
                                "\u6ca1\u6709\u53ef\u81ea\u52a8\u786e\u8ba4\u7684\u6570\u503c\u8bc1\u636e\uff0c\u8bf7\u6309\u4e1a\u52a1\u9700\u8981\u4eba\u5de5\u590d\u6838\u3002");
                    } else {
                        // A pass here only means the numeric facts match; the message itself says
                        // the whole translation is not thereby approved.
                        numeric = buildNumericResult("passed", numericReasons, sourceSignals, translationSignals,
                                "\u6570\u5b57\u3001\u767e\u5206\u6bd4\u548c\u8d27\u5e01\u7b26\u53f7\u4e00\u81f4\uff1b\u8fd9\u4e0d\u4ee3\u8868\u6574\u53e5\u7ffb\u8bd1\u5df2\u7ecf\u901a\u8fc7\u3002");
                    }
                } else {
                    // The multisets are the same but the order differs, for example source [10,
                    // 20] against translation [20, 10]. The code then cannot tell which number
                    // belongs to which item.
                    numeric = buildNumericResult("review",
                            numericReasons.put(reason("numeric-order-changed",
                            "\u6570\u503c\u96c6\u5408\u76f8\u540c\u4f46\u51fa\u73b0\u987a\u5e8f\u53d8\u5316\uff0c\u65e0\u6cd5\u786e\u8ba4\u5bf9\u5e94\u5173\u7cfb\u3002")),
                            sourceSignals, translationSignals,
                            "\u6570\u503c\u5bf9\u5e94\u5173\u7cfb\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
                }
            } else {
                // Any unsupported signal on either side skips all number comparison and asks for
                // review.
                numeric = buildNumericResult("review",
                        numericReasons.put(reason("unsupported-numeric-expression",
                        "\u5b58\u5728\u6587\u5b57\u6570\u5b57\u3001\u8d27\u5e01\u4ee3\u7801\u6216\u4e0d\u786e\u5b9a\u6570\u5b57\u683c\u5f0f\uff0c\u65e0\u6cd5\u4ec5\u9760\u672c\u5730\u89c4\u5219\u786e\u8ba4\u3002")),
                        sourceSignals, translationSignals,
                        "\u6570\u503c\u8868\u8fbe\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
            }
        }
        // Negation patterns run on NFKC text. The translation also maps the right single quotation
        // mark to an apostrophe, so contractions typed with it match the English patterns written
        // with '.
        Normalizer.Form form = Normalizer.Form.NFKC;
        // The source always uses the Chinese patterns (zh is true); language only affects the
        // translation side.
        JSONObject sourceNegation = analyzeNegationSignals(Normalizer.normalize(source, form), language, true);
        JSONObject translationNegation = analyzeNegationSignals(Normalizer.normalize(translation, form).replace('\u2019', '\''), language, false);
        JSONArray negationReasons = new JSONArray();
        JSONObject negation;
        // Only English translations get automatic negation comparison. Any other primary language
        // goes straight to review with a fixed reason.
        if (!"en".equals(language)) {
            negation = buildNegationResult("review",
                    negationReasons.put(reason("negation-target-language-unsupported",
                    "\u5f53\u524d\u672c\u5730\u5426\u5b9a\u89c4\u5219\u53ea\u652f\u6301\u4e2d\u6587\u5230\u82f1\u6587\uff1b\u5176\u4ed6\u76ee\u6807\u8bed\u8a00\u4e0d\u865a\u6784\u81ea\u52a8\u901a\u8fc7\uff0c\u7531\u4eba\u5de5\u590d\u6838\u3002")),
                    sourceNegation, translationNegation,
                    "\u5f53\u524d\u76ee\u6807\u8bed\u8a00\u7684\u5426\u5b9a\u542b\u4e49\u5c1a\u65e0\u672c\u5730\u786e\u5b9a\u6027\u89c4\u5219\uff0c\u4ec5\u63d0\u793a\u4eba\u5de5\u590d\u6838\u3002");
        } else if (sourceNegation.optBoolean("languageSignalDetected") && translationNegation.optBoolean("languageSignalDetected")) {
            // Both sides showed their expected script, so concepts are compared by category code.
            // The translation's polarities are indexed first. Each source concept present on both
            // sides is then counted as shared and checked for the opposite polarity.
            HashMap translationPolarities = new HashMap<>();
            JSONArray sourceConcepts = sourceNegation.getJSONArray("concepts");
            JSONArray translationConcepts = translationNegation.getJSONArray("concepts");
            for (int i = 0; i < translationConcepts.length(); i++) {
                JSONObject concept = translationConcepts.getJSONObject(i);
                translationPolarities.put(concept.getString("code"), concept.getString("polarity"));
            }
            JSONArray mismatchedCodes = new JSONArray();
            JSONArray mismatchedLabels = new JSONArray();
            ArrayList labels = new ArrayList<>();
            int sharedConcepts = 0;
            for (int i = 0; i < sourceConcepts.length(); i++) {
                JSONObject concept = sourceConcepts.getJSONObject(i);
                String code = concept.getString("code");
                if (translationPolarities.containsKey(code)) {
                    sharedConcepts++;
                    if (!concept.getString("polarity").equals(translationPolarities.get(code))) {
                        mismatchedCodes.put(code);
                        mismatchedLabels.put(concept.getString("label"));
                        labels.add(concept.getString("label"));
                    }
                }
            }
            // Any shared category with opposite polarity fails the check. For example, the source
            // marks stock negative while the translation says in stock. The reason lists every
            // mismatched code and label.
            if (mismatchedCodes.length() > 0) {
                negation = buildNegationResult("failed",
                        negationReasons.put(reason("negation-polarity-mismatch",
                        String.join("\u3001", labels)
                        + "\u7684\u80af\u5b9a/\u5426\u5b9a\u65b9\u5411\u5728\u6e90\u6587\u4e0e\u8bd1\u6587\u4e2d\u660e\u786e\u76f8\u53cd\u3002")
                        .put("conceptCodes", mismatchedCodes).put("conceptLabels", mismatchedLabels)), sourceNegation, translationNegation,
                        "\u68c0\u6d4b\u5230\u660e\u786e\u7684\u5426\u5b9a\u542b\u4e49\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u76f4\u63a5\u4f7f\u7528\u8be5\u8bd1\u6587\u3002");
            } else {
                boolean sourceHasNegation = sourceNegation.optBoolean("negationSignalDetected");
                boolean translationHasNegation = translationNegation.optBoolean("negationSignalDetected");
                // With no shared category, the check passes only when both sides carry a general
                // negation signal. If neither side has one the reason is no-verifiable-negation,
                // and if only one side has one it is negation-equivalence-uncertain. With at least
                // one shared, agreeing category the check passes whatever the negation signals
                // are.
                if (sharedConcepts <= 0 && (!sourceHasNegation || !translationHasNegation)) {
                    negationReasons.put(reason(!sourceHasNegation && !translationHasNegation ? "no-verifiable-negation"
                            : "negation-equivalence-uncertain",
                            !sourceHasNegation && !translationHasNegation
                            ? "\u6ca1\u6709\u68c0\u6d4b\u5230\u53ef\u7531\u672c\u5730\u89c4\u5219\u5bf9\u5e94\u6838\u5bf9\u7684\u5426\u5b9a\u4fe1\u53f7\u3002"
                            : "\u4ec5\u4e00\u4fa7\u68c0\u6d4b\u5230\u5426\u5b9a\u4fe1\u53f7\uff0c\u4e14\u6ca1\u6709\u8db3\u591f\u7684\u540c\u7c7b\u4e1a\u52a1\u542b\u4e49\u8bc1\u636e\u786e\u8ba4\u662f\u5426\u76f8\u53cd\u3002"));
                    negation = buildNegationResult("review", negationReasons, sourceNegation, translationNegation,
                            "\u5426\u5b9a\u542b\u4e49\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
                } else {
                    negation = buildNegationResult("passed", negationReasons, sourceNegation, translationNegation,
                            "\u672c\u5730\u89c4\u5219\u68c0\u6d4b\u5230\u7684\u80af\u5b9a/\u5426\u5b9a\u65b9\u5411\u4e00\u81f4\uff1b\u8fd9\u4e0d\u4ee3\u8868\u6574\u53e5\u7ffb\u8bd1\u5df2\u7ecf\u901a\u8fc7\u3002");
                }
            }
        } else {
            // Reached for an English translation when either side lacks its script signal, for
            // example a source with no Han character.
            negation = buildNegationResult("review",
                    negationReasons.put(reason("negation-language-signals-unconfirmed",
                    "\u672a\u540c\u65f6\u68c0\u6d4b\u5230\u4e2d\u6587\u6e90\u53e5\u548c\u82f1\u6587\u8bd1\u6587\u4fe1\u53f7\uff0c\u65e0\u6cd5\u7528\u672c\u5730\u89c4\u5219\u6838\u5bf9\u5426\u5b9a\u542b\u4e49\u3002")),
                    sourceNegation, translationNegation,
                    "\u5426\u5b9a\u542b\u4e49\u65e0\u6cd5\u81ea\u52a8\u786e\u8ba4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u3002");
        }
        // buildRiskReport reads the returned TextEntry as follows: its value holds the keyword
        // hits, its name is the severity and its enabled field is the flagged state.
        JSONObject sourceRisk = buildRiskReport(SalesTermGuard.scanRiskTerms(source));
        JSONObject translationRisk = buildRiskReport(SalesTermGuard.scanRiskTerms(translation));
        JSONArray gateReasons = new JSONArray();
        JSONArray gateWarnings = new JSONArray();
        // In the gate, entries in gateReasons block voice and entries in gateWarnings only request
        // review. A failed numeric check always blocks.
        if ("failed".equals(numeric.optString("status"))) {
            gateReasons.put(reason("numeric-consistency-failed",
                    "\u6570\u5b57\u3001\u767e\u5206\u6bd4\u6216\u5e01\u79cd\u7b26\u53f7\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u540e\u518d\u786e\u8ba4\u516c\u5c4f\u56de\u590d\u3002"));
        } else if ("review".equals(numeric.optString("status"))) {
            // Review cases where numbers could not be parsed or paired reliably also block. A
            // target-language unit gap with matching numbers, and the no-verifiable-number case,
            // only warn.
            if (hasReasonCode(numeric, "unsupported-numeric-expression", "numeric-order-changed", "number-unit-bindings-unverified")) {
                gateReasons.put(reason("numeric-consistency-unverified",
                        "\u6570\u5b57\u3001\u5355\u4f4d\u6216\u5bf9\u5e94\u5173\u7cfb\u65e0\u6cd5\u53ef\u9760\u6838\u5bf9\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002"));
            } else if (hasReasonCode(numeric, "target-unit-language-unsupported")) {
                gateWarnings.put(reason("numeric-target-unit-review",
                        "\u76ee\u6807\u8bed\u8a00\u5355\u4f4d\u8bcd\u5f62\u5c1a\u672a\u7eb3\u5165\u672c\u5730\u8bcd\u5178\uff1b\u6570\u5b57\u4e00\u81f4\uff0c\u4f46\u5fc5\u987b\u4eba\u5de5\u590d\u6838\u5355\u4f4d\u3002"));
            } else {
                gateWarnings.put(reason("numeric-consistency-review",
                        "\u672c\u53e5\u6ca1\u6709\u9700\u8981\u81ea\u52a8\u6838\u5bf9\u7684\u6570\u5b57\u4e8b\u5b9e\uff0c\u4ec5\u4fdd\u7559\u4eba\u5de5\u590d\u6838\u63d0\u793a\u3002"));
            }
        }
        // A failed negation check always blocks.
        if ("failed".equals(negation.optString("status"))) {
            gateReasons.put(reason("negation-consistency-failed",
                    "\u80af\u5b9a/\u5426\u5b9a\u65b9\u5411\u660e\u786e\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002"));
        } else if ("review".equals(negation.optString("status"))) {
            // The condition groups as (neither side has a negation signal) or (no reason carries
            // one of the two uncertainty codes). So it warns when there is no negation to verify,
            // or when the review came from an unsupported target language or from
            // no-verifiable-negation. It blocks only when some negation exists but the match
            // stayed uncertain; for example, a French target always warns.
            if (!negation.getJSONObject("source").optBoolean("negationSignalDetected")
                    && !negation.getJSONObject("translation").optBoolean("negationSignalDetected")
                    || !hasReasonCode(negation, "negation-language-signals-unconfirmed", "negation-equivalence-uncertain")) {
                gateWarnings.put(reason("negation-consistency-review",
                        "\u672c\u53e5\u6ca1\u6709\u53ef\u81ea\u52a8\u5bf9\u5e94\u7684\u5426\u5b9a\u4e8b\u5b9e\uff0c\u4ec5\u4fdd\u7559\u4eba\u5de5\u590d\u6838\u63d0\u793a\u3002"));
            } else {
                gateReasons.put(reason("negation-consistency-unverified",
                        "\u68c0\u6d4b\u5230\u5426\u5b9a\u4e8b\u5b9e\u4f46\u76ee\u6807\u542b\u4e49\u65e0\u6cd5\u53ef\u9760\u6838\u5bf9\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002"));
            }
        }
        // Each risk hit becomes a blocking reason when its severity is high and a warning
        // otherwise. Both kinds carry the hit's rule code and the side it came from.
        JSONObject[] riskReports = {sourceRisk, translationRisk};
        String[] scopes = {"source", "translation"};
        for (int i = 0; i < 2; i++) {
            JSONArray riskReasons = riskReports[i].getJSONArray("reasons");
            boolean reportedHigh = false;
            for (int j = 0; j < riskReasons.length(); j++) {
                JSONObject riskReason = riskReasons.getJSONObject(j);
                String side = i == 0 ? "\u6e90\u6587" : "\u8bd1\u6587";
                if ("high".equals(riskReason.optString("severity"))) {
                    gateReasons.put(reason("high-risk-business-item",
                            side + "\u547d\u4e2d\u9ad8\u98ce\u9669\u4e1a\u52a1\u89c4\u5219\u201c" + riskReason.optString("label")
                            + "\u201d\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002")
                            .put("ruleCode", riskReason.optString("code")).put("scope", scopes[i]));
                    reportedHigh = true;
                } else {
                    gateWarnings.put(reason("business-risk-review",
                            side.concat("\u5b58\u5728\u9700\u8981\u4eba\u5de5\u590d\u6838\u7684\u4e1a\u52a1\u63d0\u9192\u3002"))
                            .put("ruleCode", riskReason.optString("code")).put("scope", scopes[i]));
                }
            }
            // Covers a report whose overall severity is high although no single hit was marked
            // high. Such a report still blocks, with a generic rule code.
            if ("high".equals(riskReports[i].optString("severity")) && !reportedHigh) {
                gateReasons.put(reason("high-risk-business-item",
                        "\u5b58\u5728\u9ad8\u98ce\u9669\u4e1a\u52a1\u8868\u8fbe\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002")
                        .put("ruleCode", "unspecified-high-risk").put("scope", scopes[i]));
            }
        }
        // decisionSource names the local rules; checkMarketCompliance later rebuilds this gate
        // with a different source name.
        JSONObject speechGate = buildSpeechGate(gateReasons, gateWarnings, "local-deterministic-rules");
        // The constant false and zero fields declare that the analysis is advisory. Nothing is
        // blocked automatically, enforced, rewritten, sent or stored, and no cloud service is
        // called.
        return new JSONObject().put("numeric", numeric).put("negation", negation).put("sourceRisk", sourceRisk)
                .put("translationRisk", translationRisk).put("speechGate", speechGate)
                .put("requiresSafetyConfirmation", needsSafetyConfirmation(numeric, sourceRisk, translationRisk, speechGate))
                .put("automaticBlockApplied", false).put("enforcementApplied", false).put("cloudCalls", 0)
                .put("rewriteApplied", false).put("textModified", false).put("sent", false).put("inputPersisted", false)
                .put("evidenceClass", "runtime-assistance-only").put("analysisScope", "public-chat-preview");
    }

    /**
     * Reduces one text to comparable lists in a SignalCatalog. The lists are digit numbers, at
     * most one spoken number in Chinese numerals or English words, at most one rate value,
     * percentages, multipliers, currency symbols, units bound to numbers, model identifiers,
     * letter-to-number bindings, and markers for forms it cannot verify. Offsets matter
     * throughout, so blanking replaces text with spaces of equal length instead of deleting it.
     */
    public static SignalCatalog extractSignals(String text) {
        // NFKC folds full-width digits, letters and punctuation to ASCII before any pattern runs.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC);
        ArrayList spokenMatches = new ArrayList<>();
        // Spoken candidates are tried in a fixed priority. addUnlessOverlapping drops any later
        // candidate that overlaps one already kept, so money beats packaged counts and packaged
        // counts beat general units. The money pattern also takes one trailing digit as tenths,
        // unless a ten, hundred or thousand numeral follows it. For example, 三块五 gives 3 plus .5,
        // that is 3.5.
        Matcher yuanMatcher = compileWordPattern("([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)\\s*(\u5757\u94b1|\u5143|\u5757)(?:([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d])(?![\u5341\u767e\u5343]))?(?![\u4ef6\u5957\u88c5])")
                .matcher(normalized);
        while (yuanMatcher.find()) {
            String amount = chineseNumeralToDigits(yuanMatcher.group(1));
            if (amount != null) {
                amount = normalizeDecimal(amount + (yuanMatcher.group(3) != null ? "." + chineseDigitValue(yuanMatcher.group(3).charAt(0)) : ""));
            }
            addUnlessOverlapping(spokenMatches, amount, "currency-cny", yuanMatcher);
        }
        // Matches packaged counts: a numeral run, the piece or set character, and a packaging
        // character, followed by the end of text, a space or punctuation. The lookbehind stops the
        // match from starting inside a longer numeral run or after an ordinal prefix. The set
        // character maps to set and anything else to piece.
        Matcher packagedMatcher = compileWordPattern("(?<![\u7b2c\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf])([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)\\s*(\u4ef6|\u5957)\u88c5(?=$|[\\s\\p{P}])")
                .matcher(normalized);
        while (packagedMatcher.find()) {
            addUnlessOverlapping(spokenMatches, chineseNumeralToDigits(packagedMatcher.group(1)), "\u5957".equals(packagedMatcher.group(2)) ? "set" : "piece", packagedMatcher);
        }
        // A numeral run followed by the two-character piece-and-set word counts as a set.
        Matcher pieceSetMatcher = compileWordPattern("([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)\\s*\u4ef6\u5957(?=$|[\\s\\p{P}])")
                .matcher(normalized);
        while (pieceSetMatcher.find()) {
            addUnlessOverlapping(spokenMatches, chineseNumeralToDigits(pieceSetMatcher.group(1)), "set", pieceSetMatcher);
        }
        // Matches general Chinese units. The lookahead refuses a unit directly followed by the
        // packaging or set character, since the earlier patterns cover those. For example, 两件
        // gives 2 with unit piece through unitNameOf.
        Matcher chineseUnitMatcher = compileWordPattern("([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)\\s*(\u516c\u65a4|\u5343\u514b|\u6beb\u5347|\u5398\u7c73|\u5c0f\u65f6|\u5206\u949f|\u4ef6|\u5957|\u4e2a|\u53ea|\u53cc|\u74f6|\u76d2|\u5305|\u888b|\u514b|\u5347|\u7c73|\u5929|\u79d2)(?![\u88c5\u5957])")
                .matcher(normalized);
        while (chineseUnitMatcher.find()) {
            // A zero numeral followed by the piece character is skipped; the same pair is blanked
            // out of maskedText further down.
            if (!"\u96f6".equals(chineseUnitMatcher.group(1)) || !"\u4ef6".equals(chineseUnitMatcher.group(2))) {
                addUnlessOverlapping(spokenMatches, chineseNumeralToDigits(chineseUnitMatcher.group(1)), unitNameOf(chineseUnitMatcher.group(2)), chineseUnitMatcher);
            }
        }
        // English number words before piece set, such as twelve-piece set, give 12 with unit set.
        // This runs before the general English unit pattern, so the piece word is not taken as the
        // unit.
        Matcher englishSetMatcher = compileWordPattern("\\b((?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point)(?:[\\s-]+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point))*)[-\\s]+pieces?[-\\s]+sets?\\b")
                .matcher(normalized);
        while (englishSetMatcher.find()) {
            addUnlessOverlapping(spokenMatches, englishWordsToNumber(englishSetMatcher.group(1)), "set", englishSetMatcher);
        }
        // English number words before a unit word, for example two bottles, give 2 with unit
        // bottle. The match ignores case because compileWordPattern compiles case-insensitively.
        // englishWordsToNumber returns null for malformed phrases, and those matches are dropped.
        Matcher englishUnitMatcher = compileWordPattern("\\b((?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point)(?:[\\s-]+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point))*)[-\\s]+((?:pieces?|items?|pcs?|sets?|pairs?|bottles?|boxes?|packs?|bags?|millilit(?:er|re)s?|ml|lit(?:er|re)s?|kilograms?|kilogrammes?|kgs?|kg|grams?|grammes?|g|centimet(?:er|re)s?|cms?|cm|met(?:er|re)s?|m|hours?|hrs?|minutes?|mins?|seconds?|secs?|days?|dollars?|yuan|renminbi))\\b")
                .matcher(normalized);
        while (englishUnitMatcher.find()) {
            addUnlessOverlapping(spokenMatches, englishWordsToNumber(englishUnitMatcher.group(1)), unitNameOf(englishUnitMatcher.group(2)), englishUnitMatcher);
        }
        // Runs only when no unit-bearing number was found. A numeral right after a price keyword
        // is then taken as a unitless value, for example "the price is forty" gives 40. The
        // Chinese form is tried first, and the English form only if it fails; only the first match
        // of each counts.
        if (spokenMatches.isEmpty()) {
            Matcher chinesePriceMatcher = compileWordPattern("(?:\u4ef7\u683c|\u552e\u4ef7|\u4ef7\u94b1|\u5230\u624b\u4ef7)\\s*(?:\u662f|\u4e3a|\u53ea\u8981|:|\uff1a)?\\s*([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)")
                    .matcher(normalized);
            if (chinesePriceMatcher.find()) {
                addUnlessOverlapping(spokenMatches, chineseNumeralToDigits(chinesePriceMatcher.group(1)), null, chinesePriceMatcher);
            } else {
                Matcher englishPriceMatcher = compileWordPattern("\\b(?:price|cost)(?:\\s+is|s|\\s*:)?\\s+(?:only\\s+)?((?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point)(?:[\\s-]+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point))*)\\b")
                        .matcher(normalized);
                if (englishPriceMatcher.find()) {
                    addUnlessOverlapping(spokenMatches, englishWordsToNumber(englishPriceMatcher.group(1)), null, englishPriceMatcher);
                }
            }
        }
        // Last resorts for very short texts: a lone count of one before a Han noun, an English
        // article before a singular noun, or a text that is only a numeral. Each gives a unitless
        // number. The single-item form is refused when its noun is the packaging character.
        if (spokenMatches.isEmpty()) {
            Matcher singleItemMatcher = compileWordPattern("^\\s*\u4e00\\s*(?:\u4ef6|\u5957)\\s*([\\p{IsHan}]{1,16})\\s*[\uff0c\u3002\uff01\uff1f,.!?]?\\s*$")
                    .matcher(normalized);
            if (singleItemMatcher.find() && !"\u88c5".equals(singleItemMatcher.group(1))) {
                addUnlessOverlapping(spokenMatches, "1", null, singleItemMatcher);
            }
            if (spokenMatches.isEmpty()) {
                Matcher articleMatcher = compileWordPattern("^\\s*(a|an)\\s+([A-Za-z][A-Za-z'-]*)\\s*[,!.?]?\\s*$").matcher(normalized);
                if (articleMatcher.find()) {
                    String noun = articleMatcher.group(2).toLowerCase(Locale.ROOT);
                    // The article must agree with the noun's first letter, and the noun must not
                    // look plural. So "an apple" counts as 1, while "an hour" and "a shoes" do
                    // not. The plural test treats a final s as plural except after ss, us or is,
                    // plus a few irregular plurals.
                    boolean startsWithVowel = AppUtil.matchesPattern("^[aeiou]", noun);
                    boolean plural = AppUtil.matchesPattern("(?:men|women|children|people|teeth|feet|mice|geese)$", noun)
                            || (AppUtil.matchesPattern("s$", noun) && !AppUtil.matchesPattern("(?:ss|us|is)$", noun));
                    if ("an".equalsIgnoreCase(articleMatcher.group(1)) == startsWithVowel && !plural) {
                        addUnlessOverlapping(spokenMatches, "1", null, articleMatcher);
                    }
                }
            }
            if (spokenMatches.isEmpty()) {
                Matcher chineseOnlyMatcher = compileWordPattern("^\\s*([\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+)\\s*[\uff0c\u3002\uff01\uff1f,.!?]?\\s*$")
                        .matcher(normalized);
                if (chineseOnlyMatcher.find()) {
                    addUnlessOverlapping(spokenMatches, chineseNumeralToDigits(chineseOnlyMatcher.group(1)), null, chineseOnlyMatcher);
                } else {
                    Matcher englishOnlyMatcher = compileWordPattern("^\\s*((?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point)(?:[\\s-]+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|and|point))*)\\s*[,.!?]?\\s*$")
                            .matcher(normalized);
                    if (englishOnlyMatcher.find()) {
                        addUnlessOverlapping(spokenMatches, englishWordsToNumber(englishOnlyMatcher.group(1)), null, englishOnlyMatcher);
                    }
                }
            }
        }
        // A single spoken number is accepted only when nothing else in the text looks numeric
        TextEntry spoken;
        // Besides digits, the listed ordinal, fraction, discount, ratio and promotion markers in
        // Chinese and English (half, percent, buy, free, % and so on) also disqualify the spoken
        // number. When it is accepted, the text with its span blanked becomes the base for rate
        // detection and maskedText, so that number is not reported again as unsupported.
        if (spokenMatches.size() == 1 && !AppUtil.matchesPattern("[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?", normalized)
                && !AppUtil.matchesPattern("(?:\u7b2c|\u534a|\u6298|\u5206\u4e4b|\u767e\u5206|\u6bd4\u4f8b|\u6bd4\u7387|\u4e70|\u9001|\u8d60|\u6ee1|\u51cf|\u6362\u8d2d|\u52a0\u8d2d|\\b(?:half|quarter|percent(?:age)?|discount|buy|get|free|ratio)\\b|%)",
                normalized)) {
            NumericMatch onlyMatch = (NumericMatch) spokenMatches.get(0);
            String remainder = blankOutSpan(normalized, onlyMatch);
            // The blanked remainder must hold no other Chinese numerals and no other English
            // number words. The word one is not in this list, though containsEnglishNumberWords
            // still catches phrases such as one piece.
            if (!AppUtil.matchesPattern("[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+",
                    remainder)
                    && !AppUtil.matchesPattern("\\b(?:zero|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|thousand|point)\\b",
                    remainder) && !containsEnglishNumberWords(remainder)) {
                spoken = new TextEntry(onlyMatch, remainder, true);
            } else {
                spoken = new TextEntry((NumericMatch) null, normalized, false);
            }
        } else {
            spoken = new TextEntry((NumericMatch) null, normalized, false);
        }
        NumericMatch spokenMatch = (NumericMatch) spoken.value;
        // Rate detection runs on the possibly blanked text, whose offsets stay aligned with
        // normalized.
        ArrayList rateMatches = new ArrayList<>();
        String rateText = spoken.name;
        // Four rate forms are scanned: a Chinese percentage prefix, a Chinese multiplier suffix,
        // English percent, and English times or fold. The lookarounds keep the captured value from
        // being part of a longer number or word.
        for (String[] ratePattern : new String[][] {{"percentage",
                "\u767e\u5206\u4e4b\\s*([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?|[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341])(?![\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf])"},
                {"multiplier",
                "(?<![\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf])([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?|[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341])(?![\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf])\\s*\u500d"},
                {"percentage",
                "(?<![\\p{L}\\d-])([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?|(?:zero|one|two|three|four|five|six|seven|eight|nine|ten))(?![\\p{L}\\d-])\\s+(?:percent(?:age)?|per\\s+cent)\\b"},
                {"multiplier",
                "(?<![\\p{L}\\d-])([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?|(?:zero|one|two|three|four|five|six|seven|eight|nine|ten))(?![\\p{L}\\d-])\\s+(?:times?|fold)\\b"}}) {
            Matcher rateMatcher = compileWordPattern(ratePattern[1]).matcher(rateText);
            while (rateMatcher.find()) {
                String rawValue = rateMatcher.group(1);
                String rateValue;
                // Each captured value is normalized by its form. Digits go through
                // normalizeDecimal, a single Chinese numeral through chineseNumeralToDigits, and
                // an English word through numberWords, where values above ten are refused. For
                // example, "three times" gives 3 and "2.50 percent" gives 2.5.
                if (compileWordPattern("^[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?$").matcher(rawValue).matches()) {
                    rateValue = normalizeDecimal(rawValue);
                } else if (compileWordPattern("^[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]$").matcher(rawValue).matches()) {
                    rateValue = chineseNumeralToDigits(rawValue);
                } else {
                    Integer wordValue = (Integer) numberWords.get(rawValue.toLowerCase(Locale.ROOT));
                    rateValue = (wordValue == null || wordValue.intValue() > 10) ? null : wordValue.toString();
                }
                if (rateValue != null) {
                    // The last argument marks values not written in digits. Only those are added
                    // to numbers later, because the digit scan already counts digit rates.
                    rateMatches.add(new NumericMatch(rateValue, null, ratePattern[0], rateMatcher.start(), rateMatcher.end(),
                            !compileWordPattern("^[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?$").matcher(rateMatcher.group(1)).matches()));
                }
            }
        }
        // A looser detector for rate wording, which also covers forms the precise patterns refuse,
        // such as larger words or million. An unparsed rate still marks the text as having a rate
        // signal.
        boolean hasRateSignal = AppUtil.matchesPattern("(?:\u767e\u5206\u4e4b|[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\\d.,+-]+\\s*\u500d|\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|hundred|thousand|million|[-+]?\\d[\\d,.]*)\\s+(?:percent(?:age)?|per\\s+cent|times?|fold)\\b)",
                rateText);
        TextEntry rate;
        // With zero or several rate matches, no rate value is kept. enabled records whether any
        // rate wording exists, which later adds complex-rate.
        if (rateMatches.size() != 1) {
            rate = new TextEntry((NumericMatch) null, rateText, hasRateSignal || !rateMatches.isEmpty());
        } else {
            NumericMatch onlyRate = (NumericMatch) rateMatches.get(0);
            // If an approximation or bound word such as about, up to or at least appears within 16
            // characters on either side of the single rate, the rate is unverifiable. It is
            // dropped but stays enabled.
            if (AppUtil.matchesPattern("(?:\u7ea6|\u5927\u7ea6|\u8fd1|\u5c06\u8fd1|\u8d85\u8fc7|\u5c11\u4e8e|\u4e0d\u5230|\u81f3\u5c11|\u81f3\u591a|\u6700\u591a|\u4ee5\u4e0a|\u4ee5\u4e0b|\u591a\u4e8e|\u4f4e\u4e8e|\\b(?:about|roughly|approximately|nearly|over|under|more\\s+than|less\\s+than|at\\s+least|at\\s+most|up\\s+to)\\b)",
                    rateText.substring(Math.max(0, onlyRate.start - 16), Math.min(rateText.length(), onlyRate.end + 16)))) {
                rate = new TextEntry((NumericMatch) null, rateText, true);
            } else {
                String remainder = blankOutSpan(rateText, onlyRate);
                // The rate is accepted only if, once its span is blanked, no other digit number,
                // single Chinese numeral or English word from zero to ten remains. For example,
                // "30 percent off" is accepted, while "buy 2, 30 percent off" keeps the 2 and so
                // reports complex-rate.
                if (!AppUtil.matchesPattern("[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?", remainder)
                        && !AppUtil.matchesPattern("[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]", remainder)
                        && !AppUtil.matchesPattern("\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)\\b", remainder)) {
                    rate = new TextEntry(onlyRate, remainder, true);
                } else {
                    rate = new TextEntry((NumericMatch) null, rateText, true);
                }
            }
        }
        NumericMatch rateMatch = (NumericMatch) rate.value;
        // The two-character sequence of the zero numeral and the piece character is replaced by
        // two spaces. This keeps the length and stops the pair from being counted as a Chinese
        // number by the unsupported checks below.
        String maskedText = rate.name.replace("\u96f6\u4ef6", "  ");
        SignalCatalog signals = new SignalCatalog();
        // Numbers come from the full normalized text, not the blanked one. So every digit run is
        // listed in text order, including runs inside rates, percentages and model codes.
        Matcher digitMatcher = compileWordPattern("[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?").matcher(normalized);
        while (digitMatcher.find()) {
            signals.numbers.add(normalizeDecimal(digitMatcher.group()));
        }
        // The accepted spoken value and any non-digit rate value are appended after the digit
        // numbers. Their place in the order-sensitive list therefore follows the digits, wherever
        // they occur in the text.
        if (spokenMatch != null) {
            signals.numbers.add(spokenMatch.value);
        }
        if (rateMatch != null && rateMatch.flagged) {
            signals.numbers.add(rateMatch.value);
        }
        // Percentages written with % are collected from digits, and their numbers are also in the
        // list above. For example, "12.50 %" gives 12.5%.
        Matcher percentMatcher = compileWordPattern("([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?)\\s*%").matcher(normalized);
        while (percentMatcher.find()) {
            signals.percentages.add(normalizeDecimal(percentMatcher.group(1)).concat("%"));
        }
        // A single accepted rate adds its value with % or x appended; for example, three times
        // gives 3x.
        if (rateMatch != null && "percentage".equals(rateMatch.kind)) {
            signals.percentages.add(rateMatch.value + "%");
        }
        if (rateMatch != null && "multiplier".equals(rateMatch.kind)) {
            signals.multipliers.add(rateMatch.value + "x");
        }
        // Currency symbols are listed once per occurrence, so two dollar signs against one is a
        // multiset mismatch.
        Matcher currencyMatcher = compileWordPattern("[$\u00a5\u20ac\u00a3\u0e3f\u20ab\u20b1\u20b9\u20a9]").matcher(normalized);
        while (currencyMatcher.find()) {
            signals.currencySymbols.add(currencyMatcher.group());
        }
        ArrayList numberMatches = new ArrayList<>();
        ArrayList unitCandidates = new ArrayList<>();
        ArrayList distinctUnits = new ArrayList<>();
        // Numbers and unit words are located with their offsets so that units can be paired with
        // adjacent numbers.
        Matcher numberMatcher = compileWordPattern("[-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?").matcher(normalized);
        while (numberMatcher.find()) {
            numberMatches.add(new NumericMatch(normalizeDecimal(numberMatcher.group()), "", "", numberMatcher.start(), numberMatcher.end(), false));
        }
        for (String[] unitPattern : measureUnitPatterns) {
            Matcher unitMatcher = compileWordPattern(unitPattern[1]).matcher(normalized);
            while (unitMatcher.find()) {
                unitCandidates.add(new NumericMatch("", unitPattern[0], "", unitMatcher.start(), unitMatcher.end(), false));
            }
        }
        // Candidates are sorted by start, then by end, and each one that overlaps nothing kept
        // earlier is kept. The earliest-starting match therefore claims a span, and at equal
        // starts the shorter one comes first. Where a longer Chinese unit ends with a character
        // that is itself a shorter unit, the longer one starts first and wins.
        unitCandidates.sort(Comparator.comparingInt((NumericMatch match) -> match.start).thenComparingInt(match -> match.end));
        Iterator candidateIterator = unitCandidates.iterator();
        while (candidateIterator.hasNext()) {
            NumericMatch candidate = (NumericMatch) candidateIterator.next();
            boolean overlaps = false;
            Iterator keptIterator = distinctUnits.iterator();
            while (keptIterator.hasNext()) {
                NumericMatch kept = (NumericMatch) keptIterator.next();
                if (candidate.start < kept.end && candidate.end > kept.start) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                distinctUnits.add(candidate);
            }
        }
        ArrayList boundUnits = new ArrayList<>();
        Iterator unitIterator = distinctUnits.iterator();
        // For each kept unit, the loop counts the adjacent numbers and remembers the last one. A
        // binding is written as number:unit; for example, "500 ml" yields 500:ml.
        while (unitIterator.hasNext()) {
            NumericMatch unitMatch = (NumericMatch) unitIterator.next();
            NumericMatch boundNumber = null;
            int adjacentNumbers = 0;
            Iterator numberIterator = numberMatches.iterator();
            while (numberIterator.hasNext()) {
                NumericMatch candidateNumber = (NumericMatch) numberIterator.next();
                // A number binds to a unit when only spaces, colons or dashes separate them
                if ((candidateNumber.end > unitMatch.start || !compileWordPattern("^[\\s:\uff1a-]*$").matcher(normalized.substring(candidateNumber.end, unitMatch.start)).matches())
                        && (unitMatch.end > candidateNumber.start || !compileWordPattern("^[\\s:\uff1a-]*$").matcher(normalized.substring(unitMatch.end, candidateNumber.start)).matches())) {
                    continue;
                }
                adjacentNumbers++;
                boundNumber = candidateNumber;
            }
            // A unit with no adjacent number still counts when the up-to-8 characters before it
            // end in per or its Chinese counterpart. For example, "10 dollars per kg" records kg
            // with no binding, next to the binding 10:currency-usd. Units that meet neither
            // condition are ignored.
            if (adjacentNumbers > 0 || AppUtil.matchesPattern("(?:\u6bcf|per\\s*)$", normalized.substring(Math.max(0, unitMatch.start - 8), unitMatch.start))) {
                boundUnits.add(unitMatch.unit);
                if (adjacentNumbers == 1) {
                    signals.numberUnitBindings.add(boundNumber.value + ":" + unitMatch.unit);
                }
            }
        }
        // Bound units are added in text order. The accepted spoken number's unit, if any, is added
        // after them together with its binding, since both came from one match.
        signals.units.addAll(boundUnits);
        if (spokenMatch != null && spokenMatch.unit != null) {
            signals.units.add(spokenMatch.unit);
            signals.numberUnitBindings.add(spokenMatch.value + ":" + spokenMatch.unit);
        }
        // A model code is one to six letters, an optional hyphen or underscore, a digit and more
        // alphanumerics. Because the pattern ignores case, lowercase tokens qualify too.
        // Separators are removed and letters uppercased, so x-100 and X_100 both become X100.
        Matcher modelMatcher = compileWordPattern("\\b[A-Z]{1,6}[-_]?\\d[A-Z0-9_-]*\\b").matcher(normalized);
        while (modelMatcher.find()) {
            signals.modelIdentifiers.add(modelMatcher.group().replace("_", "").replace("-", "").toUpperCase(Locale.ROOT));
        }
        // Finds letter-to-number bindings. The English form is variant, model, option or type; the
        // Chinese form is a single letter before a Chinese model word. Either form is followed by
        // an optional verb or colon, an optional currency symbol and a number. For example, "Model
        // B costs $30" yields B:30.
        for (String entityPattern : new String[] {"\\b(?:variant|model|option|type)\\s*([A-Z])\\b\\s*(?:is|costs?|at|:)?\\s*[$\u00a5\u20ac\u00a3\u0e3f\u20ab\u20b1\u20b9\u20a9]?\\s*([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?)",
                "\\b([A-Z])\\s*(?:\u6b3e|\u578b\u53f7|\u7248)\\s*(?:\u662f|\u4e3a|\u552e\u4ef7|\u4ef7\u683c|:)?\\s*[$\u00a5\u20ac\u00a3\u0e3f\u20ab\u20b1\u20b9\u20a9]?\\s*([-+]?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?)"}) {
            Matcher entityMatcher = compileWordPattern(entityPattern).matcher(normalized);
            while (entityMatcher.find()) {
                signals.entityNumberBindings.add(entityMatcher.group(1).toUpperCase(Locale.ROOT) + ":" + normalizeDecimal(entityMatcher.group(2)));
            }
        }
        // The digit patterns do not read Arabic-Indic or extended Arabic-Indic digits, so their
        // presence marks the text unsupported.
        if (AppUtil.matchesPattern("[\\u0660-\\u0669\\u06f0-\\u06f9]", normalized)) {
            signals.unsupportedSignals.add("non-ascii-number");
        }
        // Chinese numerals still in maskedText (after any accepted spoken or rate span was
        // blanked) mark the text unsupported when they appear in one of the listed measure-word,
        // time-of-day, ordinal-offer or promotion contexts. The lookbehinds keep a match from
        // starting inside a longer numeral run.
        if (AppUtil.matchesPattern("(?<![\u7b2c\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24])[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24]+(?:\u4e2a|\u4ef6|\u5957|\u5143|\u5757|\u6298|\u5929|\u5c0f\u65f6|\u5206\u949f|\u79d2|\u5e74|\u6708|\u65e5|\u53f7|\u65a4|\u514b|\u516c\u65a4|\u6beb\u5347|\u5347|\u5398\u7c73|\u7c73)",
                maskedText)
                || AppUtil.matchesPattern("(?:\u4e0a\u5348|\u4e0b\u5348|\u65e9\u4e0a|\u665a\u4e0a|\u51cc\u6668|\u4e2d\u5348)\\s*[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24]+\\s*\u70b9(?!\u4e5f|\u90fd|\u4e0d|\u6ca1|\u65e0)",
                maskedText)
                || AppUtil.matchesPattern("[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24]+\\s*\u70b9(?:\u949f|\u6574|\u534a|\u591a|[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24\\d]+\\s*\u5206)",
                maskedText)
                || AppUtil.matchesPattern("\u7b2c[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24]+(?:\u4e2a|\u4ef6|\u5957|\u6b3e)(?:\u5546\u54c1|\u4ea7\u54c1|\u5355\u54c1)?\\s*(?:\u53ef\u4eab|\u4eab\u53d7)?\\s*(?:\u534a\u4ef7|\u514d\u8d39|\u514d\u5355|\u8d60\u9001|\u4f18\u60e0)",
                maskedText)
                || AppUtil.matchesPattern("(?:\u4e70|\u9001|\u8d60|\u52a0|\u51cf)\\s*[\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u4e24]+",
                maskedText)) {
            signals.unsupportedSignals.add("chinese-number");
        }
        // English number words in unit, magnitude or promotion phrases are also unsupported. Apart
        // from the single accepted spoken number, which is already blanked, they never reach the
        // number lists.
        if (containsEnglishNumberWords(maskedText)) {
            signals.unsupportedSignals.add("english-number");
        }
        // Marks a rate phrase that could not be reduced to exactly one clean value.
        if (rate.enabled && rateMatch == null) {
            signals.unsupportedSignals.add("complex-rate");
        }
        // Currency codes are flagged instead of compared, because only currency symbols are
        // collected.
        if (AppUtil.matchesPattern("\\b(?:USD|CNY|RMB|EUR|GBP|THB|VND|IDR|MYR|PHP)\\b", normalized)) {
            signals.unsupportedSignals.add("currency-code");
        }
        // A comma followed by one or two digits reads as a decimal comma, for example 3,5 or 9,99.
        // The digit regex would read such a value as two separate numbers, so it is flagged. 1,000
        // is not flagged, since three digits follow the comma.
        if (AppUtil.matchesPattern("\\d,\\d{1,2}(?!\\d)", normalized)) {
            signals.unsupportedSignals.add("comma-decimal");
        }
        return signals;
    }

    /**
     * Checks for a word from zero to ten in four shapes: before a unit or variety noun (two
     * pieces, three colors), before hundred, thousand or million, after a promotion verb (buy
     * two), or in an N for M offer (three for two). Digits are not considered.
     */
    public static boolean containsEnglishNumberWords(String text) {
        return AppUtil.matchesPattern("\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)(?:\\s+|\\s*-\\s*)(?:pieces?|items?|pcs?|sets?|packs?|millilit(?:er|re)s?|ml|lit(?:er|re)s?|kilograms?|kilogrammes?|kgs?|grams?|grammes?|centimet(?:er|re)s?|cms?|met(?:er|re)s?|hours?|hrs?|minutes?|mins?|seconds?|secs?|days?|dollars?|yuan|renminbi|colors?|sizes?|variants?|models?|options?)\\b", text)
                || AppUtil.matchesPattern("\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)\\s+(?:hundred|thousand|million)\\b", text)
                || AppUtil.matchesPattern("\\b(?:buy|get|take|add|save)\\s+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)\\b", text)
                || AppUtil.matchesPattern("\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)\\s+for\\s+(?:zero|one|two|three|four|five|six|seven|eight|nine|ten)\\b", text);
    }

    /**
     * Packages a numeric verdict with both sides' SignalCatalog JSON. status is passed, review or
     * failed, and message is the summary shown to the user.
     */
    public static JSONObject buildNumericResult(String status, JSONArray reasons, SignalCatalog sourceSignals, SignalCatalog translationSignals, String message) throws JSONException {
        return new JSONObject().put("status", status).put("reasons", reasons).put("source", sourceSignals.toJson()).put("translation", translationSignals.toJson()).put("evidenceRedacted", true).put("message", message);
    }

    /**
     * Every reason and warning object starts from this code and message pair. Callers chain extra
     * fields such as scope or ruleCode onto the returned object.
     */
    public static JSONObject reason(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /**
     * Returns true as soon as any object in the result's reasons array carries one of the given
     * codes. A missing reasons array, or an entry that is not an object, never matches.
     */
    public static boolean hasReasonCode(JSONObject result, String... codes) {
        HashSet codeSet = new HashSet<>(Arrays.asList(codes));
        JSONArray reasons = result.optJSONArray("reasons");
        if (reasons == null) {
            return false;
        }
        for (int i = 0; i < reasons.length(); i++) {
            if (reasons.optJSONObject(i) != null && codeSet.contains(reasons.optJSONObject(i).optString("code"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the scanned keyword hits into reason objects, keeping the hit count and putting an
     * empty matches array in place of the matched text. flagged and severity come from the
     * TextEntry's enabled and name fields.
     */
    public static JSONObject buildRiskReport(TextEntry report) throws JSONException {
        JSONArray reasons = new JSONArray();
        ArrayList hits = (ArrayList) report.value;
        Iterator it = hits.iterator();
        while (it.hasNext()) {
            KeywordHit hit = (KeywordHit) it.next();
            reasons.put(reason(hit.code, hit.message).put("label", hit.label).put("severity", hit.severity).put("matchCount", hit.matches.size())
                    .put("matches", new JSONArray()));
        }
        return new JSONObject().put("flagged", report.enabled).put("severity", report.name).put("reasons", reasons).put("autoSend", false)
                .put("evidenceRedacted", true);
    }

    /**
     * Trims the input and accepts 1 to 5000 characters after trimming. Whitespace-only or longer
     * text goes to RequestHandler2.failIllegalArgument, and the method returns null.
     */
    public static String validateSourceText(String str) {
        if (!str.trim().isEmpty() && str.trim().length() <= 5000) {
            return str.trim();
        }
        RequestHandler2.failIllegalArgument("业务检查需要两段不超过5000字符的文本");
        return null;
    }

    /**
     * A null or blank tag becomes en. Otherwise the lowercased tag must be a 2–8 letter primary
     * subtag followed by hyphen-separated subtags of 1–8 letters or digits, at most 40 characters
     * in all. For example, " zh-Hans " becomes zh-hans, while en_US fails on the underscore.
     */
    public static String normalizeLanguageTag(String str) {
        String lowerCase = (str == null || str.trim().isEmpty()) ? "en" : str.trim().toLowerCase(Locale.ROOT);
        if (lowerCase.matches("[a-z]{2,8}(?:-[a-z0-9]{1,8})*") && lowerCase.length() <= 40) {
            return lowerCase;
        }
        RequestHandler2.failIllegalArgument("目标语言无效");
        return null;
    }

    /**
     * Filters the rule data down to approved, currently valid rules for this market and language,
     * and asks ResultHelper.evaluateRules for matches. Only matches that point to a well-formed,
     * uniquely identified current rule are kept. The result starts as unknown with zero counts,
     * and becomes no-match or flagged only once the delegate has run and its output is usable.
     */
    public static JSONObject evaluateRules(long requestTime, String text, String marketCode, String language, String scope, JSONObject marketRulesData) throws JSONException {
        JSONObject result = new JSONObject().put("scope", scope).put("market", marketCode).put("language", language)
                .put("outcome", "unknown").put("unknownReason", "no-current-approved-rules")
                .put("overallRisk", "unknown").put("flagged", false).put("matches", new JSONArray())
                .put("approvedRuleCount", 0).put("currentRuleCount", 0).put("expiredRuleCount", 0)
                .put("futureRuleCount", 0).put("complianceConfirmed", false).put("authorityValidated", false)
                .put("inputPersisted", false).put("automaticAction", "none").put("textModified", false)
                .put("sent", false)
                .put("disclaimer",
                "\u89c4\u5219\u547d\u4e2d\u4ec5\u4f5c\u98ce\u9669\u63d0\u793a\uff0c\u4e0d\u6784\u6210\u6cd5\u5f8b\u610f\u89c1");
        // A missing rules array, or more than 1000 rules, leaves the outcome unknown with reason
        // no-current-approved-rules.
        JSONArray rules = marketRulesData == null ? null : marketRulesData.optJSONArray("rules");
        if (rules == null || rules.length() > 1000) {
            return result;
        }
        HashMap currentRules = new HashMap<>();
        HashSet duplicateIds = new HashSet<>();
        int currentCount = 0;
        int approvedCount = 0;
        int expiredCount = 0;
        int futureCount = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // A rule applies when its status is approved, its market is global or equals the
            // market code exactly, and its language is und (also the default when absent) or
            // equals language exactly. So a rule for en does not apply to en-us.
            if (rule != null && "approved".equals(rule.optString("status")) && ("global".equals(rule.optString("market")) || marketCode.equals(rule.optString("market"))) && ("und".equals(rule.optString("language", "und")) || language.equals(rule.optString("language")))) {
                approvedCount++;
                // A missing or zero bound is open; validUntil is exclusive and validFrom
                // inclusive. With requestTime 100, a validUntil of 100 is expired, a validFrom of
                // 100 is current and a validFrom of 101 is future. Expiry is tested first, so a
                // rule that is both expired and future counts as expired.
                long validFrom = rule.optLong("validFrom");
                long validUntil = rule.optLong("validUntil");
                if (validUntil != 0L && requestTime >= validUntil) {
                    expiredCount++;
                } else if (validFrom != 0L && requestTime < validFrom) {
                    futureCount++;
                } else {
                    currentCount++;
                    String ruleId = rule.optString("id");
                    // When two current rules share an id, including two rules with no id at all,
                    // that id goes into duplicateIds, and every match on that id is later
                    // discarded.
                    if (currentRules.put(ruleId, rule) != null) {
                        duplicateIds.add(ruleId);
                    }
                }
            }
        }
        result.put("approvedRuleCount", approvedCount).put("currentRuleCount", currentCount).put("expiredRuleCount", expiredCount).put("futureRuleCount", futureCount);
        // With no current rule the delegate is never called. The outcome stays unknown, but the
        // counts above are kept for the caller.
        if (currentCount == 0) {
            return result;
        }
        JSONObject matchResult;
        try {
            // The full rule data is passed to the delegate. Any exception it throws yields unknown
            // with reason rule-store-error instead of propagating.
            matchResult = ResultHelper.evaluateRules(marketRulesData, text, marketCode, language, requestTime);
        } catch (Exception e) {
            return result.put("unknownReason", "rule-store-error");
        }
        JSONArray rawMatches = matchResult.optJSONArray("matches");
        JSONArray matches = new JSONArray();
        int maxRisk = 0;
        if (rawMatches != null) {
            for (int i = 0; i < rawMatches.length(); i++) {
                JSONObject rawMatch = rawMatches.optJSONObject(i);
                if (rawMatch != null) {
                    String ruleId = rawMatch.optString("ruleId");
                    String riskLevel = rawMatch.optString("riskLevel");
                    // The version and approval come from the local current rule, not from the
                    // delegate's match. A match naming an expired, unknown or other-market rule
                    // therefore gets version 0 and is dropped.
                    JSONObject rule = (JSONObject) currentRules.get(ruleId);
                    JSONObject approval;
                    if (rule == null) {
                        approval = null;
                    } else {
                        approval = rule.optJSONObject("approval");
                    }
                    // Only whole, positive versions within the exact double integer range are accepted
                    long version = 0L;
                    // Accepts numbers or numeric strings: 3, "3" and "3.0" all give 3. A value of
                    // 2.5 or 0, a non-numeric string, or anything above 2^53 − 1 leaves the
                    // version at 0.
                    if (rule != null) {
                        Object rawVersion = rule.opt("version");
                        if (rawVersion instanceof Number || rawVersion instanceof String) {
                            try {
                                double parsedVersion = Double.parseDouble(rawVersion.toString());
                                if (Double.isFinite(parsedVersion) && parsedVersion >= 1.0
                                        && parsedVersion <= 9.007199254740991E15
                                        && parsedVersion == Math.floor(parsedVersion)) {
                                    version = (long) parsedVersion;
                                }
                            } catch (NumberFormatException e) {
                                // A non-numeric version counts as missing
                            }
                        }
                    }
                    // A match survives only if it has a non-blank id of at most 80 characters, a
                    // risk level of low, medium or high, a version of at least 1, and an id that
                    // is not duplicated.
                    if (!ruleId.trim().isEmpty() && ruleId.length() <= 80 && riskLevelRank(riskLevel) != 0 && version >= 1L && !duplicateIds.contains(ruleId)) {
                        // Approval counts as recorded only when approvedAt and reviewer are both
                        // strings that stay non-blank after NFKC normalization and trimming. Other
                        // types, such as numbers, do not count.
                        boolean recorded = approval != null && (approval.opt("approvedAt") instanceof String) && !Normalizer.normalize((String) approval.opt("approvedAt"), Normalizer.Form.NFKC).trim().isEmpty() && (approval.opt("reviewer") instanceof String) && !Normalizer.normalize((String) approval.opt("reviewer"), Normalizer.Form.NFKC).trim().isEmpty();
                        JSONObject match = new JSONObject();
                        if (ruleId.length() > 200) {
                            ruleId = "";
                        }
                        matches.put(match.put("ruleId", ruleId).put("riskLevel", riskLevel).put("version", version).put("approval", new JSONObject().put("recorded", recorded)));
                        // Tracks the highest rank seen, so overallRisk reflects the worst
                        // surviving match.
                        maxRisk = Math.max(maxRisk, riskLevelRank(riskLevel));
                    }
                }
            }
        }
        // If the delegate reports flagged but every match was filtered out, the result stays
        // unknown rather than no-match.
        if (matchResult.optBoolean("flagged") && matches.length() == 0) {
            return result.put("unknownReason", "invalid-flagged-result");
        }
        boolean flagged = matches.length() > 0;
        // Maps the highest rank back to high, medium or low, or to none when nothing matched.
        // unknownReason is cleared with JSONObject.NULL.
        return result.put("flagged", flagged).put("outcome", !flagged ? "no-match" : "flagged").put("unknownReason", JSONObject.NULL).put("overallRisk", maxRisk == 3 ? "high" : maxRisk == 2 ? "medium" : maxRisk == 1 ? "low" : "none").put("matches", matches);
    }

    /**
     * Replaces the match span with the same number of spaces. This keeps every later offset valid
     * for patterns that run on the returned text; for example, blanking [4, 7) in "buy 30% now"
     * leaves "buy    now", whose length is unchanged.
     */
    public static String blankOutSpan(String str, NumericMatch numericMatch) {
        char[] cArr = new char[numericMatch.end - numericMatch.start];
        Arrays.fill(cArr, ' ');
        return str.substring(0, numericMatch.start) + new String(cArr) + str.substring(numericMatch.end);
    }

    /**
     * Builds one side's negation profile. For each riskCategories row it adds a concept with
     * negative or positive polarity when that row's patterns hit. It also records whether the
     * expected script and any general negation wording are present. zh selects the Chinese
     * columns; otherwise only en gets concepts, from the English columns.
     */
    public static JSONObject analyzeNegationSignals(String text, String language, boolean zh) throws JSONException {
        JSONArray concepts = new JSONArray();
        if (zh || "en".equals(language)) {
            for (String[] category : riskCategories) {
                String polarity;
                // The negative pattern is tried first, so a text such as "not supported", which
                // also contains the positive word supported, is marked negative. Each category
                // yields at most one concept, and unknown ones are left out.
                if (AppUtil.matchesPattern(category[zh ? 2 : 4], text)) {
                    polarity = "negative";
                } else if (AppUtil.matchesPattern(category[zh ? 3 : 5], text)) {
                    polarity = "positive";
                } else {
                    polarity = "unknown";
                }
                if (!"unknown".equals(polarity)) {
                    concepts.put(new JSONObject().put("code", category[0]).put("label", category[1]).put("polarity", polarity));
                }
            }
        }
        JSONObject result = new JSONObject().put("language", zh ? "zh" : language);
        boolean languageSignal;
        // For zh a Han character is required, and a non-English translation counts as soon as it
        // is non-empty. For English the shown Latin-letter pattern is used.
        if (zh) {
            languageSignal = AppUtil.matchesPattern("[\\p{IsHan}]", text);
        } else if (!"en".equals(language)) {
            languageSignal = !text.isEmpty();
        } else {
            languageSignal = AppUtil.matchesPattern("[A-Z]", text);
        }
        result.put("languageSignalDetected", languageSignal);
        // Starts as true, but every non-Chinese branch sets it again. A non-English translation is
        // always false, and English text is true only if a negation word or an n't contraction
        // pattern hits.
        boolean negationSignal = true;
        if (zh) {
            negationSignal = AppUtil.matchesPattern("(?:\u4e0d\u662f|\u5e76\u975e|\u4e0d(?:\u4f1a|\u80fd|\u53ef|\u8981|\u5e94|\u542b|\u652f\u6301|\u63d0\u4f9b|\u63a5\u53d7|\u53d1\u8d27|\u9000\u6b3e|\u9000\u8d27|\u9000\u6362|\u5efa\u8bae|\u5141\u8bb8|\u5b58\u5728|\u6709|\u5728|\u662f)?|\u6ca1\u6709|\u6ca1(?:\u6709|\u6cd5|\u80fd)?|\u65e0\u6cd5|\u65e0\u9700|\u672a(?:\u80fd|\u7ecf|\u53d1\u8d27|\u5230\u8d27|\u63d0\u4f9b|\u652f\u6301)?|\u4ece\u4e0d|\u7edd\u4e0d|\u6c38\u4e0d|\u4e0d\u8981|\u7981\u6b62|\u62d2\u7edd|\u5426\u8ba4|\u65e0(?:\u8d27|\u5e93\u5b58|\u6548|\u6761\u4ef6|\u7406\u7531|\u7cd6|\u9152\u7cbe|\u6dfb\u52a0|\u9632\u8150\u5242|\u9632\u6c34))",
                    text);
        } else if (!"en".equals(language)
                || !AppUtil.matchesPattern("\\b(?:no|not|never|neither|nor|none|nothing|nobody|nowhere|without|cannot|unable|unavailable|unsupported|forbidden|prohibited|refuse|refuses|refused|deny|denies|denied|non[- ](?:refundable|returnable|waterproof)|free[- ]of)\\b|\\b[A-Z]+N'T\\b",
                text)) {
            negationSignal = false;
        }
        return result.put("negationSignalDetected", negationSignal).put("concepts", concepts);
    }

    /**
     * Packages a negation verdict together with both sides' profiles from analyzeNegationSignals.
     */
    public static JSONObject buildNegationResult(String status, JSONArray reasons, JSONObject source, JSONObject translation, String message) throws JSONException {
        return new JSONObject().put("status", status).put("reasons", reasons).put("source", source).put("translation", translation).put("message", message);
    }

    // Replaces \b with an ASCII-only word boundary so it also works next to Chinese text
    public static Pattern compileWordPattern(String str) {
        // Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE, so every pattern compiled here ignores
        // letter case. The rewritten boundary treats Han characters as non-word characters, so an
        // English word next to Han text still has a boundary.
        return Pattern.compile(str.replace("\\b", "(?:(?<![A-Za-z0-9_])(?=[A-Za-z0-9_])|(?<=[A-Za-z0-9_])(?![A-Za-z0-9_]))"), 66);
    }

    /**
     * Any other string, including none, unknown and null, ranks 0, which callers treat as no risk.
     */
    public static int riskLevelRank(String str) {
        if ("high".equals(str)) {
            return 3;
        }
        if ("medium".equals(str)) {
            return 2;
        }
        return "low".equals(str) ? 1 : 0;
    }

    /**
     * Compares as multisets by copying and sorting both lists by string value, so order is ignored
     * but duplicate counts matter. For example, [2, 1, 2] equals [2, 2, 1] but not [1, 2]. The
     * input lists are left unchanged.
     */
    public static boolean sameElements(List first, List second) {
        ArrayList sortedFirst = new ArrayList<>(first);
        ArrayList sortedSecond = new ArrayList<>(second);
        sortedFirst.sort((left, right) -> String.valueOf(left).compareTo(String.valueOf(right)));
        sortedSecond.sort((left, right) -> String.valueOf(left).compareTo(String.valueOf(right)));
        return sortedFirst.equals(sortedSecond);
    }

    /**
     * Produces a canonical decimal string: commas and a leading + are removed, leading integer
     * zeros and trailing fraction zeros are dropped, and negative zero prints as 0. For example,
     * "+1,200.50" gives 1200.5, "007" gives 7, "-0.00" gives 0 and "3." gives 3.
     */
    public static String normalizeDecimal(String str) {
        String plain = str.replace(",", "").replaceFirst("^\\+", "");
        boolean isNegative = plain.startsWith("-");
        if (isNegative) {
            plain = plain.substring(1);
        }
        String[] parts = plain.split("\\.", -1);
        String integerPart = parts[0].replaceFirst("^0+(?=\\d)", "");
        String fractionPart = parts.length < 2 ? "" : parts[1].replaceFirst("0+$", "");
        if (integerPart.isEmpty()) {
            integerPart = "0";
        }
        String result = integerPart + (fractionPart.isEmpty() ? "" : "." + fractionPart);
        return (!isNegative || "0".equals(result)) ? result : "-" + result;
    }

    /**
     * Converts Chinese numerals up to 9999 to a digit string, or returns null. Text without ten,
     * hundred or thousand characters is read digit by digit, for example 二〇二 gives 202, and is
     * limited to four digits after leading zeros are stripped. Positional forms are summed as
     * digit times multiplier.
     */
    public static String chineseNumeralToDigits(String str) {
        if (!compileWordPattern("^[\u96f6\u3007\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343]+$").matcher(str).matches()) {
            return null;
        }
        // Refuses forms that end with a single digit right after a hundred or thousand character
        // with no zero in between. With the zero the digit is read as units, so 三百零五 is accepted.
        if (AppUtil.matchesPattern("[\u767e\u5343][\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d]$", str)
                && !AppUtil.matchesPattern("[\u767e\u5343]\u96f6[\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d]$", str)) {
            return null;
        }
        if (!AppUtil.matchesPattern("[十百千]", str)) {
            StringBuilder sb = new StringBuilder();
            for (char c : str.toCharArray()) {
                sb.append(chineseDigitValue(c));
            }
            String digits = normalizeDecimal(sb.toString());
            if (digits.length() <= 4) {
                return digits;
            }
            return null;
        }
        char[] charArray = str.toCharArray();
        // Multipliers must strictly decrease, starting below the sentinel 10000, and a zero right
        // before a multiplier is refused. A multiplier with no digit before it means one. So 十五 is
        // 15, while 二十二十 fails on the repeated ten.
        int previousMultiplier = 10000;
        int total = 0;
        int pendingDigit = -1;
        for (char c2 : charArray) {
            int multiplier = c2 == '十' ? 10 : c2 == '百' ? 100 : c2 == '千' ? 1000 : 0;
            if (multiplier == 0) {
                // A zero numeral between places sets pendingDigit to 0, which the next digit
                // overwrites. So 三百零五 becomes 300 plus 5, which is 305.
                pendingDigit = chineseDigitValue(c2);
            } else {
                if (multiplier >= previousMultiplier || pendingDigit == 0) {
                    return null;
                }
                if (pendingDigit < 0) {
                    pendingDigit = 1;
                }
                total += pendingDigit * multiplier;
                pendingDigit = -1;
                previousMultiplier = multiplier;
            }
        }
        // pendingDigit is -1 when the text ends in a multiplier, so Math.max(0, …) then adds
        // nothing.
        int value = Math.max(0, pendingDigit) + total;
        if (value <= 9999) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * Maps both zero forms to 0, 两 to 2, and 一 through 九 to 1 through 9. Any other character
     * yields 0, because indexOf returns -1.
     */
    public static int chineseDigitValue(char c) {
        if (c == '零' || c == '〇') {
            return 0;
        }
        if (c == '两') {
            return 2;
        }
        return "一二三四五六七八九".indexOf(c) + 1;
    }

    /**
     * Returns the canonical unit code for a single unit word, or null if nothing matches the whole
     * word. It checks currency words first, then piece-like words, then each measureUnitPatterns
     * row in order. For example, kgs gives kg and 个 gives piece; case is ignored in the table
     * rows.
     */
    public static String unitNameOf(String str) {
        if (AppUtil.matchesPattern("^(?:元|块|块钱|yuan|renminbi)$", str)) {
            return "currency-cny";
        }
        if (AppUtil.matchesPattern("^(?:美元|美金|dollars?|us\\s+dollars?)$", str)) {
            return "currency-usd";
        }
        if (AppUtil.matchesPattern("^(?:件|个|只|pieces?|items?|pcs?)$", str)) {
            return "piece";
        }
        for (int i = 0; i < measureUnitPatterns.length; i++) {
            if (compileWordPattern("^(?:" + measureUnitPatterns[i][1] + ")$").matcher(str).matches()) {
                return measureUnitPatterns[i][0];
            }
        }
        return null;
    }

    /**
     * Parses a run of English number words into a decimal string up to 9999, or returns null.
     * Hyphens count as spaces. and may appear between words, but not first, last or twice in a
     * row. point may appear once, but not first or last.
     */
    public static String englishWordsToNumber(String str) {
        String[] words = str.toLowerCase(Locale.ROOT).replace('-', ' ').trim().split("\\s+");
        if (words.length == 0 || "and".equals(words[0]) || "point".equals(words[0]) || "and".equals(words[words.length - 1])) {
            return null;
        }
        int pointIndex = -1;
        for (int i = 0; i < words.length; i++) {
            if ("and".equals(words[i]) && i > 0 && "and".equals(words[i - 1])) {
                return null;
            }
            if ("point".equals(words[i])) {
                if (pointIndex >= 0) {
                    return null;
                }
                pointIndex = i;
            }
        }
        if (pointIndex == words.length - 1) {
            return null;
        }
        int integerEnd = pointIndex < 0 ? words.length : pointIndex;
        int thousands = 0;
        int current = 0;
        boolean seenThousand = false;
        // Each word adds into current. hundred multiplies a current value from 1 to 9 by 100, and
        // thousand moves a value from 1 to 9 into thousands, once only. For example, "two thousand
        // three hundred and five" gives 2000 + 300 + 5 = 2305, while "twenty hundred" fails
        // because current is 20.
        for (int i = 0; i < integerEnd; i++) {
            String word = words[i];
            if (!"and".equals(word)) {
                if (numberWords.containsKey(word)) {
                    current += ((Integer) numberWords.get(word)).intValue();
                } else if ("hundred".equals(word)) {
                    if (current <= 0 || current >= 10) {
                        return null;
                    }
                    current *= 100;
                } else {
                    if (!"thousand".equals(word) || seenThousand || current <= 0 || current >= 10) {
                        return null;
                    }
                    thousands += current * 1000;
                    current = 0;
                    seenThousand = true;
                }
            }
        }
        int total = thousands + current;
        // Totals above 9999 are refused, the same four-digit limit that chineseNumeralToDigits
        // applies.
        if (total > 9999) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Every word after point must be a digit word, and the digits are joined; for example,
        // "three point one four" gives 3.14. normalizeDecimal then drops trailing zeros.
        if (pointIndex >= 0) {
            for (int i3 = pointIndex + 1; i3 < words.length; i3++) {
                Integer num = (Integer) numberWords.get(words[i3]);
                if (num == null || num.intValue() > 9) {
                    return null;
                }
                sb.append(num);
            }
        }
        return normalizeDecimal(total + (sb.length() == 0 ? "" : "." + ((Object) sb)));
    }

    /**
     * Adds a spoken match unless its value is null or its span overlaps one already in the list,
     * so earlier calls take precedence. Matches are stored with flagged set and an empty kind.
     */
    public static void addUnlessOverlapping(ArrayList matches, String value, String unit, Matcher matcher) {
        if (value == null) {
            return;
        }
        Iterator it = matches.iterator();
        while (it.hasNext()) {
            NumericMatch numericMatch = (NumericMatch) it.next();
            if (matcher.start() < numericMatch.end && matcher.end() > numericMatch.start) {
                return;
            }
        }
        matches.add(new NumericMatch(value, unit, "", matcher.start(), matcher.end(), true));
    }

    /**
     * Returns true when the numeric check failed, when it carries any reason other than
     * no-verifiable-number, when either risk report is flagged, or when the gate blocks voice. For
     * example, a numeric review whose only reason is no-verifiable-number, with no risk hits and
     * an unblocked gate, gives false.
     */
    public static boolean needsSafetyConfirmation(JSONObject numeric, JSONObject sourceRisk, JSONObject translationRisk, JSONObject speechGate) {
        boolean requires = "failed".equals(numeric.optString("status"));
        JSONArray reasons = numeric.optJSONArray("reasons");
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                if (!"no-verifiable-number".equals(reasons.optJSONObject(i).optString("code"))) {
                    requires = true;
                }
            }
        }
        return requires || sourceRisk.optBoolean("flagged") || translationRisk.optBoolean("flagged") || speechGate.optBoolean("blockVoice");
    }

    /**
     * Any reason blocks, giving status blocked with blockVoice true. Otherwise any warning gives
     * review, and with neither the status is passed. requiresReview is true for both blocked and
     * review, warningOnly is true only for review, and enforcementApplied is false in every case.
     */
    public static JSONObject buildSpeechGate(JSONArray reasons, JSONArray warnings, String decisionSource) throws JSONException {
        boolean blocked = reasons.length() > 0;
        String status = blocked ? "blocked" : warnings.length() > 0 ? "review" : "passed";
        return new JSONObject().put("status", status).put("blockVoice", blocked).put("requiresReview", !"passed".equals(status))
                .put("warningOnly", !blocked && warnings.length() > 0).put("reasons", reasons).put("warnings", warnings)
                .put("message",
                blocked
                ? "\u516c\u5c4f\u56de\u590d\u5b58\u5728\u9700\u8981\u4eba\u5de5\u786e\u8ba4\u7684\u98ce\u9669\uff1b\u6b64\u68c0\u67e5\u4e0d\u6539\u53d8\u76f4\u64ad\u58f0\u97f3\u3002"
                : warnings.length() > 0
                ? "\u5b58\u5728\u4eba\u5de5\u590d\u6838\u63d0\u793a\uff1b\u6b64\u68c0\u67e5\u4e0d\u6539\u53d8\u76f4\u64ad\u58f0\u97f3\u3002"
                : "\u672c\u5730\u89c4\u5219\u672a\u53d1\u73b0\u9700\u8981\u63d0\u793a\u7684\u9879\u76ee\uff1b\u8fd9\u4e0d\u4ee3\u8868\u6574\u53e5\u7ffb\u8bd1\u5df2\u901a\u8fc7\u3002")
                .put("decisionSource", decisionSource).put("cloudCalls", 0).put("enforcementApplied", false);
    }

    /**
     * Copies one scope's market-rule result into the shared gate arrays. An unknown outcome adds
     * one warning with the unknown reason and nothing else. A match becomes a blocking reason only
     * when it is high risk with a recorded approval. A high match without approval, and every low
     * or medium match, becomes a warning carrying scope, rule id, version and risk level.
     */
    public static void addMarketMatches(JSONObject analysis, JSONArray reasons, JSONArray warnings) throws JSONException {
        String scope = analysis.optString("scope");
        if ("unknown".equals(analysis.optString("outcome"))) {
            warnings.put(reason("market-compliance-unknown",
                    "\u6ca1\u6709\u53ef\u786e\u8ba4\u7684\u5f53\u524d\u5e02\u573a\u89c4\u5219\uff0c\u4ec5\u63d0\u793a\u4eba\u5de5\u590d\u6838\u3002")
                    .put("scope", scope).put("unknownReason", analysis.optString("unknownReason")));
            return;
        }
        JSONArray matches = analysis.optJSONArray("matches");
        if (matches == null) {
            return;
        }
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.getJSONObject(i);
            boolean isHigh = "high".equals(match.optString("riskLevel"));
            // Matches built by evaluateRules always carry an approval object, so getJSONObject
            // reads it directly.
            boolean approvalRecorded = match.getJSONObject("approval").optBoolean("recorded");
            JSONObject entry = reason(isHigh && approvalRecorded ? "high-risk-approved-market-rule"
                    : isHigh ? "market-rule-approval-unverified" : "market-compliance-warning",
                    isHigh && approvalRecorded
                    ? "\u547d\u4e2d\u6709\u5ba1\u6279\u8bb0\u5f55\u7684\u9ad8\u98ce\u9669\u5e02\u573a\u89c4\u5219\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002"
                    : isHigh
                    ? "\u9ad8\u98ce\u9669\u89c4\u5219\u7f3a\u5c11\u53ef\u786e\u8ba4\u7684\u5ba1\u6279\u8bb0\u5f55\uff0c\u672c\u5c42\u4ec5\u63d0\u793a\u590d\u6838\u3002"
                    : "\u547d\u4e2d\u5e02\u573a\u89c4\u5219\uff0c\u8bf7\u4eba\u5de5\u590d\u6838\u516c\u5c4f\u56de\u590d\u3002")
                    .put("scope", scope).put("ruleId", match.optString("ruleId"))
                    .put("ruleVersion", match.optLong("version"))
                    .put("riskLevel", match.optString("riskLevel"));
            if (isHigh && approvalRecorded) {
                reasons.put(entry);
            } else {
                warnings.put(entry);
            }
        }
    }

    static {
        // Fills numberWords at class load, first zero to nineteen by their index and then the
        // tens.
        String[] strArr = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
        int tensIndex = 0;
        for (int value = 0; value < 20; value++) {
            numberWords.put(strArr[value], Integer.valueOf(value));
        }
        String[] strArr2 = { "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
        // Index 0 maps to twenty (2 × 10) and index 7 to ninety (9 × 10). Setting tensIndex =
        // multiple - 1 advances it by exactly one each pass.
        while (tensIndex < 8) {
            int multiple = tensIndex + 2;
            numberWords.put(strArr2[tensIndex], Integer.valueOf(multiple * 10));
            tensIndex = multiple - 1;
        }
    }
}
