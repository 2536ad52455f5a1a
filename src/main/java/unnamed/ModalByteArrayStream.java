/*
 * Each overridden method switches on the fixed mode and otherwise falls back to the
 * ByteArrayOutputStream behavior.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

// ByteArrayOutputStream 的带模式变体。
// 模式 0 限制总大小为 6 MB，模式 1 关闭时清零缓冲区，其他模式为普通输出。
public final class ModalByteArrayStream extends ByteArrayOutputStream {
    public final int mode; // 0=限制 6 MB，1=关闭时清零，其他=普通行为。

    public ModalByteArrayStream(int mode) {
        this.mode = mode;
    }

    @Override
    public void close() throws IOException {
        switch (this.mode) {
            case 1:
                // Zeroes the whole backing array, not just the first count bytes, and reset then
                // sets count to 0 so the stream can be reused.
                Arrays.fill(this.buf, (byte) 0);
                reset();
                return;
            default:
                super.close();
                return;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        switch (this.mode) {
            case 0:
                // Locking around both the check and the write stops another thread from pushing
                // count past the limit between them.
                synchronized (this) {
                    // Widening to long avoids int overflow. For example, count 6291000 plus len
                    // 500 gives 6291500, which exceeds 6291456, so nothing is written.
                    if (((long) this.count) + ((long) len) > 6291456L) { // 上限 6 MB。
                        throw new IllegalArgumentException("该页图片超过 6 MB，请拆分或降低图片尺寸");
                    }
                    super.write(b, off, len);
                }
                return;
            default:
                super.write(b, off, len);
                return;
        }
    }

    @Override
    public void write(int b) {
        switch (this.mode) {
            case 0:
                synchronized (this) {
                    // Single-byte writes fail once count reaches 6291456, so at most exactly 6 MB
                    // can be stored.
                    if (this.count >= 6291456) { // 上限 6 MB。
                        throw new IllegalArgumentException("该页图片超过 6 MB");
                    }
                    super.write(b);
                }
                return;
            default:
                super.write(b);
                return;
        }
    }
}
