/*
 * Breaks subtitle text into at most six display lines that fit a width measured by the caller.
 * splitOverlay collapses whitespace, splits the text into grapheme clusters, and records cluster
 * ends and word ends as candidate breaks. Candidates inside protected spans, such as Latin words,
 * links, dates, amounts and negation phrases, are dropped. From each line start it keeps the last
 * candidate in the sorted boundary list whose trimmed text the measurer reports within maxWidthEm.
 * Every failed check reports through ErrorLogger.failOverlay and returns null.
 */
package unnamed;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SubtitleSplitter {
  public static final Pattern SENTENCE_END = Pattern.compile("[.!?。！？；;]");
  public static final Pattern SEPARATOR = Pattern.compile("[,，:：、]");
  public static final Pattern CJK_SCRIPT = Pattern.compile("[\\p{script=Han}\\p{script=Hiragana}\\p{script=Katakana}\\p{script=Hangul}\\p{script=Thai}\\p{script=Arabic}]");
  public static final Pattern SYMBOL = Pattern.compile("\\p{So}");
  public static final Pattern WORD_CHAR = Pattern.compile("[\\p{L}\\p{N}\\p{So}]");

  /** Splits text into overlay lines that each fit maxWidthEm; returns null when the text cannot be laid out. */
  public static ArrayList splitOverlay(String text, double maxWidthEm, TextWidthMeasurer measureWidth) {
    // Runs of ASCII whitespace collapse to one space; e.g. "a\n\n b" becomes "a b".
    String normalized = text.replaceAll("\\s+", " ").trim();
    ArrayList result = new ArrayList();
    // Bounds are checked before the empty case, so even empty input returns null when maxWidthEm
    // is NaN, infinite or not positive.
    if (!Double.isFinite(maxWidthEm) || maxWidthEm <= 0) {
      ErrorLogger.failOverlay("Invalid overlay bounds");
      return null;
    }
    // Counts code points rather than chars, so 2048 emoji pass even though their length is 4096.
    if (normalized.codePointCount(0, normalized.length()) > 2048) {
      ErrorLogger.failOverlay("Overlay text too long");
      return null;
    }
    if (normalized.isEmpty()) return result;
    // Text containing no letter, digit or So symbol is rejected as non-speech.
    if (!WORD_CHAR.matcher(normalized).find()) {
      ErrorLogger.failOverlay("Non-speech overlay");
      return null;
    }

    ArrayList segments = new ArrayList();
    // Character instances walk grapheme clusters, so a letter with its combining marks, or a
    // surrogate pair, stays one segment with its end offset and estimated width.
    BreakIterator breaks = BreakIterator.getCharacterInstance(Locale.ROOT);
    breaks.setText(normalized);
    for (int start = breaks.first(), end; (end = breaks.next()) != BreakIterator.DONE; start = end) {
      String cluster = normalized.substring(start, end);
      if (cluster.isEmpty()) continue;
      segments.add(new CharCluster(cluster, end, estimateWidth(cluster)));
    }

    // Spans that must not be broken inside.
    ArrayList spans = new ArrayList();
    // Each pattern adds every non-empty match; a break strictly inside a span is discarded later,
    // while breaks at a span's edges stay allowed.
    addMatches(normalized, Pattern.compile("[\\p{script=Latin}\\p{M}]+(?:['’][\\p{script=Latin}\\p{M}]+)*"), spans);
    addMatches(normalized, Pattern.compile("(?:https?://|www\\.)[^\\s，；！？。]+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    addMatches(normalized, Pattern.compile("[\\p{L}\\p{N}]+(?:[-_/][\\p{L}\\p{N}]+)+"), spans);
    addMatches(normalized, Pattern.compile("(?=[\\p{Lu}\\p{N}.]*\\p{Lu})(?=[\\p{Lu}\\p{N}.]*\\p{N})[\\p{Lu}\\p{N}]+(?:\\.[\\p{Lu}\\p{N}]+){2,}"), spans);
    addMatches(normalized, Pattern.compile("\\p{Nd}{2,4}\\s*年\\s*\\p{Nd}{1,2}\\s*月\\s*\\p{Nd}{1,2}\\s*日"), spans);
    addMatches(normalized, Pattern.compile("(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:t(?:ember)?)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)\\s+\\p{Nd}{1,2}(?:st|nd|rd|th)?,?\\s+\\p{Nd}{4}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    addMatches(normalized, Pattern.compile("\\p{Nd}{1,2}(?:st|nd|rd|th)?\\s+(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|Jun(?:e)?|Jul(?:y)?|Aug(?:ust)?|Sep(?:t(?:ember)?)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?),?\\s+\\p{Nd}{4}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    // Numbers with an optional currency prefix, separators and a short unit, such as "12.5 %" or
    // "30 km/h", stay whole.
    addMatches(normalized, Pattern.compile("(?:(?:[A-Z]{1,2}\\$|[A-Z]{3}|\\p{Sc})\\s*)?[+-]?\\p{Nd}+(?:[.,:٫٬]\\p{Nd}+)*(?:\\s?(?:[%％℃℉°]|ر\\.?\\s*س|د\\.?\\s*إ|ج\\.?\\s*م|[\\p{L}\\p{M}]{1,16}))?(?:\\s*/\\s*(?:ر\\.?\\s*س|د\\.?\\s*إ|ج\\.?\\s*م|[\\p{L}\\p{M}]{1,16}))?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    // Negation phrases are kept on one line.
    addMatches(normalized, Pattern.compile("(?<![\\p{L}\\p{M}])(?:do\\s+not|does\\s+not|did\\s+not|must\\s+not|should\\s+not|shouldn['’]t|cannot|can['’]t|don['’]t|won['’]t|not|never|no|nicht|kein(?:e|en|er|es)?)\\s+[\\p{L}\\p{M}\\p{N}%％'’_-]+(?:\\s+[\\p{L}\\p{M}\\p{N}%％'’_-]+){0,3}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    addMatches(normalized, Pattern.compile("(?<![\\p{L}\\p{M}])(?:non|não|nao|не)\\s+[\\p{L}\\p{M}\\p{N}%％'’_-]+(?:\\s+[\\p{L}\\p{M}\\p{N}%％'’_-]+){0,2}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    addMatches(normalized, Pattern.compile("(?<![\\p{L}\\p{M}])(?:ne\\b|n['’])[^,，.;；!?！？]{0,40}\\bpas\\b(?:\\s+[\\p{L}\\p{M}\\p{N}'’_-]+){0,2}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), spans);
    addMatches(normalized, Pattern.compile("(?<![\\p{L}\\p{M}])(?:لا|ليس(?:ت|وا)?|لن|لم)\\s+[\\p{script=Arabic}\\p{M}]+(?:\\s+[\\p{script=Arabic}\\p{M}]+){0,2}"), spans);
    // Negations in languages written without spaces stay with the words that follow them.
    addMatches(normalized, Pattern.compile("(?:绝对\\s*)?(?:不要|不能|不是|并非|没有|无法|不可|未能|别|不|没|非)\\s*[\\p{script=Han}\\p{L}\\p{M}\\p{N}%％℃℉°'’_-]{1,12}"), spans);
    addMatches(normalized, Pattern.compile("(?:購入しない|買わない|できない|ではない|ません|ないでください)"), spans);
    addMatches(normalized, Pattern.compile("(?:구매하지\\s*마세요|하지\\s*않(?:아요|습니다|는다|은|을|고|다)?|아니에요)"), spans);
    addMatches(normalized, Pattern.compile("ไม่[^\\s,，.;；!?！？]{1,16}"), spans);
    spans.sort(Comparator.comparingInt(new SpanKeyExtractor(4)).thenComparingInt(new SpanKeyExtractor(5)));

    HashMap scores = new HashMap();
    int segmentCount = segments.size();
    for (int index = 0; index < segmentCount; index += 1) {
      CharCluster segment = (CharCluster) segments.get(index);
      String segmentText = segment.text;
      int boundary = segment.end;
      int score;
      // Scores by cluster kind: sentence end 4, separator 3, space 2, a script from the CJK_SCRIPT
      // set 1, anything else 0; e.g. "，" scores 3.
      if (SENTENCE_END.matcher(segmentText).find()) {
        score = 4;
      } else if (SEPARATOR.matcher(segmentText).find()) {
        score = 3;
      } else if (segmentText.indexOf(32) < 0 && segmentText.indexOf(9) < 0) {
        score = CJK_SCRIPT.matcher(segmentText).find() ? 1 : 0;
      } else {
        score = 2;
      }
      boolean protectedBoundary = false;
      for (int i = 0, len = spans.size(); i < len; i += 1) {
        TextSpan span = (TextSpan) spans.get(i);
        // Strict comparisons leave span edges breakable; e.g. span [3,8) protects 4 through 7 but
        // not 3 or 8.
        if (span.start < boundary && boundary < span.end) {
          protectedBoundary = true;
          break;
        }
      }
      if (protectedBoundary) continue;
      ScoreMerger updater = new ScoreMerger();
      scores.merge(boundary, score, updater);
    }

    BreakIterator words = BreakIterator.getWordInstance(Locale.ROOT);
    words.setText(normalized);
    // Only ends of word tokens that start with a letter or digit are added, each at score 2.
    for (int start = words.first(), end; (end = words.next()) != BreakIterator.DONE; start = end) {
      String token = normalized.substring(start, end);
      if (token.isEmpty()) continue;
      int first = token.codePointAt(0);
      if (!Character.isLetter(first) && !Character.isDigit(first)) continue;
      boolean protectedBoundary = false;
      for (int i = 0, len = spans.size(); i < len; i += 1) {
        TextSpan span = (TextSpan) spans.get(i);
        if (span.start < end && end < span.end) {
          protectedBoundary = true;
          break;
        }
      }
      if (protectedBoundary) continue;
      ScoreMerger scorer = new ScoreMerger();
      scores.merge(end, 2, scorer);
    }

    // Running sum of cluster widths keyed by cluster end; e.g. clusters "a" and "B" give 0.54 and
    // then 1.18.
    double[] totalWidth = new double[1];
    HashMap widthBeforeBoundary = new HashMap();
    int i = 0;
    int boundaryCount = segments.size();
    while (i < boundaryCount) {
      CharCluster segment = (CharCluster) segments.get(i);
      totalWidth[0] += segment.width;
      widthBeforeBoundary.put(segment.end, totalWidth[0]);
      i += 1;
    }

    ArrayList boundaries = new ArrayList();
    Set boundarySet = scores.keySet();
    ArrayList sorted = new ArrayList(boundarySet);
    sorted.sort(new StringOrderComparator(1));
    for (int index = 0, limit = sorted.size(); index < limit; index += 1) {
      Integer pos = (Integer) sorted.get(index);
      int position = pos.intValue();
      ((Integer) scores.get(pos)).getClass();
      ((Double) widthBeforeBoundary.getOrDefault(pos, Double.valueOf(totalWidth[0]))).getClass();
      // Only positions are kept, so the order of this list decides which fitting candidate wins
      // below.
      boundaries.add(new LineBreak(position));
    }

    int start = 0;
    while (start < normalized.length()) {
      int next = -1;
      for (int i2 = 0, len3 = boundaries.size(); i2 < len3; i2 += 1) {
        LineBreak boundary = (LineBreak) boundaries.get(i2);
        int end = boundary.position;
        if (end <= start) continue;
        String candidate = normalized.substring(start, end).trim();
        if (!WORD_CHAR.matcher(candidate).find()) continue;
        // Skipped when only punctuation or spaces would follow, so a trailing "!" stays on the
        // last line instead of forming its own.
        if (end < normalized.length() && !WORD_CHAR.matcher(normalized.substring(end)).find()) continue;
        double width = measureWidth.applyAsDouble(candidate);
        // A NaN, infinite or negative measurement aborts the whole split, not just this candidate.
        if (!Double.isFinite(width) || width < 0.0) {
          ErrorLogger.failOverlay("Invalid overlay measurement");
          return null;
        }
        if (width <= maxWidthEm) next = end;
      }
      // Reached when every candidate from this start is too wide or has no word character.
      if (next < 0) {
        ErrorLogger.failOverlay("Protected subtitle atom exceeds actual font width");
        return null;
      }
      result.add(normalized.substring(start, next).trim());
      // Checked after adding, so six lines pass and a seventh fails.
      if (result.size() > 6) {
        ErrorLogger.failOverlay("Subtitle exceeds readable overlay");
        return null;
      }
      start = next;
      // Skips the single space left by normalization, so the next line starts at a word.
      while (start < normalized.length() && normalized.charAt(start) == ' ') {
        start += 1;
        estimateWidth(" ");
      }
    }
    return result;
  }

  public static void addMatches(String text, Pattern pattern, ArrayList output) {
    for (Matcher match = pattern.matcher(text); match.find();) {
      if (!match.group().isEmpty()) output.add(new TextSpan(match.start(), match.end()));
    }
  }

  /**
   * Checks in order: space or tab 0.28, So symbol 1.1, CJK_SCRIPT script 1.0, digit 0.62,
   * uppercase 0.64, lowercase 0.54, punctuation 0.34, else 0.72; e.g. "ä" gives 0.54.
   */
  public static double estimateWidth(String text) {
    if (text.indexOf(32) >= 0 || text.indexOf(9) >= 0) return 0.28;
    if (SYMBOL.matcher(text).find()) return 1.1;
    if (CJK_SCRIPT.matcher(text).find()) return 1.0;
    if (Pattern.compile("\\p{N}").matcher(text).find()) return 0.62;
    if (Pattern.compile("\\p{Lu}").matcher(text).find()) return 0.64;
    if (Pattern.compile("\\p{Ll}").matcher(text).find()) return 0.54;
    if (Pattern.compile("\\p{P}").matcher(text).find()) return 0.34;
    return 0.72;
  }
}
