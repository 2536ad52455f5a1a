/*
 * Runs a two-step "restore as draft" action on a ProductKnowledgeUi. A runnable in any mode other
 * than 0 asks the user to confirm, and hands owner.confirm a new mode-0 runnable. When that
 * runnable runs, it passes its three JSON objects to a ConfigSaveTask of mode 2 through
 * owner.runGuarded.
 */
package unnamed;

import org.json.JSONObject;

public final class DraftActionRunnable implements Runnable {

  public final JSONObject first;

  public final JSONObject second;

  public final int mode;

  public final JSONObject third;

  public final ProductKnowledgeUi owner;

  public DraftActionRunnable(ProductKnowledgeUi owner, JSONObject first, JSONObject second, JSONObject third, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        {
          ProductKnowledgeUi owner = this.owner;
          JSONObject first = this.first;
          JSONObject second = this.second;
          JSONObject third = this.third;
          owner.runGuarded(new ConfigSaveTask(owner, first, second, third, 2));
          return;
        }

      default:
        {
          JSONObject first = this.first;
          // optInt returns 0 when "version" is missing, so the message then reads version 0. The
          // message says: restore version N as a new draft; the approval state is not restored.
          String v = "将版本 " + first.optInt("version") + " 恢复为新草稿；审批状态不会恢复。";
          ProductKnowledgeUi owner = this.owner;
          JSONObject second = this.second;
          JSONObject third = this.third;
          // The arguments are rotated, so the confirmed runnable's first, second and third are
          // this one's second, third and first. The ConfigSaveTask receives them in that order.
          owner.confirm("恢复为草稿", v, new DraftActionRunnable(owner, second, third, first, 0));
          return;
        }
    }
  }
}
