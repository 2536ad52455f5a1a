/*
 * Handles the reply to one request from a LiveCommentPanel. A stale reply is dropped; otherwise
 * the button is enabled again and the label shows the payload's text behind a fixed prefix, or the
 * panel shows the message as a toast on failure.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class ButtonResultHandler implements ServiceResultCallback {
  public final LiveCommentPanel owner;
  public final long requestId;
  public final String text;
  public final Button button;
  public final TextView label;

  public ButtonResultHandler(
      LiveCommentPanel owner, long requestId, String text, Button button, TextView label) {
    this.owner = owner;
    this.requestId = requestId;
    this.text = text;
    this.button = button;
    this.label = label;
  }

  @Override
  public void onResult(String message, JSONObject payload, boolean success) {
    LiveCommentPanel panel = this.owner;

    // A newer request or changed text makes this reply stale, so it returns before touching the
    // button or the label and leaves them to the newer request.
    if (!panel.isCurrentVersion(requestId, text)) {
      return;
    }

    button.setEnabled(true);

    if (success) {
      String displayText = "中文：" + payload.optString("text");
      label.setText(displayText);
      return;
    }

    panel.showToast(message);
  }
}
