/*
 * Follows realtime speech events to decide when buffered speech can be committed. onEvent records
 * per-item speech start and end times, links each assistant message item to the item before it,
 * and marks that earlier item completed once the assistant reply has text. nextCommitTime reads
 * this state and returns the start counter only when every started item has ended and been
 * completed. Inconsistent or oversized input sets errored, which clears all records; while errored
 * stays set, onEvent ignores input and nextCommitTime returns null.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class SpeechEventTracker {
    public final HashMap startTimes;
    public final HashSet completedItems;
    public long commitCount;
    public boolean speaking;
    public boolean errored;
    public double threshold;
    public boolean closed;
    public final HashMap endTimes;
    public double speechMeasure;
    public final HashMap previousItemById;
    public final HashSet assistantItems;
    public boolean enabled;
    public boolean responding;
    public final HashMap nextItemById;
    public double boundary;
    public long lastEventTime;

    public final Long nextCommitTime(long now) {
        // A commit is offered only while enabled, not errored, not speaking and not closed, and
        // only after at least 500 ms with no event.
        if (this.enabled && !this.errored && !this.speaking && !this.closed && now - this.lastEventTime >= 500L) {
            // A non-negative threshold adds a condition: some completed item must start before it
            // and end at or after it, beyond boundary. Any started item that is not yet ended and
            // completed gives null at once. For example, threshold 2.0 with an item from 1.5 to
            // 2.5 and boundary -1 passes.
            if (this.threshold >= 0.0) {
                boolean crossed = false;
                for (Map.Entry entry : (Set<Map.Entry>) this.startTimes.entrySet()) {
                    String key = (String) entry.getKey();
                    Double end = (Double) this.endTimes.get(key);
                    if (end != null && this.completedItems.contains(key)) {
                        if ((Double) entry.getValue() < this.threshold && end >= this.threshold && end > this.boundary) {
                            crossed = true;
                        }
                        continue;
                    }
                    return null;
                }
                if (!crossed) {
                    return null;
                }
            }
            // Every started item needs an end time and completion. With no started items and a
            // negative threshold, the counter is returned as is.
            for (String key : (Set<String>) this.startTimes.keySet()) {
                if (this.endTimes.containsKey(key) && this.completedItems.contains(key)) {
                    continue;
                }
                return null;
            }
            return this.commitCount;
        }
        return null;
    }

    public static boolean hasTranscriptText(JSONObject event) {
        Object object = event.opt(!event.has("text") ? "transcript" : "text");
        // Uses the text field if present, otherwise the transcript field, and requires at least
        // one non-whitespace character.
        return object instanceof String && !((String) object).replaceAll("\\p{IsWhite_Space}", "").isEmpty();
    }

    public static String sanitizeItemId(Object object) {
        if (!(object instanceof String)) {
            return "";
        }
        String id = ((String) object).trim();
        // Accepts trimmed ids of 1 to 160 letters, digits, dots, underscores, colons or hyphens.
        // Anything else, including a non-string, becomes the empty string, which the callers treat
        // as invalid.
        if (id.matches("[A-Za-z0-9._:-]{1,160}")) {
            return id;
        }
        return "";
    }

    public SpeechEventTracker() {
        this.startTimes = new HashMap();
        this.endTimes = new HashMap();
        this.previousItemById = new HashMap();
        this.nextItemById = new HashMap();
        this.assistantItems = new HashSet();
        this.completedItems = new HashSet();
        this.boundary = -1.0;
        // A negative threshold switches off the threshold test in nextCommitTime.
        this.threshold = -1.0;
    }

    public final void onEvent(JSONObject event) {
        // Once errored is set, events are dropped here before any record is touched.
        if (this.errored) {
            return;
        }
        String type = event.optString("type");
        boolean speechStarted = type.equals("input_audio_buffer.speech_started");
        if (speechStarted || type.equals("input_audio_buffer.speech_stopped")) {
            String itemId = sanitizeItemId(event.opt("item_id"));
            boolean isStart = type.endsWith("speech_started");
            String[] keys = isStart
                    ? new String[]{"start_time", "startTime", "audio_start_ms"}
                    : new String[]{"end_time", "endTime", "audio_end_ms"};
            // Every present time field must hold the same finite, non-negative number.
            Double time = null;
            for (String key : keys) {
                if (!event.has(key)) {
                    continue;
                }
                Object value = event.opt(key);
                if (value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    if (Double.isFinite(number) && !(number < 0.0) && (time == null || number == time.doubleValue())) {
                        time = number;
                        continue;
                    }
                }
                // A key that is present but holds a non-number, a negative or non-finite value, or
                // a number different from an earlier key voids the time, for example start_time
                // 1.5 with audio_start_ms 1500.
                time = null;
                break;
            }
            // A missing or invalid id, or no usable time field at all, counts as corrupt input.
            if (itemId.isEmpty() || time == null) {
                this.errored = true;
                return;
            }
            // An event may repeat for the same item only with the same time; a changed time sets
            // errored.
            Double previous = (Double) (isStart ? this.startTimes : this.endTimes).put(itemId, time);
            if (previous != null && !previous.equals(time)) {
                this.errored = true;
            }
            if (isStart) {
                // The counter grows on every start event, repeats included, and nextCommitTime
                // returns it.
                this.commitCount += 1L;
            }
            // An end needs a recorded start for the same item that is not later than the end.
            if (this.endTimes.containsKey(itemId) && (!this.startTimes.containsKey(itemId) || (Double) this.endTimes.get(itemId) < (Double) this.startTimes.get(itemId))) {
                this.errored = true;
            }
        } else if (type.equals("conversation.item.created")) {
            JSONObject item = event.optJSONObject("item");
            if (item == null || !"message".equals(item.optString("type")) || !"assistant".equals(item.optString("role"))) {
                return;
            }
            String itemId = sanitizeItemId(item.opt("id"));
            String previousId = sanitizeItemId(event.opt("previous_item_id"));
            if (itemId.isEmpty() || previousId.isEmpty() || itemId.equals(previousId)) {
                this.errored = true;
                return;
            }
            // Each assistant item may have one predecessor and each predecessor one successor; a
            // conflicting link on either side sets errored.
            String oldPrevious = (String) this.previousItemById.put(itemId, previousId);
            if (oldPrevious != null && !oldPrevious.equals(previousId)) {
                this.errored = true;
            }
            String oldNext = (String) this.nextItemById.put(previousId, itemId);
            if (oldNext != null && !oldNext.equals(itemId)) {
                this.errored = true;
            }
            // Text may finish before or after the item is created. Completion is marked here when
            // the text came first, and in the text-done branch when the link came first.
            if (this.assistantItems.contains(itemId)) {
                this.completedItems.add(previousId);
            }
        } else if (type.equals("response.text.done") || type.equals("response.audio_transcript.done")) {
            if (!hasTranscriptText(event)) {
                return;
            }
            String itemId = RealtimeSpeechSession.providerItemId(event);
            if (itemId.isEmpty()) {
                this.errored = true;
            } else {
                this.assistantItems.add(itemId);
                if (this.previousItemById.containsKey(itemId)) {
                    this.completedItems.add((String) this.previousItemById.get(itemId));
                }
            }
        }
        // More than 20000 entries in any of these four records counts as an error, which bounds
        // memory.
        if (this.startTimes.size() > 20000 || this.endTimes.size() > 20000 || this.previousItemById.size() > 20000 || this.assistantItems.size() > 20000) {
            this.errored = true;
        }
        if (this.errored) {
            // On error all six records are dropped together, so no partial state survives.
            this.startTimes.clear();
            this.endTimes.clear();
            this.previousItemById.clear();
            this.nextItemById.clear();
            this.assistantItems.clear();
            this.completedItems.clear();
        }
    }
}
