/*
 * Decides whether a sales reply may be suggested, and flags risky wording in it. scanRiskTerms
 * runs the regex groups in RISK_RULES over a text and reports the highest level in RISK_LEVELS
 * among the groups that hit. resolveApprovedAnswer looks up a reply in request JSON, first among
 * fixed approved answers and then among approved knowledge entries. evaluateProductAnswer first
 * checks the product's identity, approval, version and question samples. It then turns the
 * product's Chinese phrases into knowledge entries and passes them to resolveApprovedAnswer. Any
 * refusal becomes a "no-approved-source" result that carries a reason and the resolved market.
 */
package unnamed;

import static java.util.Map.entry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SalesTermGuard {
  /**
   * Maps a lowercase market key to a pair of strings, a display label and tone guidance, which
   * resolveMarket reads as index 0 and index 1.
   */
  public static final Map<String, String[]> MARKET_TONES = Map.ofEntries(
      entry("neutral", new String[] {"中性", "保持清楚、礼貌和直接，只可调整称呼、礼貌程度和致谢表达。"}),
      entry("us", new String[] {"美国市场", "表达可以简洁、友好、直接，只可调整称呼、礼貌程度和致谢表达。"}),
      entry("uk", new String[] {"英国市场", "表达保持克制、礼貌，只可调整称呼、礼貌程度和致谢表达。"}),
      entry("southeast_asia", new String[] {"东南亚市场", "表达保持友好、尊重，可增加合适称呼或感谢，但不得增加业务事实。"}));

  /**
   * scanRiskTerms checks the rules in this array order, so its reported terms keep this order. The
   * price rule's last pattern flags any single digit, so any text containing a digit is at least
   * medium.
   */
  public static final Recommendation[] RISK_RULES = new Recommendation[] {
      new Recommendation("price-number", "价格或数字", "medium", "包含价格、折扣、货币或其他数字，发送前必须逐项核对。", new String[] {
          "[$¥￥€£฿₫₱₹₩]\\s*[-+]?\\d", "[-+]?\\d+(?:[.,]\\d+)?\\s*(?:%|％|元|块|美元|欧元|英镑|泰铢|折|件|套|个|天|小时|分钟)",
          "(?:价格|价钱|售价|到手价|优惠价|折扣|多少钱|how much|price|discount)", "\\d"
      }),
      new Recommendation("absolute-promise", "绝对承诺", "high", "包含绝对化或保证性承诺，必须人工确认依据和合规性。", new String[] {
          "(?:绝对|保证|确保|一定会|肯定会|百分之百|100\\s*[%％]|永久|永远|全网最低|零风险|无条件|包治|guaranteed|guarantee|always|never|lowest price|zero risk)"
      }),
      new Recommendation("medical-efficacy", "功效或医疗", "high", "包含功效、健康或医疗表达，必须由业务和合规人员复核。", new String[] {
          "(?:治疗|治愈|根治|药到病除|抗癌|降血压|降血糖|减肥|瘦身|祛斑|消炎|止痛|疗效|医学认证|医生推荐|临床证明|保健功效|cure|treat|medical|clinically proven|doctor recommended|weight loss)"
      }),
      new Recommendation("inventory-fulfillment", "库存或履约时效", "medium", "包含实时库存、发货或到货时效，必须以当前已审批业务资料为准。", new String[] {
          "(?:现货|库存|有货|无货|缺货|售罄|补货|预售|发货|到货|包邮|当日达|次日达|今天发|明天到|物流时效|in stock|out of stock|sold out|restock|ships? today|delivery|free shipping)"
      }),
      new Recommendation("platform-diversion", "平台敏感导流", "high", "包含站外联系方式或导流表达，必须人工检查平台规则。", new String[] {
          "(?:微信|微\\s*信|v\\s*信|\\bvx\\b|wechat|whatsapp|telegram|line\\s*app|加\\s*line|私聊|私信我|加我|扫码|二维码|站外|手机号|电话号码|邮箱|主页链接|link in bio|dm me|contact me)",
          "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", "(?:https?://|www\\.)\\S+", "(?:^|\\D)1[3-9]\\d{9}(?:\\D|$)"
      })
  };

  /**
   * Ranks levels so scanRiskTerms can keep the highest. Every rule level must be a key here,
   * because a missing key returns null and unboxing it for the comparison throws
   * NullPointerException.
   */
  public static final Map<String, Integer> RISK_LEVELS = Map.ofEntries(
      entry("none", 0),
      entry("low", 1),
      entry("medium", 2),
      entry("high", 3));

  /**
   * Accepts a bare string or a JSONObject and returns "" for every other type. It also returns ""
   * for text that is blank or longer than 1000 characters after trimming. An exactly
   * 1000-character answer is kept.
   */
  public static String extractAnswerText(Object source) {
    if (source instanceof String value) {
      String text = value.trim();
      return !text.isEmpty() && text.length() <= 1000 ? text : "";
    }
    if (!(source instanceof JSONObject item)) {
      return "";
    }
    // A missing "approved" flag counts as approved here, unlike the knowledge-entry path below.
    if (!item.optBoolean("approved", true)) {
      return "";
    }
    // "text" is read only when "answer" is absent, so {"answer":"  ","text":"hi"} yields "".
    String text = item.optString("answer", item.optString("text", "")).trim();
    return !text.isEmpty() && text.length() <= 1000 ? text : "";
  }

  /**
   * Gives every refusal the same shape: kind "no-approved-source", an empty answer and a null
   * source id, so callers only supply the reason.
   */
  public static Recommendation noApprovedResult(FrameBuffers market, String reason) {
    return new Recommendation("no-approved-source", "", null, reason, market);
  }

  /**
   * Null or blank input falls back to "neutral", and " UK " becomes "uk". Locale.ENGLISH keeps
   * lowercasing independent of the default locale. Any other key throws instead of defaulting.
   */
  public static FrameBuffers resolveMarket(String rawMarket) {
    String marketKey = rawMarket == null ? "" : rawMarket.trim().toLowerCase(Locale.ENGLISH);
    if (marketKey.isEmpty()) {
      marketKey = "neutral";
    }
    var mapped = MARKET_TONES.get(marketKey);
    if (mapped != null) {
      return new FrameBuffers(marketKey, mapped[0], mapped[1], 9);
    }
    throw new IllegalArgumentException("市场语气仅支持 neutral、us、uk、southeast_asia");
  }

  /**
   * Builds a loose comparison key. NFKC folds full-width forms, then the text is lowercased, each
   * run of punctuation or symbols becomes a space, and whitespace is collapsed. For example,
   * "Size-M!" becomes "size m". A null argument becomes "null" through String.valueOf.
   */
  public static String normalizeText(String text) {
    return Normalizer.normalize(String.valueOf(text), Normalizer.Form.NFKC)
        .toLowerCase(Locale.ENGLISH)
        .replaceAll("[\\p{P}\\p{S}]+", " ")
        .replaceAll("\\s+", " ")
        .trim();
  }

  /**
   * Rejects null, blank, or trimmed text over 5000 characters. Each rule contributes one hit entry
   * only if at least one of its patterns matched. The returned flag is true when any rule hit. The
   * decision is the highest level among hitting rules, or "none" when no rule hit.
   */
  public static TextEntry scanRiskTerms(String source) {
    if (source == null || source.trim().isEmpty()) {
      throw new IllegalArgumentException("待扫描话术不能为空");
    }
    String text = source.trim();
    if (text.length() > 5000) {
      throw new IllegalArgumentException("待扫描话术不能超过 5000 个字符");
    }
    var terms = new ArrayList<KeywordHit>();
    String decision = "none";
    for (var rule : RISK_RULES) {
      // The LinkedHashSet drops duplicate matches from overlapping patterns but keeps first-found
      // order, so the ten-item cap keeps the earliest hits.
      var hitSet = new LinkedHashSet<String>();
      for (var pattern : (Pattern[]) rule.patterns) {
        var matcher = pattern.matcher(text);
        while (matcher.find()) {
          String hit = matcher.group().trim();
          if (!hit.isEmpty()) {
            hitSet.add(hit);
          }
        }
      }
      var all = new ArrayList<>(hitSet);
      var hits = all.size() > 10 ? all.subList(0, 10) : all;
      if (hits.isEmpty()) {
        continue;
      }
      terms.add(new KeywordHit((String) rule.kind, (String) rule.label, (String) rule.level, (String) rule.description, hits));
      // The comparison is strict, so a later rule replaces the decision only when it ranks above
      // the level held so far.
      if (RISK_LEVELS.get(rule.level) > RISK_LEVELS.get(decision)) {
        decision = (String) rule.level;
      }
    }
    return new TextEntry(!terms.isEmpty(), decision, terms);
  }

  /**
   * A non-empty answerId replaces category as the lookup key for fixed answers. Knowledge entries
   * are searched only when no fixed answer is found. The market is resolved before the lookup, so
   * an unknown market throws even if an answer exists.
   */
  public static Recommendation resolveApprovedAnswer(JSONObject request) {
    if (request == null) {
      throw new IllegalArgumentException("建议话术请求必须是对象");
    }
    String category = request.optString("category", "").trim();
    String answerId = request.optString("answerId", "").trim();
    var market = resolveMarket(request.optString("market"));
    var approvedAnswers = request.opt("approvedAnswers");
    String lookupCategory = answerId.isEmpty() ? category : answerId;
    String[] found = null;

    // With an empty lookup key the shape of approvedAnswers is never checked, so the wrong-type
    // error below fires only when there is a key to look up.
    if (approvedAnswers != null && lookupCategory != null && !lookupCategory.isEmpty()) {
      if (approvedAnswers instanceof JSONArray answers) {
        for (int index = 0; index < answers.length(); index += 1) {
          var item = answers.optJSONObject(index);
          if (item == null || !item.optBoolean("approved", true)) {
            continue;
          }
          String id = item.optString("id", item.optString("category"));
          // Both sides are normalized, so an id of "Size-Guide" matches the key "size guide". A
          // matching item with an empty or over-long answer does not stop the search.
          if (normalizeText(id).equals(normalizeText(lookupCategory))) {
            String answer = extractAnswerText(item);
            if (!answer.isEmpty()) {
              // found holds the answer, the source id and the category; the category falls back to
              // the lookup key.
              found = new String[] {answer, String.valueOf(id), item.optString("category", lookupCategory)};
              break;
            }
          }
        }
      } else if (approvedAnswers instanceof JSONObject answers) {
        // If several keys normalize to the same text, the first one the key iterator yields is
        // used. Its value may be a bare string or an object.
        var keys = answers.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (normalizeText(key).equals(normalizeText(lookupCategory))) {
            String answer = extractAnswerText(answers.opt(key));
            if (!answer.isEmpty()) {
              found = new String[] {answer, key, key};
              break;
            }
          }
        }
      } else {
        throw new IllegalArgumentException("approvedAnswers 必须是对象或数组");
      }
    }

    if (found == null) {
      var knowledgeEntries = request.optJSONArray("knowledgeEntries");
      if (knowledgeEntries != null) {
        String knowledgeId = request.optString("knowledgeId", "").trim();
        String requestCategory = request.optString("category", "").trim();
        String question = normalizeText(request.optString("question", "").trim());
        for (int index = 0; index < knowledgeEntries.length(); index += 1) {
          var item = knowledgeEntries.optJSONObject(index);
          // Knowledge entries must carry an explicit approved:true; a missing flag means the entry
          // is skipped.
          if (item == null || !item.optBoolean("approved", false)) {
            continue;
          }
          // knowledgeId, when given, is the only filter applied. category filters only when
          // knowledgeId is empty.
          if (!knowledgeId.isEmpty() && !normalizeText(item.optString("id")).equals(normalizeText(knowledgeId))) {
            continue;
          }
          if (knowledgeId.isEmpty() && !requestCategory.isEmpty() && !normalizeText(item.optString("category")).equals(normalizeText(requestCategory))) {
            continue;
          }
          // Without an id or category, the entry must match the question text or one of its keywords.
          if (knowledgeId.isEmpty() && requestCategory.isEmpty()) {
            // The question must match exactly after normalization, while a keyword only needs to
            // appear inside the normalized question. For example, "多少钱，包邮吗？" normalizes to "多少钱
            // 包邮吗", which contains the keyword "包邮".
            boolean questionMatch = !normalizeText(item.optString("question")).isEmpty()
                && normalizeText(item.optString("question")).equals(question);
            var keywords = item.optJSONArray("keywords");
            boolean keywordMatch = false;
            if (keywords != null && !question.isEmpty()) {
              for (int keywordIndex = 0; keywordIndex < keywords.length(); keywordIndex += 1) {
                String keyword = normalizeText(keywords.optString(keywordIndex));
                if (!keyword.isEmpty() && question.contains(keyword)) {
                  keywordMatch = true;
                  break;
                }
              }
            }
            if (!questionMatch && !keywordMatch) {
              continue;
            }
          }
          String answer = extractAnswerText(item);
          if (!answer.isEmpty()) {
            // The source id falls back to the entry's category, then to "approved-knowledge".
            found = new String[] {answer,
                item.optString("id", item.optString("category", "approved-knowledge")),
                item.optString("category", requestCategory)};
            break;
          }
        }
      }
    }

    if (found == null) {
      return new Recommendation("no-approved-source", "", null, "没有找到已审批的固定答案或知识条目，请人工回复。", market);
    }
    String answer = found[0];
    String sourceId = found[1];
    String sourceCategory = found[2];
    // Found answers are non-empty and at most 1000 characters, so this scan cannot hit its blank
    // or length rejections here.
    scanRiskTerms(answer);
    return new Recommendation("approved-source", answer, sourceId, "建议话术来自已审批依据，发送前仍需人工确认。", market);
  }

  /**
   * requestType is the product id and must equal the request's productId. products is read before
   * any other check, so it must be non-null.
   */
  public static Recommendation evaluateProductAnswer(String requestType, JSONArray products, JSONObject request) {
    if (request == null) {
      throw new IllegalArgumentException("建议话术请求必须是对象");
    }
    var market = resolveMarket(request.optString("market"));
    if (products.length() > 500) {
      return noApprovedResult(market, "请先确认当前在播商品，再查看已审批话术。");
    }
    if (requestType == null || requestType.isEmpty() || !requestType.equals(request.optString("productId"))) {
      return noApprovedResult(market, "请先确认当前在播商品，再查看已审批话术。");
    }

    JSONObject product = null;
    for (int index = 0; index < products.length(); index += 1) {
      var item = products.optJSONObject(index);
      if (item != null && requestType.equals(item.optString("id"))) {
        // A duplicated product id is refused instead of picking one of the duplicates.
        if (product != null) {
          return noApprovedResult(market, "商品标识不唯一，请先核对商品资料。");
        }
        product = item;
      }
    }
    if (product == null || !"approved".equals(product.optString("status"))) {
      return noApprovedResult(market, "当前商品尚未审批或已停用，请人工回复。");
    }
    var requestVersion = request.opt("productVersion");
    var currentVersion = product.opt("version");
    // Both versions must be JSON numbers equal to the product's integer version, which must be 1
    // or more. A request version of 2.0 passes against 2. A product version of 2.5 fails, because
    // optInt truncates it to 2 and 2.5 != 2.
    if (!(requestVersion instanceof Number) || !(currentVersion instanceof Number)
        || product.optInt("version") < 1
        || ((Number) requestVersion).doubleValue() != product.optInt("version")
        || ((Number) currentVersion).doubleValue() != product.optInt("version")) {
      return noApprovedResult(market, "商品版本已变化，请重新核对当前商品的话术。");
    }

    String question = request.optString("question").trim();
    if (question.isEmpty() || question.length() > 2000) {
      return noApprovedResult(market, "问题内容无效，请选择当前评论。");
    }

    var samples = request.optJSONArray("samples");
    // A "samples" value that is present but not an array is refused, as is an array of more than
    // 20.
    if ((request.has("samples") && samples == null) || (samples != null && samples.length() > 20)) {
      return noApprovedResult(market, "问题样本无效，请重新选择。");
    }
    // With no samples the loop runs once, using the question itself as the only sample.
    int sampleCount = samples == null || samples.length() == 0 ? 1 : samples.length();
    for (int index = 0; index < sampleCount; index += 1) {
      JSONObject sample = samples == null || samples.length() == 0 ? null : samples.optJSONObject(index);
      if (samples != null && samples.length() > 0 && sample == null) {
        return noApprovedResult(market, "问题样本无效，请重新选择。");
      }
      // A sample without "text" falls back to the question.
      String rawSample = sample == null ? question : sample.optString("text", question).trim();
      if (rawSample.isEmpty() || rawSample.length() > 2000) {
        return noApprovedResult(market, "问题样本无效，请重新选择。");
      }

      // Unlike normalizeText, this strips punctuation, symbols and whitespace entirely. So a sku
      // "AB-12" ("ab12") is found in "想问 ab 12 怎么样".
      String sampleText = Normalizer.normalize(rawSample, Normalizer.Form.NFKC)
          .toLowerCase(Locale.ENGLISH)
          .replaceAll("[\\p{P}\\p{S}\\s]+", "");
      // Ids of approved products whose sku, name or alias appears in the sample.
      var matches = new LinkedHashSet<String>();
      // Every approved product is checked, including the requested one, with at most 30 aliases
      // each.
      for (int productIndex = 0; productIndex < products.length(); productIndex += 1) {
        var item = products.optJSONObject(productIndex);
        if (item == null || !"approved".equals(item.optString("status"))) {
          continue;
        }
        var tokens = new ArrayList<String>();
        tokens.add(item.optString("sku"));
        tokens.add(item.optString("name"));
        var aliases = item.optJSONArray("aliases");
        if (aliases != null) {
          for (int aliasIndex = 0; aliasIndex < Math.min(aliases.length(), 30); aliasIndex += 1) {
            tokens.add(aliases.optString(aliasIndex));
          }
        }
        for (String token : tokens) {
          String normalized = Normalizer.normalize(token == null ? "" : token, Normalizer.Form.NFKC)
              .toLowerCase(Locale.ENGLISH)
              .replaceAll("[\\p{P}\\p{S}\\s]+", "");
          // Empty tokens are skipped because contains("") is true for any text, which would match
          // every product that lacks a sku or name.
          if (!normalized.isEmpty() && sampleText.contains(normalized)) {
            matches.add(item.optString("id"));
            break;
          }
        }
      }
      // The sample may name only the requested product. Naming another product, or several, is
      // refused.
      if (matches.size() > 1 || (matches.size() == 1 && !matches.contains(requestType))) {
        return noApprovedResult(market, "样本可能指向其他或多个商品，请先确认商品；软件不会猜测商品事实。");
      }
      if (matches.isEmpty()) {
        // No product named: reject samples that point at or compare other products.
        String[] ambiguityPatterns = new String[] {
            "(?:那个|那款|那件|那一个|另一个|另一款|另一件|另外一个|另外一款|这些|那些|这(?:两|俩|2|几)(?:款|个|件|套|台|瓶|包)|那(?:两|俩|2|几)(?:款|个|件|套|台|瓶|包)|它们|两者|二者)",
            "\\b(?:which (?:one|product|item)(?: is)? better|which is better|difference between|compare (?:these|those|them)|both products?)\\b",
            "(?:哪(?:一个|一款|个|款)(?:更|比较)?(?:好|合适|适合)|两款有什么区别|这两款有什么区别|二选一)",
            "(?:cu[a\u00e1]l es mejor|diferencia entre|comparar (?:estos|estas)|qual (?:e|\u00e9) melhor|diferen[c\u00e7]a entre|comparer (?:ces|les deux)|diff[e\u00e9]rence entre|welches ist besser|unterschied zwischen|vergleiche (?:diese|beide))",
            "(?:どちらが(?:いい|良い)|どれが(?:いい|良い)|違いは|比較して|어느 것이 더 (?:좋|나)|어떤 게 더 (?:좋|나)|차이가 뭐|비교해|أيهما أفضل|ما الفرق بين|कौन सा बेहतर|अंतर क्या|какой лучше|в чем разница)"
        };
        // Patterns run on the raw sample, not the stripped text, so spaces and \b word boundaries
        // still mean something.
        for (String pattern : ambiguityPatterns) {
          if (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
              .matcher(rawSample).find()) {
            return noApprovedResult(market, "样本可能指向其他或多个商品，请先确认商品；软件不会猜测商品事实。");
          }
        }
      }
    }

    try {
      var phrases = new JSONArray();
      var outwardPhrases = product.optJSONArray("outwardPhrases");
      String category = request.optString("category").trim();
      if (outwardPhrases != null) {
        // Only the first 100 phrases are read, and only those tagged "zh" or "zh-*". A non-empty
        // category must match the phrase category exactly, without normalization.
        for (int index = 0; index < Math.min(outwardPhrases.length(), 100); index += 1) {
          var item = outwardPhrases.optJSONObject(index);
          if (item == null) {
            continue;
          }
          String language = item.optString("language").toLowerCase(Locale.ENGLISH);
          if (("zh".equals(language) || language.startsWith("zh-"))
              && (category.isEmpty() || category.equals(item.optString("category")))) {
            // Ids are prefixed with the product id, and an id-less phrase at index 3 of product
            // "p1" becomes "p1:phrase-3". approved is set explicitly because knowledge entries are
            // skipped without it.
            phrases.put(new JSONObject()
                .put("id", requestType + ":" + item.optString("id", "phrase-" + index))
                .put("category", item.optString("category"))
                .put("answer", item.optString("text"))
                .put("approved", true));
          }
        }
      }
      // The built request has no answerId or approvedAnswers, so only the knowledge-entry path can
      // supply the answer.
      var recommendation = resolveApprovedAnswer(new JSONObject()
          .put("question", question)
          .put("category", category)
          .put("market", market.store)
          .put("knowledgeEntries", phrases));
      // Any other outcome falls through to the product-specific message below rather than the
      // generic one.
      if ("approved-source".equals(recommendation.kind)) {
        return recommendation;
      }
    } catch (JSONException error) {
      // A JSONException raised while building the entries is reported as a phrase format problem
      // instead of propagating.
      return noApprovedResult(market, "商品话术格式无效，请人工回复。");
    }
    return noApprovedResult(market, "当前商品没有这一类已审批中文话术，请人工回复。");
  }
}
