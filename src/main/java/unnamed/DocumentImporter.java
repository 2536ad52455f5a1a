package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class DocumentImporter implements AutoCloseable {
    public final Context context;
    public byte[] data;
    public WipeableBuffers archive;
    public PdfRenderer renderer;
    public ParcelFileDescriptor descriptor;
    public File tempFile;
    public final int pageCount;
    public final int width;
    public final int height;

    public static boolean isTextDocument(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.matches(".*\\.(txt|docx|xlsx)$");
    }

    public DocumentImporter(Context context, String name, byte[] bytes) {
        this.context = context;
        try {
                if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".doc")) {
                    ErrorLogger.fail("旧版 DOC 不支持直接导入，请另存为 .docx 后再导入");
                    // fail() always throws
                    throw null;
                }
                if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(pdf|png|jpe?g|webp|bmp|txt|docx|xlsx)$") || bytes == null || bytes.length == 0 || bytes.length > 25 * 1024 * 1024) {
                    ErrorLogger.fail("请选择 25 MB 以内的 PDF、图片、TXT、DOCX 或 XLSX");
                    throw null;
                }
                if (isTextDocument(name)) {
                    this.archive = Preconditions.openDocument(name, bytes);
                    this.pageCount = this.archive.buffers.size() + 1;
                    this.width = 0;
                    this.height = 0;
                    for (int index = 0; index < archive.buffers.size(); index++) {
                        new DocumentImporter(context,
                            (String) archive.records.get(index),
                            (byte[]) archive.buffers.get(index)).close();
                    }
                    return;
                }
                if (name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                    if (bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') {
                        throw new IllegalArgumentException("文件内容不是有效 PDF");
                    }
                    this.width = 0;
                    this.height = 0;
                    // The renderer reads from a file descriptor, so the bytes go into a cache file
                    // that is deleted right after opening.
                    tempFile = File.createTempFile("import-page-", ".pdf", context.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(tempFile)) { output.write(bytes); }
                    descriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(descriptor);
                    if (!tempFile.delete()) {
                        throw new IOException("无法清理识别临时文件，本次未开始上传");
                    }
                    tempFile = null;
                    pageCount = renderer.getPageCount();
                    if (pageCount < 1 || pageCount > 40) {
                        throw new IllegalArgumentException("PDF 每批最多 40 页，请先拆分资料");
                    }
                    return;
                }

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                width = bounds.outWidth;
                height = bounds.outHeight;
                if (width < 1 || height < 1 || (long)width * (long)height > 20_000_000L) {
                    throw new IllegalArgumentException("图片无效或超过 2000 万像素");
                }
                data = bytes.clone();
                pageCount = 1;
        } catch (Exception e) {
            close();
            throw rethrow(e);
        }
    }

    public static int[] fitSize(int width, int height, double scale) {
        if (width < 1 || height < 1 || width > 100_000 || height > 100_000
            || !Double.isFinite(scale) || scale <= 0 || scale > 4) {
            ErrorLogger.fail("页面尺寸无效");
            return null;
        }
        int[] size = new int[2];
        // Caps the result at about 8M pixels.
        double byArea = Math.sqrt(8_388_608d / ((double) width * height));
        double safe = Math.min(scale, byArea);
        size[0] = Math.max(1, (int)Math.floor((double)width * safe));
        size[1] = Math.max(1, (int)Math.floor((double)height * safe));
        return size;
    }

    @Override public void close() {
        try {
            if (renderer != null) {
                try { renderer.close(); }
                finally { renderer = null; }
            }
        } finally {
            try {
                if (descriptor != null) {
                    try { descriptor.close(); }
                    catch (Exception ignored) { }
                    finally { descriptor = null; }
                }
            } finally {
                if (data != null) { java.util.Arrays.fill(data, (byte) 0); data = null; }
                if (archive != null) { archive.close(); archive = null; }
                if (tempFile != null) {
                    if (tempFile.exists() && !tempFile.delete()) {
                        ErrorLogger.logWarning("识别临时文件清理失败");
                    } else {
                        tempFile = null;
                    }
                }
            }
        }
    }

    public String extractText(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount) {
            ErrorLogger.fail("页面不存在");
            return null;
        }
        if (archive != null) return pageIndex == 0 ? archive.tag : null;
        if (renderer == null || Build.VERSION.SDK_INT < 35) return null;
        var page = renderer.openPage(pageIndex);
        try {
            if (!page.getImageContents().isEmpty()) return null;
            StringBuilder text = new StringBuilder();
            for (var content : page.getTextContents()) {
                String value = content.getText();
                if (value.indexOf('\uFFFD') >= 0 || value.indexOf('\u0000') >= 0) return null;
                if (text.length() + value.length() + 1 > 120_000) {
                    throw new IllegalArgumentException("单页文字过多，请拆分资料");
                }
                text.append(value).append('\n');
            }
            return text.toString().trim().isEmpty() ? null : text.toString();
        } finally {
            page.close();
        }
    }

    public byte[] renderPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount) {
            ErrorLogger.fail("页面不存在");
            return null;
        }
        if (archive != null) {
            if (pageIndex == 0) {
                ErrorLogger.fail("文字区域无需图片识别");
                return null;
            }
            try (var nested = new DocumentImporter(context,
                (String) archive.records.get(pageIndex - 1), (byte[]) archive.buffers.get(pageIndex - 1))) {
                return nested.renderPage(0);
            }
        }
        Bitmap bitmap = null;
        try {
            if (renderer != null) {
                try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                    // Render at up to two pixels per PDF point, within the pixel cap of fitSize.
                    int[] size = fitSize(page.getWidth(), page.getHeight(), 2.0);
                    bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            } else if (data != null) {
                int[] size = fitSize(width, height, 1.0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                while ((long) (width / options.inSampleSize) * (height / options.inSampleSize) > 8_388_608L) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) throw new IllegalArgumentException("图片解码失败");
                if (bitmap.getWidth() > size[0] || bitmap.getHeight() > size[1]) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
                    if (scaled != bitmap) { bitmap.recycle(); bitmap = scaled; }
                }
            }
            else throw new IllegalStateException("文件已关闭");
        } catch (Throwable e) {
            if (bitmap != null) bitmap.recycle();
            throw e;
        }
        try {
            ByteArrayOutputStream output = new ModalByteArrayStream(0);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                throw new IllegalArgumentException("页面转换失败");
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
