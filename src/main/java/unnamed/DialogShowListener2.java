/*
 * When the dialog appears, disables its positive button, gives that button to a
 * CheckedChangeHandler on the checkbox, and sets the button's click handler to a
 * ConfirmClickListener. That listener carries the generation, UI, dialog, checkbox, file name,
 * type and bytes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final ProductKnowledgeUi ui;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final byte[] data;
    public final String fileName;
    public final String fileType;
    public final long generation;

    public DialogShowListener2(long generation, ProductKnowledgeUi productKnowledgeUi, AlertDialog alertDialog, CheckBox checkBox, String fileName, String fileType, byte[] data) {
        this.ui = productKnowledgeUi;
        this.dialog = alertDialog;
        this.checkBox = checkBox;
        this.data = data;
        this.fileName = fileName;
        this.fileType = fileType;
        this.generation = generation;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // -1 is DialogInterface.BUTTON_POSITIVE.
        Button button = alertDialog.getButton(-1);
        button.setEnabled(false);
        this.checkBox.setOnCheckedChangeListener(new CheckedChangeHandler(button, 1));
        // Setting the listener on the Button after show replaces the dialog's default handler, so
        // a click no longer dismisses the dialog by itself.
        button.setOnClickListener(new ConfirmClickListener(this.generation, this.ui, alertDialog, this.checkBox, this.fileName, this.fileType, this.data));
    }
}
