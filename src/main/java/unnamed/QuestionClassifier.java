/*
 * Sorts a shopper's free-text question into one of thirteen product-question categories and
 * decides whether a prepared reply from a supplied map may be used for it. classify normalizes the
 * question, scores each category by its longest matching keyword and reports matched, ambiguous or
 * unclassified. resolve builds on classify. Price, stock and shipping candidates and questions
 * that hit a sensitive pattern get a fixed cautious reply flagged true, and only a clear match
 * with a non-empty prepared answer gets that answer. Keywords and question both pass through
 * normalize, so keyword matching compares strings in the same lowercased, decomposed,
 * punctuation-free form.
 */
package unnamed;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * All members are static and are used through the class name.
 */
public abstract class QuestionClassifier {
    /**
     * Raw keyword table; classify reads these entries by index 0 to 12, so adding or removing a
     * rule also means changing that loop bound. Accents on Latin keywords do not matter, because
     * normalize strips them before comparison.
     */
    public static final CategoryRule[] categories = new CategoryRule[]{
        new CategoryRule("product", "产品名称", new String[]{"产品叫什么", "商品叫什么", "产品名称", "商品名称", "what is this product", "what is it called", "product name"}, 2),
        new CategoryRule("model", "型号", new String[]{"什么型号", "型号是什么", "产品型号", "商品型号", "what model", "which model", "model number"}, 2),
        new CategoryRule("color", "颜色", new String[]{"什么颜色", "有哪些颜色", "颜色有哪些", "可选颜色", "what color", "which color", "available colors"}, 2),
        new CategoryRule("order", "如何下单", new String[]{
            "怎么买", "如何购买", "怎么下单", "购买链接", "商品链接",
            "how to order", "how can i order", "where to buy", "where can i buy", "buy link", "order link",
            "mua thế nào", "đặt hàng thế nào", "mua ở đâu", "cách đặt hàng",
            "สั่งซื้อยังไง", "ซื้อยังไง", "สั่งที่ไหน",
            "cara pesan", "cara beli", "beli dimana", "macam mana nak beli",
            "paano umorder", "saan bibili",
            "どうやって買う", "どこで買える", "購入方法", "注文方法",
            "어떻게 주문", "구매 방법", "어디서 구매", "주문 링크",
            "cómo comprar", "cómo hago el pedido", "dónde comprar", "enlace de compra",
            "como comprar", "como faço o pedido", "onde comprar", "link de compra",
            "comment commander", "comment acheter", "où acheter", "lien d achat",
            "wie bestellen", "wie kann ich bestellen", "wo kaufen", "kauflink",
            "كيف أطلب", "كيف اشتري", "أين أشتري", "رابط الشراء",
            "कैसे खरीदें", "ऑर्डर कैसे करें", "कहां खरीदें", "खरीदने का लिंक",
            "как заказать", "как купить", "где купить", "ссылка на товар",
            "ဘယ်လိုမှာရမလဲ", "ဘယ်မှာဝယ်ရမလဲ", "ទិញយ៉ាងម៉េច", "ទិញនៅឯណា", "ຊື້ແນວໃດ", "ຊື້ຢູ່ໃສ"
        }, 2),
        new CategoryRule("shipping", "发货与配送", new String[]{
            "什么时候发货", "几天发货", "多久发货", "多久能到", "发什么快递", "包邮吗",
            "shipping", "delivery", "when will it ship", "how long to arrive", "free shipping", "shipping cost", "how much is shipping", "delivery fee",
            "khi nào giao hàng", "bao lâu thì nhận được", "miễn phí vận chuyển",
            "ส่งเมื่อไหร่", "กี่วันถึง", "ส่งฟรีไหม",
            "kapan dikirim", "berapa lama sampai", "gratis ongkir",
            "bila dihantar", "kailan ipapadala", "gaano katagal",
            "いつ発送", "いつ届く", "送料", "送料無料",
            "언제 배송", "언제 도착", "배송비", "무료 배송",
            "cuándo envían", "cuánto tarda en llegar", "envío gratis", "gastos de envío",
            "quando envia", "quanto tempo demora", "frete grátis", "custo do frete",
            "quand sera expédié", "délai de livraison", "livraison gratuite", "frais de livraison",
            "wann wird versendet", "wann kommt es an", "kostenloser versand", "versandkosten",
            "متى الشحن", "متى يصل", "الشحن مجاني", "تكلفة الشحن",
            "कब भेजेंगे", "कब पहुंचेगा", "मुफ्त डिलीवरी", "डिलीवरी चार्ज",
            "когда отправят", "сколько идет доставка", "бесплатная доставка", "стоимость доставки"
        }, 2),
        new CategoryRule("size", "规格与尺码", new String[]{
            "什么尺码", "尺码怎么选", "多大尺寸", "多大规格", "有哪些规格",
            "what size", "which size", "size guide", "dimensions", "specification",
            "size nào", "chọn size", "kích thước",
            "ไซซ์อะไร", "เลือกไซซ์", "ขนาดเท่าไหร่",
            "ukuran apa", "pilih ukuran", "size berapa",
            "anong size", "サイズは何", "どのサイズ", "サイズ表", "寸法",
            "무슨 사이즈", "어떤 사이즈", "사이즈표", "치수",
            "qué talla", "guía de tallas", "medidas",
            "qual tamanho", "guia de tamanhos",
            "quelle taille", "guide des tailles", "welche größe", "welche groesse", "größentabelle",
            "ما المقاس", "دليل المقاسات", "الأبعاد",
            "कौन सा साइज़", "साइज़ चार्ट",
            "какой размер", "таблица размеров"
        }, 2),
        new CategoryRule("material", "材质", new String[]{
            "什么材质", "是什么材质", "材质是什么", "什么面料",
            "what material", "made of", "what fabric"
        }, 2),
        new CategoryRule("function", "功能", new String[]{
            "什么功能", "有哪些功能", "能做什么", "功能是什么",
            "what does it do", "what functions", "what features"
        }, 2),
        new CategoryRule("use", "用途", new String[]{
            "什么用途", "适合什么用途", "用来做什么", "怎么用",
            "what is it used for", "how to use", "what is the use"
        }, 2),
        new CategoryRule("packaging", "包装", new String[]{
            "怎么包装", "什么包装", "包装里有什么", "包装清单",
            "how is it packaged", "what is in the box", "package includes"
        }, 2),
        new CategoryRule("stock", "库存", new String[]{
            "有货吗", "还有货吗", "现货吗", "什么时候补货",
            "in stock", "available now", "still available", "restock",
            "còn hàng không", "có sẵn không",
            "มีของไหม", "มีสต็อกไหม",
            "masih ada", "stok tersedia", "ready stock", "may stock pa",
            "在庫ありますか", "まだありますか", "再入荷",
            "재고 있나요", "아직 있나요", "재입고",
            "hay existencias", "está disponible", "cuándo reponen",
            "tem estoque", "está disponível", "quando repõe",
            "en stock", "encore disponible", "réapprovisionnement",
            "auf lager", "noch verfügbar", "wieder verfügbar",
            "هل هو متوفر", "متوفر الآن", "متى يتوفر",
            "स्टॉक में है", "उपलब्ध है", "फिर कब आएगा",
            "есть в наличии", "еще есть", "когда появится"
        }, 2),
        new CategoryRule("price", "价格", new String[]{
            "多少钱", "什么价格", "价格多少", "到手价", "优惠价",
            "how much", "what price", "price please", "current price",
            "bao nhiêu tiền", "giá bao nhiêu",
            "ราคาเท่าไหร่", "กี่บาท",
            "berapa harganya", "harga berapa", "magkano",
            "いくら", "値段", "価格", "얼마예요", "가격",
            "cuánto cuesta", "qué precio", "precio",
            "quanto custa", "qual o preço", "preço",
            "combien ça coûte", "quel prix", "prix",
            "wie viel kostet", "wieviel kostet", "preis",
            "كم السعر", "بكم", "ما السعر",
            "कितने का है", "कीमत क्या है", "कितनी कीमत",
            "сколько стоит", "какая цена", "цена",
            "ဘယ်လောက်လဲ", "តម្លៃប៉ុន្មាន", "ລາຄາເທົ່າໃດ"
        }, 2),
        new CategoryRule("origin", "产地", new String[]{
            "哪里产的", "什么产地", "产自哪里", "哪个国家",
            "where is it from", "where made", "country of origin", "made in",
            "sản xuất ở đâu", "xuất xứ ở đâu",
            "ผลิตที่ไหน", "มาจากประเทศอะไร",
            "dibuat dimana", "asal dari mana", "saan gawa",
            "どこ産", "どこで作られ", "原産国",
            "어디서 만들", "원산지", "어느 나라 제품",
            "dónde se fabrica", "hecho en", "país de origen",
            "onde é feito", "fabricado em", "país de origem",
            "fabriqué où", "fabriqué en", "pays d origine",
            "wo hergestellt", "hergestellt in", "herkunftsland",
            "أين صنع", "بلد المنشأ", "صنع في",
            "कहां बना है", "किस देश का है", "मेड इन",
            "где произведено", "страна производства", "сделано в"
        }, 2),
    };

