/*
 * Describes one file-reading job of kind xls or tiff, holding a size limit, an output cap and
 * mutable progress fields. A shared static table maps error codes to user-facing messages. The
 * constructor passes any other kind to RequestHandler2.failIllegalArgument and sets the output cap
 * by kind. isFinished is synchronized and reports whether state equals 2. state starts at 1,
 * buffer starts empty, and the count and strings start at zero or empty.
 */
package unnamed;

import java.util.HashMap;

public final class ReadTask {
    /**
     * Filled once in the static initializer, with keys prefixed by task kind or by TASK for shared
     * errors; several keys map to the same text.
     */
    public static final HashMap messages = new HashMap();

    // 只接受 xls 与 tiff 两种类别
    public final String kind;
    public final long sizeLimit;
    public final int maxOutputBytes;
    /**
     * Starts at 1; isFinished counts only 2 as done, so every other value reads as unfinished.
     */
    public int state = 1;
    public byte[] buffer = new byte[0];
    public int bytesRead = 0;
    public String contentType = "";
    public String errorMessage = "";

    public ReadTask(long sizeLimit, String kind) {
        // A null kind fails both equals checks, because the literal is the receiver, so it also
        // reaches failIllegalArgument.
        if (!"xls".equals(kind) && !"tiff".equals(kind)) {
            RequestHandler2.failIllegalArgument("kind");
        }
        this.kind = kind;
        this.sizeLimit = sizeLimit;
        // tiff gets 6291456 bytes, which is 6 × 1024 × 1024; xls gets 0.
        this.maxOutputBytes = !"tiff".equals(kind) ? 0 : 6291456;
    }

    /**
     * Synchronized on this, so it sees a state written by code that holds the same lock.
     */
    public final synchronized boolean isFinished() {
        boolean finished;
        if (this.state != 2) {
            finished = false;
        } else {
            finished = true;
        }
        return finished;
    }

    static {
        // Limits named in these messages, such as 25 MB input, 30 sheets or 20 million pixels, are
        // not checked here; only the 6 MB TIFF cap appears in this class, as maxOutputBytes.
        messages.put("TASK_INPUT", "文件为空或超过 25 MB");
        messages.put("TASK_KIND", "任务类型不受支持");
        messages.put("TASK_BAD_RESULT", "读取结果无效，请检查文件");
        messages.put("TASK_CANCELLED", "已取消读取");
        messages.put("XLS_CANCELLED", "已取消读取");
        messages.put("TIFF_CANCELLED", "已取消读取");
        messages.put("TASK_TIMEOUT", "读取超时，请拆分文件或转换为新格式后重试");
        messages.put("XLS_UNSUPPORTED", "不是可读取的旧版 Excel 文件，或文件已加密；请另存为 XLSX");
        messages.put("XLS_CORRUPT", "旧版 Excel 文件损坏或格式不支持，请另存为 XLSX");
        messages.put("XLS_EMPTY", "Excel 文件没有可读取的工作表");
        messages.put("XLS_SHEET_LIMIT", "工作表超过 30 张，请拆分文件");
        messages.put("XLS_CELL_LIMIT", "表格超过 5 万个单元格，请删除空白格式区域或拆分文件");
        messages.put("XLS_TEXT_LIMIT", "可读文字超过 10 万字符，请拆分资料后导入");
        messages.put("XLS_OUTPUT_LIMIT", "读取结果过大，请拆分资料后导入");
        messages.put("XLS_BAD_RESULT", "读取结果无效，请检查文件");
        messages.put("TIFF_INPUT", "TIFF 文件为空、过小或超过 25 MB");
        messages.put("TIFF_PAGES", "多页 TIFF 不支持，请转换为 PNG/PDF 后导入");
        messages.put("TIFF_PIXELS", "TIFF 超过 2000 万像素，请缩小后导入");
        messages.put("TIFF_MODE", "此 TIFF 的压缩、色彩或方向不受支持，请转换为 PNG/PDF 后导入");
        messages.put("TIFF_DEFLATE_LIMIT", "TIFF 压缩数据异常，请另存为 PNG");
        messages.put("TIFF_DEFLATE_INVALID", "TIFF 压缩数据损坏，请另存为 PNG");
        messages.put("TIFF_OUTPUT", "TIFF 转换结果无效，请另存为 PNG");
        messages.put("TIFF_OUTPUT_LIMIT", "TIFF 转换结果超过 6 MB，请降低分辨率后重试");
        messages.put("TIFF_INVALID", "TIFF 无法读取，请另存为 PNG");
        messages.put("TIFF_HEADER", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_DIRECTORY", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_TAG", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_METADATA", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_RANGE", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_STRIPS", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_STRIP_LENGTH", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_OVERLAP", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_REQUIRED", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_SCALAR", "TIFF 结构损坏或不受支持，请另存为 PNG");
        messages.put("TIFF_TYPE", "TIFF 结构损坏或不受支持，请另存为 PNG");
    }
}
