/*
 * Does the support panel's image and file work, picked by kind. Kind 0 writes report bytes to a
 * document Uri, 1 reads and shrinks a picked image, 2 decodes downloaded bytes, and any other kind
 * (3 from the bitmap constructor) shows a bitmap on a new page. The work branches send their
 * results back through panel.mainHandler as PanelStatusTask, ImageLoadedTask, onReportSaved or a
 * new kind-3 ImageTask. Each result carries accountId and generation, so the receiver can tell
 * whether the account changed while the task ran.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;

public final class ImageTask implements Runnable {
    /**
     * Chooses the branch of run(): 0 saves a report, 1 loads a picked image, 2 decodes downloaded
     * data, and any other value shows the bitmap held in payload.
     */
    public final int kind;
    public final SupportPanel panel;
    public final Object payload;
    public final String accountId;
    /**
     * Checked together with accountId through isCurrentAccount before a bitmap is shown, and
     * passed on with every posted result.
     */
    public final int generation;
    public final Serializable extra;

    /**
     * Builds the display task (kind 3): payload is a decoded bitmap, and extra is the note later
     * passed to TicketActionTask.
     */
    public ImageTask(SupportPanel supportPanel, String str, int i, Bitmap bitmap, String str2) {
        this.kind = 3;
        this.panel = supportPanel;
        this.accountId = str;
        this.generation = i;
        this.payload = bitmap;
        this.extra = str2;
    }

    /**
     * Builds the save task (kind 0); run() zeroes the byte array once the write finishes or fails,
     * so the caller must not reuse it.
     */
    public ImageTask(SupportPanel supportPanel, String str, Uri uri, byte[] bArr, int i) {
        this.kind = 0;
        this.panel = supportPanel;
        this.accountId = str;
        this.payload = uri;
        this.extra = bArr;
        this.generation = i;
    }

    @Override
    public final void run() {
        try {
            int generation = this.generation;
            String accountId = this.accountId;
            SupportPanel panel = this.panel;
            Serializable extra = this.extra;
            Object payload = this.payload;
            switch (this.kind) {
                case 0: {
                    // Write the bytes to the chosen document, then wipe them
                    Uri uri = (Uri) payload;
                    byte[] bytes = (byte[]) extra;
                    Handler handler = panel.mainHandler;
                    boolean written = false;
                    boolean saved = false;
                    try {
                        // The session is checked before the document is opened and again after, so
                        // a session that ends while the stream opens writes nothing; the stream is
                        // still closed and saved stays false.
                        if (panel.isSessionValid(accountId)) {
                            // Mode "wt" opens for writing and truncates, so a shorter report
                            // leaves no old bytes at the end.
                            OutputStream stream = panel.activity.getContentResolver().openOutputStream(uri, "wt");
                            if (stream != null) {
                                boolean valid;
                                try {
                                    valid = panel.isSessionValid(accountId);
                                    if (valid) {
                                        stream.write(bytes);
                                    }
                                } catch (Throwable error) {
                                    try {
                                        stream.close();
                                    } catch (Throwable suppressed) {
                                        error.addSuppressed(suppressed);
                                    }
                                    throw error;
                                }
                                // a failure while closing still counts as written
                                written = valid;
                                stream.close();
                                saved = valid;
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions from opening, writing or closing end here; the bytes are
                        // zeroed and onReportSaved is posted with whether the write finished,
                        // instead of a PanelStatusTask.
                        Arrays.fill(bytes, (byte) 0);
                        boolean finished = written;
                        handler.post(() -> SupportPanel.onReportSaved(panel, accountId, generation, finished));
                        return;
                    } catch (Throwable error) {
                        // Throwables other than Exception also zero the bytes and notify the
                        // panel, then propagate.
                        Arrays.fill(bytes, (byte) 0);
                        boolean finished = written;
                        handler.post(() -> SupportPanel.onReportSaved(panel, accountId, generation, finished));
                        throw error;
                    }
                    Arrays.fill(bytes, (byte) 0);
                    // Status 1 means saved; 0 covers an invalid session, a null stream, or a
                    // session lost before the write.
                    handler.post(new PanelStatusTask(panel, accountId, generation, saved ? 1 : 0));
                    return;
                }
                case 1: {
                    // Read a picked image (at most 5 MiB) and decode it to at most 1024 px per side
                    Uri uri = (Uri) payload;
                    String note = (String) extra;
                    Handler handler = panel.mainHandler;
                    Context context = panel.activity;
                    byte[] bytes = null;
                    Bitmap bitmap = null;
                    try {
                        String type = context.getContentResolver().getType(uri);
                        InputStream stream = context.getContentResolver().openInputStream(uri);
                        if (stream == null) {
                            throw new IllegalArgumentException();
                        }
                        try {
                            bytes = MembershipApiClient.readLimited(stream, 5242880);
                        } catch (Throwable error) {
                            try {
                                stream.close();
                            } catch (Throwable suppressed) {
                                error.addSuppressed(suppressed);
                            }
                            throw error;
                        }
                        stream.close();
                        // Checks the reported MIME type against the bytes; an exception here or in
                        // any later step lands in the catch below and becomes status 2.
                        FileUtils.requireImage(type, bytes);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // The first pass only fills outWidth and outHeight; no pixels are
                        // allocated.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        // The product is computed as a long because an int would overflow: 50000 x
                        // 50000 is 2.5 billion. Up to 20 million pixels passes, e.g. 5000 x 4000.
                        if (outWidth < 1 || outHeight < 1 || (long) outWidth * outHeight > 20000000L) {
                            throw new IllegalArgumentException();
                        }
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides fit. For 4000 x 3000: 4000 at
                        // 1, 2000 at 2, then 1000 x 750 at 4, so inSampleSize ends at 4.
                        while (options.outWidth / options.inSampleSize > 1024
                                || options.outHeight / options.inSampleSize > 1024) {
                            options.inSampleSize = options.inSampleSize * 2;
                        }
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (bitmap == null) {
                            throw new IllegalArgumentException();
                        }
                        // On success the bytes and the bitmap are handed to ImageLoadedTask
                        // unchanged and are not wiped here.
                        handler.post(new ImageLoadedTask(panel, accountId, generation, bytes, bitmap, note, type));
                        return;
                    } catch (Exception ex) {
                        // handled below
                    }
                    // Only an Exception reaches this cleanup: bytes already read are zeroed and
                    // any bitmap already decoded is recycled, then status 2 is posted.
                    if (bytes != null) {
                        Arrays.fill(bytes, (byte) 0);
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    handler.post(new PanelStatusTask(panel, accountId, generation, 2));
                    return;
                }
                case 2: {
                    // Decode downloaded image data to at most 1600 px per side
                    AudioEffectSet data = (AudioEffectSet) payload;
                    String note = (String) extra;
                    Handler handler = panel.mainHandler;
                    try {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // data.target must hold a byte array; any other type throws
                            // ClassCastException, which is caught and reported as status 3.
                            byte[] content = (byte[]) data.target;
                            BitmapFactory.decodeByteArray(content, 0, content.length, options);
                            int outWidth = options.outWidth;
                            int outHeight = options.outHeight;
                            // Same 20 million pixel bound as case 1, but the loop allows 1600 px
                            // per side. So 3200 x 2400 stops at inSampleSize 2 (1600 x 1200),
                            // where case 1 would go on to 4.
                            if (outWidth >= 1 && outHeight >= 1 && (long) outWidth * outHeight <= 20000000L) {
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = 1;
                                while (options.outWidth / options.inSampleSize > 1600
                                        || options.outHeight / options.inSampleSize > 1600) {
                                    options.inSampleSize = options.inSampleSize * 2;
                                }
                                byte[] decodedContent = (byte[]) data.target;
                                Bitmap decoded = BitmapFactory.decodeByteArray(decodedContent, 0,
                                        decodedContent.length, options);
                                if (decoded != null) {
                                    // The decoded bitmap goes back through the handler as a kind-3
                                    // ImageTask, so it is shown by the default branch.
                                    handler.post(new ImageTask(panel, accountId, generation, decoded, note));
                                    return;
                                }
                            }
                            // Reached on bad bounds or a null decode; throwing joins these cases
                            // with the other failures, which all post status 3.
                            throw new IllegalArgumentException();
                        } catch (Exception ex) {
                            // handled below
                        }
                        handler.post(new PanelStatusTask(panel, accountId, generation, 3));
                    } finally {
                        // Runs on success too; the decoded bitmap does not depend on the source
                        // array.
                        data.close();
                    }
                    return;
                }
                default: {
                    Bitmap bitmap = (Bitmap) payload;
                    String note = (String) extra;
                    // A bitmap meant for another account or an older generation is recycled
                    // instead of shown.
                    if (!panel.isCurrentAccount(generation, accountId)) {
                        bitmap.recycle();
                    } else {
                        ViewGroup group = panel.beginPage("工单图片", new TicketActionTask(panel, note, 8), false);
                        // The panel keeps a reference to the shown bitmap in qrBitmap.
                        panel.qrBitmap = bitmap;
                        ImageView view = new ImageView(panel.activity);
                        view.setImageBitmap(bitmap);
                        view.setAdjustViewBounds(true);
                        view.setContentDescription("当前工单的已上传图片");
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height
                        // taken from the image, whose aspect ratio adjustViewBounds keeps.
                        group.addView(view, new LinearLayout.LayoutParams(-1, -2));
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked throwables alike without wrapping them, so run()
            // needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The payload must match the kind: a Uri for 1 and an AudioEffectSet holding the bytes for 2.
     */
    public ImageTask(SupportPanel supportPanel, Object obj, String str, int i, String str2, int i2) {
        // Any kind is accepted; extra is always a String here, which the kind 1 and kind 2
        // branches read as the note.
        this.kind = i2;
        this.panel = supportPanel;
        this.payload = obj;
        this.accountId = str;
        this.generation = i;
        this.extra = str2;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
