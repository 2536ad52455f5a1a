package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Arrays;

/**
 * Wires the start button of the cloud recognition upload dialog once it is shown. The upload
 * starts only after the user ticked the consent box; the dialog then closes, the held bytes pass
 * to the recognition task, and the OCR client is opened for the current account.
 */
public final class UploadShowListener implements DialogInterface.OnShowListener {
    public final long size;
    public final ProductKnowledgeUi ui;
    public final AlertDialog dialog;
    public final CheckBox consentBox;
    public final String mime;
    public final String fileName;
    public final byte[] data;

    public UploadShowListener(long size, ProductKnowledgeUi ui, AlertDialog dialog, CheckBox consentBox, String mime,
                              String fileName, byte[] data) {
        this.size = size;
        this.ui = ui;
        this.dialog = dialog;
        this.consentBox = consentBox;
        this.mime = mime;
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        Button start = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        start.setOnClickListener(view -> {
            ProductKnowledgeUi ui = this.ui;
            if (!consentBox.isChecked()) {
                ui.showToast("请先勾选同意本次上传");
                return;
            }
            dialog.dismiss();
            if (ui.dialog == dialog) {
                ui.dialog = null;
            }
            // The bytes now belong to the recognition task.
            if (ui.uploadBytes == data) {
                ui.uploadBytes = null;
            }
            CloudProductImporter ocr;
            try {
                ocr = ui.session.startOcr(ui.accountId);
            } catch (RuntimeException e) {
                ocr = null;
                ui.showToast(e.getMessage());
            }
            if (ocr == null) {
                Arrays.fill(data, (byte) 0);
                return;
            }
            ui.startRecognition(fileName, data, mime, size, ocr);
        });
    }
}
