package unnamed;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Shows a picked ticket image for review before it is uploaded (UiTask 8 asks for confirmation,
 * PendingTask 0 uploads). The bytes and the bitmap are kept as the panel's sensitive data, which
 * clearSensitiveData wipes and recycles; a result for a changed account or page is dropped and
 * wiped at once.
 */
public final class ImageLoadedTask implements Runnable {
    public final SupportPanel panel;
    public final String accountId;
    public final int generation;
    public final byte[] bytes;
    public final Bitmap bitmap;
    public final String ticketId;
    public final String mediaType;

    public ImageLoadedTask(SupportPanel panel, String accountId, int generation, byte[] bytes, Bitmap bitmap, String ticketId,
            String mediaType) {
        this.panel = panel;
        this.accountId = accountId;
        this.generation = generation;
        this.bytes = bytes;
        this.bitmap = bitmap;
        this.ticketId = ticketId;
        this.mediaType = mediaType;
    }

    @Override
    public final void run() {
        SupportPanel panel = this.panel;
        if (!panel.isCurrentAccount(generation, accountId)) {
            Arrays.fill(bytes, (byte) 0);
            bitmap.recycle();
            return;
        }
        // beginPage clears the panel's sensitive data, so the picked image is kept after it.
        LinearLayout page = panel.beginPage("上传图片", new TicketActionTask(panel, ticketId, 6), true);
        panel.sensitiveBytes = bytes;
        panel.qrBitmap = bitmap;
        ImageView view = new ImageView(panel.activity);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setContentDescription("待上传的工单图片");
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        page.addView(view, new LinearLayout.LayoutParams(-1, -2));
        panel.addText(page, "图片将发送到当前工单，请确认其中没有密码、验证码或他人隐私。", 16);
        CheckBox checked = panel.addCheckBox(page, "我已检查这张图片");
        panel.addButton(page, "上传图片", new UiTask(panel, checked, ticketId, mediaType));
    }
}
