package unnamed;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply state of a live comment. replyCategory holds one of LiveCommentPanel.REPLY_STATES (a
 * comment without it is still waiting) and replyState the line shown under the comment. Comments
 * asking the same thing share a groupKey: the text lower-cased with spaces, punctuation and
 * symbols (PATTERN) removed.
 */
public final class CommentClassifier {
    public static final Pattern PATTERN = Pattern.compile("[\\s\\p{P}\\p{S}]+");

    private CommentClassifier() {
    }

    public static String category(JSONObject comment) {
        return comment.optString("replyCategory", "waiting");
    }

    public static String groupKey(JSONObject comment) {
        String key = PATTERN.matcher(comment.optString("text")).replaceAll("").toLowerCase(Locale.ROOT);
        return key.isEmpty() ? comment.optString("id") : key;
    }

    /** The delivery result of an automatic reply to the comment. */
    public static void updateDeliveryState(JSONObject comment, boolean delivered, boolean automatic) throws JSONException {
        applyDelivery(comment, delivered, automatic);
    }

    /**
     * A delivered reply moves the comment to auto-replied (automatic) or no-reply (a text reply
     * sent by hand); an unconfirmed one keeps its category and says so.
     */
    public static void applyDelivery(JSONObject comment, boolean delivered, boolean automatic) throws JSONException {
        if (delivered) {
            setCategory(comment, automatic ? "auto-replied" : "no-reply");
        } else {
            comment.put("replyState", "未确认送达");
        }
    }

    /**
     * The streamer has answered the pending comment aloud: it and every waiting comment of the
     * same room asking the same thing are marked spoken.
     */
    public static void markSpoken(Collection<?> comments, String pendingId) throws JSONException {
        JSONObject pending = null;
        for (Object item : comments) {
            if (pendingId.equals(((JSONObject) item).optString("id"))) {
                pending = (JSONObject) item;
            }
        }
        if (pending == null) {
            return;
        }
        String key = groupKey(pending);
        String room = pending.optString("roomId");
        for (Object item : comments) {
            JSONObject comment = (JSONObject) item;
            if ("waiting".equals(category(comment)) && room.equals(comment.optString("roomId"))
                    && key.equals(groupKey(comment))) {
                setCategory(comment, "spoken");
            }
        }
    }

    private static void setCategory(JSONObject comment, String category) throws JSONException {
        String[] states = LiveCommentPanel.REPLY_STATES;
        for (int i = 0; i < states.length; i++) {
            if (states[i].equals(category)) {
                comment.put("replyCategory", category).put("replyState", LiveCommentPanel.REPLY_STATE_LABELS[i]);
            }
        }
    }
}
