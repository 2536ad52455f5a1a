/*
 * Node in a doubly linked list of byte regions, each backed by a byte array that may be shared
 * between segments. sharedCopy makes a non-owning view of the same array and counts it in a
 * Counter. pushBytes moves bytes from this segment into an owned segment, compacting the target
 * first when the bytes would run past the array end.
 */
package unnamed;

/** A linked byte region; invariant 0 <= pos <= limit <= data.length. */
public final class BufferSegment {
  public final byte[] data;

  /** Read cursor. */
  public int pos;
  /** Write cursor. */
  public int limit;

  /** Only the owner may write into data. */
  public boolean owner = true;

  /** Counts shared copies of data; null until the first shared copy. */
  public Counter sharedCounter;

  public BufferSegment next;
  public BufferSegment prev;

  public BufferSegment() {
    data = new byte[8192];
  }

  public final int capacityLeft() {
    return data.length - limit;
  }

  public final int byteCount() {
    return limit - pos;
  }

  /** Removes this segment from its list and returns the segment that followed it. */
  public final BufferSegment unlink() {
    // next is captured before the links are cleared, so the caller can keep walking the list.
    BufferSegment result = next;
    BufferSegment p = prev;
    if (p != null) p.next = next;
    if (next != null) next.prev = prev;
    next = null;
    prev = null;
    return result;
  }

  public final void insertAfter(BufferSegment segment) {
    segment.prev = this;
    segment.next = next;
    if (next != null) next.prev = segment;
    next = segment;
  }

  public final BufferSegment sharedCopy() {
    Counter c = sharedCounter;
    if (c == null) {
      c = sharedCounter = new Counter();
    }
    final int hp = pos, hl = limit;
    Counter.countUpdater.incrementAndGet(c);
    return new BufferSegment(data, hp, hl, c);
  }

  public final void pushBytes(BufferSegment segment, int byteCount) {
    if (!segment.owner) {
      ErrorLogger.failNotOwner("only owner can write");
      return;
    }
    // Compaction is needed only when the append would pass the array end; e.g. with pos 6000,
    // limit 8000 and 1000 new bytes, the 2000 live bytes move to 0 and the new bytes land at 2000.
    if (segment.limit + byteCount > 8192) {
      Counter other = segment.sharedCounter;
      if (other != null && other.a > 0) {
        ErrorLogger.failFull();
        return;
      }
      if (segment.limit + byteCount - segment.pos > 8192) {
        ErrorLogger.failFull();
        return;
      }
      System.arraycopy(segment.data, segment.pos, segment.data, 0, segment.limit - segment.pos);
      segment.limit -= segment.pos;
      segment.pos = 0;
    }
    System.arraycopy(data, pos, segment.data, segment.limit, byteCount);
    segment.limit += byteCount;
    // This segment's read cursor advances by the same count, so the bytes leave this segment.
    pos += byteCount;
  }

  public BufferSegment(byte[] sharedData, int currentPos, int currentLimit, Counter c) {
    data = sharedData;
    pos = currentPos;
    limit = currentLimit;
    sharedCounter = c;
    owner = false;
  }
}
