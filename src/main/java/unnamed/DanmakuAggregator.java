/*
 * Groups incoming chat messages by question or category within a sliding ten-minute window and
 * reports groups that repeat often enough. addMessage validates an event, drops IDs already seen
 * in the window, and appends a record to the time-ordered pendingEntries list and to its group's
 * items. evictExpired pops records older than the window from the front of pendingEntries and
 * retires them from seenIds and from their group. Both public methods call it first with the
 * current time. summarize turns each group with at least minCount live items into a
 * RepeatedQuestion.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class DanmakuAggregator {
    public final Reviewer host;
    /**
     * Records in arrival order; eviction relies on the oldest record being at index 0.
     */
    public final ArrayList pendingEntries;
    /**
     * Maps each source message ID to the receivedAt of its record, so duplicates inside the window
     * can be rejected.
     */
    public final HashMap seenIds;
    /**
     * Maps groupKey to its group. Each group's items hold a prefix of count already expired
     * records, followed by live ones.
     */
    public final HashMap groups;
    public final long windowMillis;
    public final int minCount;
    public final int maxPerGroup;

    public DanmakuAggregator(Reviewer reviewer) {
        this.pendingEntries = new ArrayList();
        this.seenIds = new HashMap();
        this.groups = new HashMap();
        this.host = reviewer;
        // 600000 ms is ten minutes.
        this.windowMillis = 600000L;
        this.minCount = 3;
        this.maxPerGroup = 3;
    }

    public final ArrayList summarize() throws JSONException {
        long currentTimeMillis = System.currentTimeMillis();
        evictExpired(currentTimeMillis);

        ArrayList arrayList = new ArrayList();
        for (ResultGroup resultGroup : (Collection<ResultGroup>) this.groups.values()) {
            ArrayList arrayList2 = resultGroup.items;
            // Live items are those after the expired prefix of length count.
            int size = arrayList2.size() - resultGroup.count;
            if (size >= this.minCount) {
                ArrayList arrayList3 = new ArrayList();
                // Samples are the newest maxPerGroup live items. With 7 items and count 2, live is
                // 5 and the start is max(2, 7-3) = 4, giving indexes 4 to 6.
                int max = Math.max(resultGroup.count, arrayList2.size() - this.maxPerGroup);
                int size2 = arrayList2.size();
                while (max < size2) {
                    JSONObject jSONObject = (JSONObject) arrayList2.get(max);
                    arrayList3.add(new JSONObject().put("sourceMessageId", jSONObject.optString("sourceMessageId")).put("text", jSONObject.optString("text")).put("receivedAt", jSONObject.optLong("receivedAt")));
                    max++;
                }

                String str = resultGroup.title;
                String str2 = resultGroup.url;
                String str3 = resultGroup.code;
                ((JSONObject) arrayList2.get(resultGroup.count)).optLong("receivedAt");
                // The reported count is the live total, and the time is the newest item's
                // receivedAt.
                arrayList.add(new RepeatedQuestion(str, str2, str3, size, ((JSONObject) arrayList2.get(arrayList2.size() - 1)).optLong("receivedAt"), arrayList3));
            }
        }
        // Results are sorted by the int key, then the long key, then the third key that these
        // extractors supply.
        arrayList.sort(Comparator.comparingInt(new SpanKeyExtractor(3)).thenComparingLong(new LongKeyExtractor()).thenComparing(new MapperFunction(4)));
        return arrayList;
    }

    public final AddResult addMessage(JSONObject jSONObject) throws JSONException {
        if (jSONObject == null) {
            RequestHandler2.failIllegalArgument("弹幕事件必须是对象");
            return null;
        }

        Object opt = jSONObject.opt("sourceMessageId");
        if (!(opt instanceof String) && !(opt instanceof Number)) {
            RequestHandler2.failIllegalArgument("sourceMessageId 不能为空，必须使用真实弹幕编号");
            return null;
        }

        // Numbers are accepted and turned into text, so 42 becomes "42".
        String trim = String.valueOf(opt).trim();
        if (trim.isEmpty()) {
            RequestHandler2.failIllegalArgument("sourceMessageId 不能为空，必须使用真实弹幕编号");
            return null;
        }

        if (trim.length() > 200) {
            RequestHandler2.failIllegalArgument("sourceMessageId 不能超过 200 个字符");
            return null;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Evicting first lets an ID older than the window be accepted again.
        evictExpired(currentTimeMillis);

        HashMap hashMap = this.seenIds;
        if (hashMap.containsKey(trim)) {
            // A repeat within the window is reported as not added, before the text is checked.
            return new AddResult(false);
        }

        String trim2 = jSONObject.optString("text", "").trim();
        if (trim2.isEmpty()) {
            RequestHandler2.failIllegalArgument("弹幕正文不能为空");
            return null;
        }
        if (trim2.length() > 2000) {
            RequestHandler2.failIllegalArgument("弹幕正文不能超过 2000 个字符");
            return null;
        }

        String trim3 = jSONObject.optString("category", "").trim();
        String trim4 = jSONObject.optString("questionKey", "").trim();
        String trim5 = jSONObject.optString("question", "").trim();
        if (trim5.isEmpty()) {
            trim5 = trim2;
        }

        // groupType is category only when questionKey is absent and category is present. The key
        // then falls back from questionKey to category to question, and question itself falls back
        // to text.
        String str2 = (trim4.isEmpty() && !trim3.isEmpty()) ? "category" : "question";
        if (trim4.isEmpty()) {
            trim4 = !trim3.isEmpty() ? trim3 : trim5;
        }

        String normalizeText = SalesTermGuard.normalizeText(trim4);
        if (normalizeText.isEmpty()) {
            RequestHandler2.failIllegalArgument("问题类别或问题正文无法用于聚合");
            return null;
        }

        // An event with category "price" and no questionKey gets a groupKey of "category:"
        // followed by the normalized "price".
        String str3 = str2 + ":" + normalizeText;

        JSONObject put = new JSONObject().put("sourceMessageId", trim).put("text", trim2).put("category", trim3).put("question", trim5).put("groupType", str2).put("groupKey", str3).put("receivedAt", currentTimeMillis);
        // Stored with the same currentTimeMillis as the record, which eviction compares against.
        hashMap.put(trim, Long.valueOf(currentTimeMillis));
        this.pendingEntries.add(put);

        HashMap hashMap2 = this.groups;
        ResultGroup resultGroup = (ResultGroup) hashMap2.get(str3);
        if (resultGroup == null) {
            resultGroup = new ResultGroup(str3, str2, trim3, trim5);
            hashMap2.put(str3, resultGroup);
        }

        ArrayList arrayList = resultGroup.items;
        arrayList.add(put);

        arrayList.size();

        return new AddResult(true);
    }

    public final void evictExpired(long j) {
        // Records with receivedAt strictly before now minus the window are expired.
        long j2 = j - this.windowMillis;
        while (true) {
            ArrayList arrayList = this.pendingEntries;
            if (!arrayList.isEmpty() && ((JSONObject) arrayList.get(0)).optLong("receivedAt") < j2) {
                JSONObject jSONObject = (JSONObject) arrayList.remove(0);
                String optString = jSONObject.optString("sourceMessageId");
                HashMap hashMap = this.seenIds;
                // The ID is released only if its stored time matches this record, so a newer
                // record under the same ID keeps its mark.
                if (hashMap.containsKey(optString) && ((Long) hashMap.get(optString)).longValue() == jSONObject.optLong("receivedAt")) {
                    hashMap.remove(optString);
                }

                String optString2 = jSONObject.optString("groupKey");
                HashMap hashMap2 = this.groups;
                ResultGroup resultGroup = (ResultGroup) hashMap2.get(optString2);
                if (resultGroup != null) {
                    ArrayList arrayList2 = resultGroup.items;
                    // Usually the expiring entry is the group's oldest live item, so count is
                    // advanced, and the expired prefix is cut once it exceeds half the list.
                    // Otherwise the entry is searched for and removed.
                    if (arrayList2.isEmpty() || !((JSONObject) arrayList2.get(resultGroup.count)).optString("sourceMessageId").equals(optString)) {
                        for (int i = resultGroup.count; i < arrayList2.size(); i++) {
                            if (((JSONObject) arrayList2.get(i)).optString("sourceMessageId").equals(optString)) {
                                arrayList2.remove(i);
                                break;
                            }
                        }
                    } else {
                        resultGroup.count++;
                        // With 5 items, count rises to 3 and 6 > 5, so the first 3 are cut and
                        // count resets to 0.
                        if (resultGroup.count * 2 > arrayList2.size()) {
                            arrayList2.subList(0, resultGroup.count).clear();
                            resultGroup.count = 0;
                        }
                    }

                    // When no live items remain, the group is removed from groups under its title.
                    if (resultGroup.count >= arrayList2.size()) {
                        hashMap2.remove(resultGroup.title);
                    }
                }
            } else {
                return;
            }
        }
    }
}
