package unnamed;

/**
 * A buffer segment in a circular doubly linked list; a chunk it allocates itself holds 8192 bytes.
 */
public final class ByteChunk {
  public ByteChunk prev;
  public final byte[] bytes;
  
  public ByteChunk next;
  public final boolean owner;
  
  public int limit;
  public boolean shared;
  public int pos;
  
  public ByteChunk() {
    this.bytes = new byte[8192];
    this.owner = true;
    this.shared = false;
  }
  
  public ByteChunk(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    data.getClass();
    this.bytes = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }
  
  /**
   * Returns the next chunk, or null when this was the only one in the ring.
   */
  public final ByteChunk unlink() {
    ByteChunk result = null;
    ByteChunk next = this.next;
    if (next != this) {
      result = next;
    }
    ByteChunk prev = this.prev;
    prev.getClass();
    prev.next = this.next;
    next = this.next;
    next.getClass();
    next.prev = this.prev;
    this.next = null;
    this.prev = null;
    return result;
  }
  
  /**
   * Both views share one array; the copy is not the owner, so copyTo can never write into it.
   */
  public final ByteChunk share() {
    this.shared = true;
    return new ByteChunk(this.bytes, this.pos, this.limit, true, false);
  }
  
  public final void insertAfter(ByteChunk chunk) {
    chunk.getClass();
    chunk.prev = this;
    chunk.next = this.next;
    ByteChunk next = this.next;
    next.getClass();
    next.prev = chunk;
    this.next = chunk;
  }
  
  public final void copyTo(ByteChunk sink, int byteCount) {
    sink.getClass();
    if (sink.owner) {
      int sinkLimit = sink.limit;
      // If the bytes don't fit after limit, the unread bytes are moved to the front. That is only
      // allowed when no other chunk shares the array.
      if ((sinkLimit + byteCount) > 8192) {
        if (!sink.shared) {
          // Example: pos=100, limit=8000, byteCount=200 gives 8200 > 8192, but 8100 fits; after
          // compaction limit is 7900, and 8100 after the append.
          if (sinkLimit + byteCount - sink.pos > 8192) {
            RequestHandler2.failEmpty();
            return;
          } else {
            byte[] sinkBytes = sink.bytes;
            a1.j0(sinkBytes, sinkBytes, 0, sink.pos, sinkLimit, 2);
            // After compaction, pos is 0 and limit equals the unread count.
            sink.limit -= sink.pos;
            sink.pos = 0;
          } 
        } else {
          RequestHandler2.failEmpty();
          return;
        } 
      }
      byte[] sinkBytes = sink.bytes;
      sinkLimit = sink.limit;
      int start = this.pos;
      a1.h0(this.bytes, sinkBytes, sinkLimit, start, start + byteCount);
      sink.limit += byteCount;
      this.pos += byteCount;
      return;
    } 
    RequestHandler2.failIllegalState("only owner can write");
  }
}