    /**
     * resolve tests these ids against both a matched result and every candidate of an ambiguous
     * one, so a merely possible price, stock or shipping intent is enough to get the fixed
     * cautious reply instead of a prepared answer.
     */
    public static final Set<String> conservativeCategories = Set.of("price", "stock", "shipping");

    // Pairs of rule id and pattern
    public static final String[] sensitiveRules = {
        "discount", "(?:折扣|优惠券|优惠码|促销|满减|discount|coupon|promo(?:tion)?(?:\\s+code)?)",
        "refund", "(?:退款|退货|售后|refund|return(?:s|ed|ing)?)",
        "contact", "(?:联系方式|联系电话|手机号|微信|邮箱|(?<![a-z0-9])(?:contact|(?:tele|cell)?phone(?:\\s+number)?|whatsapp|wechat|e[\\s-]?mail))",
        "payment", "(?:怎么支付|如何付款|付款方式|支付方式|(?<![a-z0-9])(?:how\\s+(?:do\\s+i\\s+)?pay|payment(?:\\s+method)?))",
        "unconfirmed-claim", "(?:功效|疗效|治愈|效果保证|有效吗|百分之百|100\\s*[%％]|(?<![a-z0-9])(?:guarantee(?:d)?|cure|does\\s+it\\s+work))"
    };

