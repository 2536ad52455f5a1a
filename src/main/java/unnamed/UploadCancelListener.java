package unnamed;

import android.content.DialogInterface;

import java.util.Arrays;

/**
 * A cancelled upload confirmation wipes and drops the held upload bytes and forgets the dialog.
 */
public final class UploadCancelListener implements DialogInterface.OnCancelListener {
    public final ProductKnowledgeUi ui;

    public UploadCancelListener(ProductKnowledgeUi ui) {
        this.ui = ui;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ProductKnowledgeUi ui = this.ui;
        byte[] upload = ui.uploadBytes;
        if (upload != null) {
            Arrays.fill(upload, (byte) 0);
            ui.uploadBytes = null;
        }
        if (ui.dialog == dialog) {
            ui.dialog = null;
        }
    }
}
