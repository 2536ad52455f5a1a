package unnamed;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Gathers even-length byte chunks, each tagged with an id, into one fixed buffer of 720000 bytes,
 * with every method holding the object's lock. appendChunk validates and copies each chunk and
 * notes whether any byte is nonzero. takeAudio returns a copy of the written bytes and then calls
 * clear, which zeroes and closes the buffer so that later appends are ignored.
 */
public final class AudioChunkBuffer {
    public final HashSet chunkIds = new HashSet();
    public boolean closed;
    public final byte[] buffer = new byte[180000 * 4];
    public final HashSet pendingIds = new HashSet();
    public int writeOffset = 0;
    public boolean hasAudibleSamples = false;

    public final synchronized void appendChunk(String str, byte[] bArr) {
        if (this.closed) {
            return;
        }
        // A chunk is rejected when its id is null or malformed or already pending, or its data is
        // empty or of odd length, or it would overflow the buffer, or it brings a new id when the
        // two id sets already hold 32 ids between them. A repeated id is appended again.
        if (str == null || !str.matches("[A-Za-z0-9._:-]{1,160}") || this.pendingIds.contains(str) || bArr.length == 0 || (bArr.length & 1) != 0 || (long) this.writeOffset + bArr.length > this.buffer.length || (!this.chunkIds.contains(str) && this.chunkIds.size() + this.pendingIds.size() >= 32)) {
            throw new IllegalArgumentException("试听音频格式或长度无效");
        }
        this.chunkIds.add(str);
        System.arraycopy(bArr, 0, this.buffer, this.writeOffset, bArr.length);
        this.writeOffset += bArr.length;
        // One nonzero byte is enough to set the flag, and clear does not reset it.
        for (byte b : bArr) {
            if (b != 0) {
                this.hasAudibleSamples = true;
                break;
            }
        }
    }

    public final synchronized void clear() {
        this.closed = true;
        Arrays.fill(this.buffer, (byte) 0);
        this.writeOffset = 0;
        this.chunkIds.clear();
        this.pendingIds.clear();
    }

    public final synchronized byte[] takeAudio(boolean z) {
        byte[] audio;
        // Audio is returned only when the flag is true, the buffer is open, chunkIds is empty,
        // pendingIds is not, something has been written and at least one written byte was nonzero.
        if (!z || this.closed || !this.chunkIds.isEmpty() || this.pendingIds.isEmpty() || this.writeOffset == 0 || !this.hasAudibleSamples) {
            throw new IllegalArgumentException("未收到完整且非静音的试听音频");
        }
        audio = Arrays.copyOf(this.buffer, this.writeOffset);
        clear();
        return audio;
    }
}