    /**
     * Checks run in a fixed order: cautious categories, then sensitive patterns, then the prepared
     * answer. For "how much with a coupon", "how much" scores 7 as the only candidate, so price is
     * returned as conservative-category before the discount pattern is ever tried. Null comes back
     * for unclassified input, for ambiguous input without a cautious category, or for a match with
     * no usable answer.
     */
    public static ClassificationDecision resolve(Map answers, String question) {
        // Used only by the sensitive-pattern loop below.
        String normalizedQuestion = normalize(question);
        List<Map> conservativeCandidates = new ArrayList();
        QuestionResult classification = classify(question);
        if ("matched".equals(classification.status)) {
            Map m = new LinkedHashMap();
            m.put("categoryId", classification.categoryId);
            m.put("categoryLabel", classification.categoryLabel);
            m.put("score", classification.score);
            conservativeCandidates.add(m);
        } else if ("ambiguous".equals(classification.status)) {
            // For "How much and what color?" the normalized text is "how much and what color".
            // Color scores 9 and price scores 7, and the word "and" makes the result ambiguous, so
            // price still reaches the loop below through this list.
            conservativeCandidates.addAll(classification.candidates);
        }
        for (Map candidate : conservativeCandidates) {
            // The first cautious id in list order decides the result; candidates in other
            // categories are skipped.
            if (!conservativeCategories.contains(candidate.get("categoryId"))) continue;
            return new ClassificationDecision((String)candidate.get("categoryId"), (String)candidate.get("categoryLabel"), "请以直播间页面和主播说明为准", true, "conservative-category");
        }
        // The NFKC form keeps symbols that normalize turns into spaces, so "100%" reaches the
        // unconfirmed-claim pattern only through this string.
        String nfkcQuestion = question == null ? null : Normalizer.normalize(question, Normalizer.Form.NFKC);
        for (int i = 0; i < sensitiveRules.length; i += 2) {
            // Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE. Patterns run on the normalized text,
            // where punctuation has already become spaces, and on the NFKC form of the raw text.
            Pattern pattern = Pattern.compile(sensitiveRules[i + 1], 66);
            // A hit in either form is enough; a null question leaves only the normalized empty
            // string to test.
            if (!pattern.matcher(normalizedQuestion).find() && (nfkcQuestion == null || !pattern.matcher(nfkcQuestion).find())) continue;
            return new ClassificationDecision(sensitiveRules[i], "敏感问题", "请以直播间页面和主播说明为准", true, "sensitive-rule");
        }
        // Getting here means no cautious category was among the candidates; only a matched status
        // goes on to the answer lookup.
        QuestionResult classification2 = classify(question);
        Map candidate2;
        if (!"matched".equals(classification2.status)) {
            candidate2 = null;
        } else {
            candidate2 = new LinkedHashMap();
            candidate2.put("categoryId", classification2.categoryId);
            candidate2.put("categoryLabel", classification2.categoryLabel);
            candidate2.put("score", classification2.score);
        }
        if (candidate2 != null) {
            String categoryId = (String)candidate2.get("categoryId");
            // Answers are looked up by category id such as "color"; a null map behaves like a
            // missing entry.
            String reply = answers == null ? null : (String)answers.get(categoryId);
            // An empty reply counts as absent, so the method falls through to null.
            if (reply != null && !reply.isEmpty()) {
                return new ClassificationDecision(categoryId, (String)candidate2.get("categoryLabel"), reply, false, "matched-answer");
            }
        }
        return null;
    }

