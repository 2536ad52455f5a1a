/*
 * One click listener whose behaviour is picked by kind, with target and extra cast to that case's
 * types. Kind 0 queues a preflight request for a LiveCommentPanel. Kind 1 toggles a section's
 * visibility and its header text. Any other kind parses a budget from a text field and applies it
 * to the MainActivity session settings.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;

public final class ClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;
  public final Object extra;

  public ClickHandler(int kind, Object target, Object extra) {
    this.kind = kind;
    this.target = target;
    this.extra = extra;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        LiveCommentPanel these = (LiveCommentPanel) target;
        Button dialog = (Button) extra;

        // The button is disabled before queueing so repeated clicks cannot queue more preflights;
        // the button is handed to the callback.
        dialog.setEnabled(false);
        these.session.queueRequest("preflight", new SendResultCallback(these, these.version, these.accountKey, dialog, 2), new RequestHandler2(25));
        return;
      case 1:
        LinearLayout linearLayout = (LinearLayout) target;
        String str = (String) extra;
        // 0 and 8 are View.VISIBLE and View.GONE, so z is true when the section is about to be
        // shown.
        boolean z = linearLayout.getVisibility() != 0;
        linearLayout.setVisibility(z ? 0 : 8);
        Button button2 = (Button) view;
        button2.setText(str.concat(z ? "  ▴" : "  ▾"));
        button2.setContentDescription(str.concat(z ? "，已展开，点击收起" : "，已收起，点击展开"));
        return;
      default:
        MainActivity mainActivity = (MainActivity) target;
        EditText editText = (EditText) extra;
        try {
          String trim = editText.getText().toString().trim();
          // A blank field passes null to updateSessionSetting; otherwise the amount is converted
          // to micros, and the dialog is closed only when the update is accepted.
          if (mainActivity.updateSessionSetting(trim.isEmpty() ? null : BillingPanel.toMicros(trim), "budget_micro")) {
            Dialog dialog2 = mainActivity.dialog;
            if (dialog2 != null) {
              dialog2.dismiss();
            }
          }
        } catch (Exception e) {
          editText.setError("请输入大于零的金额，最多六位小数。");
          editText.requestFocus();
        }
        return;
    }
  }
}
