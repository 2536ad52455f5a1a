/*
 * Sends a dialog button click to one of four actions chosen by kind and ignores which button was
 * pressed; target must have the type that the chosen kind casts it to.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogClickAdapter implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: ((LiveCommentPanel) target).onLeave.run(); return;
            case 1: ((ConnectTask) target).run(); return;
            case 2: ((ProductKnowledgeUi) target).closeAll(); return;
            default: ((Runnable) target).run(); return;
        }
    }
}