    /**
     * Unclassified means empty text or no keyword hit. Ambiguous keeps the sorted candidate list.
     * Matched fills id, label and score and leaves the list empty.
     */
    public static QuestionResult classify(String question) {
        List<Map> candidates;
        QuestionResult result = new QuestionResult();
        String normalizedQuestion = normalize(question);
        if (normalizedQuestion.isEmpty()) {
            result.status = "unclassified";
            return result;
        }
        // The fixed bound must equal the number of entries in categories.
        for (int i = 0; i < 13; ++i) {
            CategoryRule category = categories[i];
            int bestScore = -1;
            String bestKeyword = null;
            for (String rawKeyword : (String[]) category.keywords) {
                // Keywords are normalized again on every call, which puts them in the same form as
                // the question.
                String keyword = normalize(rawKeyword);
                if (keyword.isEmpty()) continue;
                boolean matched;
                // After normalize, an accented keyword such as "cómo comprar" becomes "como
                // comprar" and takes this whole-word branch. Other scripts use plain containment,
                // so "送料" also hits inside "送料無料".
                if (keyword.matches("[a-z0-9 ]+")) {
                    // Latin keywords must match whole words, with any whitespace between them
                    String[] words = keyword.split(" ");
                    StringBuilder wordsPattern = new StringBuilder();
                    for (int w = 0; w < words.length; w++) {
                        if (w > 0) {
                            wordsPattern.append("\\s+");
                        }
                        String word = words[w];
                        StringBuilder escaped = new StringBuilder();
                        for (int k = 0; k < word.length(); k++) {
                            char ch = word.charAt(k);
                            if ("\\.[]{}()*+-?^$|".indexOf(ch) >= 0) {
                                escaped.append('\\');
                            }
                            escaped.append(ch);
                        }
                        wordsPattern.append(escaped.toString());
                    }
                    // Flag 2 is CASE_INSENSITIVE. The boundary groups need an edge or a
                    // non-alphanumeric character on each side, so "in stock" does not match
                    // "instock", and the words may be separated by any run of whitespace.
                    matched = Pattern.compile("(?:^|[^a-z0-9])" + wordsPattern + "(?:$|[^a-z0-9])", 2).matcher(normalizedQuestion).find();
                } else {
                    matched = normalizedQuestion.contains(keyword);
                }
                if (!matched) continue;
                // The score is the code-point length of the normalized keyword without spaces.
                // "how much" gives 7 and "什么颜色" gives 4. NFD splits Hangul syllables into jamo, so
                // Korean keywords score above their visible length.
                int score = keyword.replaceAll("\\s+", "").codePointCount(0, keyword.replaceAll("\\s+", "").length());
                // On a tie the earlier keyword stays. The raw, not the normalized, keyword is kept
                // for the candidate.
                if (bestKeyword != null && score <= bestScore) continue;
                bestScore = score;
                bestKeyword = rawKeyword;
            }
            if (bestKeyword == null) continue;
            Map m = new LinkedHashMap();
            m.put("categoryId", (String) category.id);
            m.put("categoryLabel", (String) category.label);
            m.put("score", bestScore);
            m.put("matchedKeyword", bestKeyword);
            result.candidates.add(m);
        }
        (candidates = result.candidates).sort(Comparator.comparingInt(new SpanKeyExtractor(2)).reversed().thenComparing(new MapperFunction(0)));
        if (candidates.isEmpty()) {
            result.status = "unclassified";
            return result;
        }
        // A lone candidate skips both tests, so conjunctions cannot make it ambiguous.
        if (candidates.size() > 1) {
            int best = ((Integer)candidates.get((int)0).get("score")).intValue();
            int secondBest = ((Integer)candidates.get((int)1).get("score")).intValue();
            // The top category must clearly outscore the runner-up
            boolean clearBestMatch = best >= secondBest + Math.max(4, (secondBest + 1) / 2);
            // The NFC raw text is also checked because normalize turns "&" and "＆" into spaces.
            // The question is non-null here, since its normalized form is not empty.
            boolean isMultiIntentQuestion = multiIntentPattern.matcher(normalizedQuestion).find() || multiIntentPattern.matcher(Normalizer.normalize(question, Normalizer.Form.NFC)).find();
            if (isMultiIntentQuestion || !clearBestMatch) {
                result.status = "ambiguous";
                return result;
            }
        }
        Map top = candidates.get(0);
        result.status = "matched";
        result.categoryId = (String)top.get("categoryId");
        result.categoryLabel = (String)top.get("categoryLabel");
        result.score = (Integer)top.get("score");
        String matchedKeyword = (String)top.get("matchedKeyword");
        // Clearing the list means resolve sees candidates only from ambiguous results.
        result.candidates.clear();
        return result;
    }

