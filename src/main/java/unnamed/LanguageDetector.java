/*
 * Guesses the language of short text and keeps per-session state that decides whether an
 * Entitlement is still valid. detectLanguage sanitizes its input, checks non-Latin script ranges
 * first, then scores Latin-script keywords and Vietnamese letters, and returns a code with "high",
 * "medium" or "unknown" confidence. On the instance side, setFixedAnswers validates a venue, a
 * device and an answer map, clears state and bumps generation; isCurrent, consume and release then
 * check an Entitlement's createdAt and token against that generation and pendingSlots. isCurrent
 * first prunes all three maps by time through expireStale, and consume keeps a SHA-256 digest of
 * each accepted message in recentDigests, capped at 3000 entries.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LanguageDetector {
    /**
     * Latin-script keyword lists per language code; in detectLanguage a multi-word phrase scores
     * one point per word.
     */
    public static final Map languageKeywords;
    /**
     * Maps each of the 19 codes to its name written in Chinese, in insertion order.
     */
    public static final Map languageNames;
    /**
     * Rows of {code, regex, label}, tried in this order by detectLanguage; only the first two
     * entries are read there.
     */
    public static final String[][] scriptPatterns;
    /**
     * Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE, so capital letters with these marks also
     * match.
     */
    public static final Pattern vietnameseDiacritics;
    /**
     * A subset of the first set that leaves out letters such as á, â, é and ô, which also occur in
     * Spanish, Portuguese or French words.
     */
    public static final Pattern vietnameseToneless;
    /**
     * Incremented by each setFixedAnswers; an Entitlement whose createdAt differs from it fails
     * isCurrent and is ignored by release.
     */
    public long generation;
    public final Reviewer host;
    public final LinkedHashMap issuedTokens = new LinkedHashMap();
    public final LinkedHashMap recentDigests = new LinkedHashMap();
    /**
     * Keyed by entitlement token; a slot counts only while its holder's node is the very same
     * Entitlement object.
     */
    public final LinkedHashMap pendingSlots = new LinkedHashMap();
    /**
     * Unmodifiable map from category id to sanitized answer, replaced as a whole by
     * setFixedAnswers.
     */
    public Map fixedAnswers = Collections.EMPTY_MAP;
    /**
     * Empty until setFixedAnswers runs; isCurrent needs exact equality with the caller's venue and
     * device.
     */
    public String venueKey = "";
    public String deviceKey = "";
    /**
     * False after reset; while false, isCurrent rejects every entitlement.
     */
    public boolean ready;

    static {
        // The two arrays are parallel, and the loop bound of 19 must match their length.
        String[] strArr = {"zh", "en", "th", "vi", "id", "ms", "tl", "my", "km", "lo", "ja", "ko", "es", "pt", "fr", "de", "ar", "hi", "ru"};
        String[] strArr2 = {"中文", "英语", "泰语", "越南语", "印度尼西亚语", "马来语", "菲律宾语（他加禄语）", "缅甸语", "高棉语", "老挝语", "日语", "韩语", "西班牙语", "葡萄牙语", "法语", "德语", "阿拉伯语", "印地语", "俄语"};
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (int i = 0; i < 19; i++) {
            linkedHashMap.put(strArr[i], strArr2[i]);
        }
        languageNames = Collections.unmodifiableMap(linkedHashMap);
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        linkedHashMap2.put("vi", new String[]{"bao nhiêu", "không", "được", "mua", "giá", "giao", "hàng", "khi nào", "ở đâu", "còn", "này", "size nào"});
        linkedHashMap2.put("id", new String[]{"berapa", "harganya", "tidak", "barang", "kapan", "dikirim", "ongkir", "masih", "tersedia", "beli", "dimana", "ukuran", "ini"});
        linkedHashMap2.put("ms", new String[]{"macam mana", "berapa", "bila", "boleh", "hantar", "penghantaran", "saiz", "awak", "nak", "beli", "barang", "ini"});
        linkedHashMap2.put("tl", new String[]{"magkano", "paano", "saan", "kailan", "pwede", "mayroon", "mga", "ang", "ito", "po", "ba", "umorder"});
        linkedHashMap2.put("en", new String[]{"how much", "price", "where", "when", "what", "can i", "do you", "shipping", "delivery", "order", "buy", "size", "stock", "available"});
        linkedHashMap2.put("es", new String[]{"cuánto", "precio", "dónde", "cuando", "comprar", "envío", "talla", "disponible"});
        linkedHashMap2.put("pt", new String[]{"quanto", "preço", "onde", "quando", "comprar", "envio", "tamanho", "disponível"});
        linkedHashMap2.put("fr", new String[]{"combien", "prix", "où", "quand", "acheter", "livraison", "taille", "disponible"});
        linkedHashMap2.put("de", new String[]{"wieviel", "preis", "wo", "wann", "kaufen", "versand", "größe", "verfügbar"});
        languageKeywords = Collections.unmodifiableMap(linkedHashMap2);
        vietnameseDiacritics = Pattern.compile("[ăâđêôơưáàảãạấầẩẫậắằẳẵặéèẻẽẹếềểễệíìỉĩịóòỏõọốồổỗộớờởỡợúùủũụứừửữựýỳỷỹỵ]", 66);
        vietnameseToneless = Pattern.compile("[ăđơưảạấầẩẫậắằẳẵặẻẽẹếềểễệỉĩịỏọốồổỗộớờởỡợủũụứừửữựỷỹỵ]", 66);
        // ja comes before zh, so kana text that also contains Han characters keeps the ja match;
        // zh matches any Han character.
        scriptPatterns = new String[][]{new String[]{"ja", "[\\u3040-\\u30ff]", "japanese-script"}, new String[]{"ko", "[\\uac00-\\ud7af]", "korean-script"}, new String[]{"th", "[\\u0e00-\\u0e7f]", "thai-script"}, new String[]{"my", "[\\u1000-\\u109f]", "burmese-script"}, new String[]{"km", "[\\u1780-\\u17ff]", "khmer-script"}, new String[]{"lo", "[\\u0e80-\\u0eff]", "lao-script"}, new String[]{"ar", "[\\u0600-\\u06ff]", "arabic-script"}, new String[]{"hi", "[\\u0900-\\u097f]", "devanagari-script"}, new String[]{"ru", "[\\u0400-\\u04ff]", "cyrillic-script"}, new String[]{"zh", "\\p{Script=Han}", "han-script"}};
    }

    public LanguageDetector(Reviewer reviewer) {
        this.host = reviewer;
    }

    public static LanguageInfo detectLanguage(String text) {
        String sanitized;
        try {
            // Accepts at most 500 code points and allows empty text; if sanitize rejects the input
            // with an IllegalArgumentException, the result is unknown.
            sanitized = sanitize(text, 500, true);
        } catch (IllegalArgumentException unused) {
            return unknownResult();
        }
        // Text without any letter or digit, such as "?!", is unknown.
        if (!sanitized.isEmpty() && Pattern.compile("[\\p{L}\\p{N}]").matcher(sanitized).find()) {
            String[] matchedScript = null;
            // Example: "こんにちは世界" matches ja and then zh and stays ja, while Korean mixed with
            // Cyrillic returns unknown.
            for (String[] script : scriptPatterns) {
                if (Pattern.compile(script[1]).matcher(sanitized).find()) {
                    if (matchedScript != null) {
                        // Only Japanese text containing Han characters may match two scripts
                        if (!"ja".equals(matchedScript[0]) || !"zh".equals(script[0])) {
                            return unknownResult();
                        }
                    } else {
                        matchedScript = script;
                    }
                }
            }
            if (matchedScript != null) {
                return new LanguageInfo(matchedScript[0], "high");
            }
            // Runs of anything other than letters and digits become single spaces, and the padding
            // below lets keywords match only as whole words, for example " how much ".
            String normalized = Normalizer.normalize(sanitized, Normalizer.Form.NFKC).toLowerCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{N}]+", " ");
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append(normalized);
            sb.append(" ");
            String padded = sb.toString();
            String bestLanguage = "";
            int bestScore = 0;
            int otherMaxScore = 0;
            int secondScore = 0;
            int vietnameseScore = 0;
            for (Map.Entry entry : (Set<Map.Entry>) languageKeywords.entrySet()) {
                int score = 0;
                for (String keyword : (String[]) entry.getValue()) {
                    if (padded.contains(" " + keyword + " ")) {
                        // Weight equals the number of words in the keyword: "how much" adds 2 and
                        // "price" adds 1.
                        score += Math.max(1, keyword.split(" ").length);
                    }
                }
                // The Vietnamese score is kept apart so that the diacritic branch can compare it
                // with the best score of any other language.
                if ("vi".equals(entry.getKey())) {
                    vietnameseScore = score;
                } else {
                    otherMaxScore = Math.max(otherMaxScore, score);
                }
                // Keeps the top two scores. A tie leaves bestScore equal to secondScore, so
                // "berapa", which scores 1 for both id and ms, ends as unknown.
                if (score > bestScore) {
                    secondScore = bestScore;
                    bestLanguage = (String) entry.getKey();
                    bestScore = score;
                } else if (score > secondScore) {
                    secondScore = score;
                }
            }
            // Any Vietnamese-style letter overrides keyword scoring: the result is vi or unknown.
            // Example: "où est" contains ù and scores 1 for fr, so it returns unknown, not fr.
            if (vietnameseDiacritics.matcher(sanitized).find()) {
                if (otherMaxScore <= 0 && (vietnameseScore > 0 || vietnameseToneless.matcher(sanitized).find())) {
                    return new LanguageInfo("vi", "high");
                }
                return unknownResult();
            } else if (bestScore >= 2 && bestScore > secondScore) {
                return new LanguageInfo(bestLanguage, "high");
            } else {
                // A single one-word hit with no rival gives medium confidence.
                if (bestScore == 1 && bestScore > secondScore) {
                    return new LanguageInfo(bestLanguage, "medium");
                }
                return unknownResult();
            }
        }
        return unknownResult();
    }

    /**
     * Returns the UTF-8 digest as 64 lower-case hex characters; if SHA-256 is unavailable it calls
     * failIllegalState instead.
     */
    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", Byte.valueOf(b)));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException unused) {
            RequestHandler2.failIllegalState("无法核对公屏消息身份");
            return null;
        }
    }

    /**
     * Rejects null text and text with control characters other than tab, LF and CR. Every
     * whitespace run then becomes one space and the ends are trimmed, so " a\n\n b " gives "a b".
     * Length is counted in code points, and empty text is rejected unless allowEmpty is set.
     */
    public static String sanitize(String text, int maxCodePoints, boolean allowEmpty) {
        if (text != null && !Pattern.compile("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]").matcher(text).find()) {
            String trim = text.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
            if ((!allowEmpty && trim.isEmpty()) || trim.codePointCount(0, trim.length()) > maxCodePoints) {
                RequestHandler2.failIllegalArgument("内容为空或超过长度上限");
                return null;
            }
            return trim;
        }
        RequestHandler2.failIllegalArgument("内容无效");
        return null;
    }

    public static LanguageInfo unknownResult() {
        return new LanguageInfo("", "unknown");
    }

    /**
     * Accepts a message once per current entitlement: it returns true only if isCurrent passes,
     * the slot is unused and the message sanitizes to 1 to 150 code points.
     */
    public final synchronized boolean consume(Entitlement entitlement, String venue, String device, String message) {
        if (isCurrent(entitlement, venue, device)) {
            NodeHolder holder = (NodeHolder) this.pendingSlots.get(entitlement.token);
            // isCurrent guarantees holder is non-null; dirty is set below on success, so consuming
            // the same slot again returns false.
            if (holder.dirty) {
                return false;
            }
            String sanitized;
            try {
                sanitized = sanitize(message, 150, false);
            } catch (IllegalArgumentException unused) {
                // An invalid message gives up the slot, so the same entitlement cannot be retried.
                this.pendingSlots.remove(entitlement.token);
                return false;
            }
            holder.dirty = true;
            AbstractMap abstractMap = this.recentDigests;
            // The digest is taken from QuestionClassifier's normalized form of the text and stored
            // with the current time for expireStale.
            String sha256Hex = sha256Hex(QuestionClassifier.normalize(sanitized));
            this.host.getClass();
            abstractMap.put(sha256Hex, Long.valueOf(System.currentTimeMillis()));
            LinkedHashMap linkedHashMap = this.recentDigests;
            Iterator it = linkedHashMap.keySet().iterator();
            // The map keeps insertion order, so this drops the oldest digests until at most 3000
            // remain.
            while (linkedHashMap.size() > 3000 && it.hasNext()) {
                it.next();
                it.remove();
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves generation unchanged; setFixedAnswers increments it after calling this.
     */
    public final void reset() {
        this.ready = false;
        this.venueKey = "";
        this.deviceKey = "";
        this.fixedAnswers = Collections.EMPTY_MAP;
        this.issuedTokens.clear();
        this.recentDigests.clear();
        this.pendingSlots.clear();
    }

    /**
     * Frees the slot only if the entitlement is from this generation and is the same object stored
     * under its token, so a different entitlement later stored under that token keeps its slot.
     */
    public final synchronized void release(Entitlement entitlement) {
        if (entitlement.createdAt != this.generation) {
            return;
        }
        NodeHolder holder = (NodeHolder) this.pendingSlots.get(entitlement.token);
        if (holder != null && holder.node == entitlement) {
            this.pendingSlots.remove(entitlement.token);
        }
    }

    /**
     * Builds an "ignore" Entitlement stamped with the current generation and time; it is not
     * placed in pendingSlots, so isCurrent fails for it unless that exact object is stored there.
     */
    public final Entitlement newIgnoreEntry(NamedFlag namedFlag, LanguageInfo languageInfo) {
        long currentGeneration = this.generation;
        this.host.getClass();
        return new Entitlement("ignore", namedFlag, languageInfo, currentGeneration, "", System.currentTimeMillis());
    }

    /**
     * True only when the detector is configured, venue and device match exactly, the generation
     * matches and pendingSlots holds this exact object under its token.
     */
    public final synchronized boolean isCurrent(Entitlement entitlement, String venue, String device) {
        expireStale();
        if (this.ready && this.venueKey.equals(venue) && this.deviceKey.equals(device) && entitlement.createdAt == this.generation) {
            NodeHolder holder = (NodeHolder) this.pendingSlots.get(entitlement.token);
            return holder != null && holder.node == entitlement;
        }
        return false;
    }

    /**
     * Prunes each map with an ExpiryFilter that has its own mode and the same timestamp.
     */
    public final void expireStale() {
        this.host.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        this.issuedTokens.entrySet().removeIf(new ExpiryFilter(3, currentTimeMillis));
        this.recentDigests.entrySet().removeIf(new ExpiryFilter(4, currentTimeMillis));
        this.pendingSlots.entrySet().removeIf(new ExpiryFilter(5, currentTimeMillis));
    }

    /**
     * Every check runs before reset, so a rejected call leaves the previous session and its
     * entitlements untouched.
     */
    public final synchronized void setFixedAnswers(String venue, String device, LinkedHashMap answers) {
        String sanitize = sanitize(venue, 512, false);
        String sanitize2 = sanitize(device, 200, false);
        // At most 13 answers are allowed, and each key must be one of the ids in
        // QuestionClassifier.categories.
        if (answers.size() > 13) {
            throw new IllegalArgumentException("请提供本场已核对的固定答案");
        }
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) answers.entrySet()) {
            CategoryRule[] categories = QuestionClassifier.categories;
            boolean z = false;
            // The scan reads exactly 13 entries of categories.
            for (int index = 0; index < 13; index++) {
                if (categories[index].id.equals(entry.getKey())) {
                    z = true;
                }
            }
            if (!z) {
                throw new IllegalArgumentException("固定答案包含不支持的问题类别");
            }
            // Answers are limited to 150 code points and may be empty.
            linkedHashMap2.put((String) entry.getKey(), sanitize((String) entry.getValue(), 150, true));
        }
        reset();
        // Incrementing after reset makes every Entitlement created earlier fail isCurrent and
        // release, even one carrying the same token.
        this.generation++;
        this.venueKey = sanitize;
        this.deviceKey = sanitize2;
        this.fixedAnswers = Collections.unmodifiableMap(linkedHashMap2);
        // Set last, so the new venue, device and answers are all in place before the detector
        // counts as ready.
        this.ready = true;
    }
}