    /**
     * Whitespace runs collapse and the text is cut to 500 UTF-16 characters before Unicode
     * normalization, so NFKC may lengthen the result afterwards. Null yields the empty string.
     */
    public static String normalize(String value) {
        String normalized = value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
        if (normalized.length() > 500) {
            normalized = normalized.substring(0, 500);
        }
        String decomposed = Normalizer.normalize(Normalizer.normalize(normalized, Normalizer.Form.NFKC), Normalizer.Form.NFD);
        // Combining marks are dropped only after Latin-script letters, so Vietnamese or Spanish
        // accents vanish while Thai, Devanagari or kana voicing marks stay in their decomposed
        // form. The output is never recomposed. "  Cómo COMPRAR?\n" becomes "como comprar".
        return decomposed.replaceAll("(\\p{Script=Latin})\\p{M}+", "$1").toLowerCase(Locale.ENGLISH).replaceAll("[，。！？、；：,.!?;:'\"“”‘’()\\[\\]{}<>/\\\\|~`@#$%^&*+=_-]+", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE. Spaced-word conjunctions such as "y", "o" or
     * "and" need whitespace or an edge on both sides. The CJK, Thai and Korean connectors and "&"
     * match anywhere, so any "和" or "と" inside a question counts.
     */
    public static final Pattern multiIntentPattern = Pattern.compile("(?:[&＆]|(?:^|\\s)(?:and|or|y|e|et|und|oder|dan|atau|at|o|ou|và|и|или)(?:\\s|$)|和|以及|还有|并且|同时|หรือ|และ|또는|그리고|と|または)", 66);
}
