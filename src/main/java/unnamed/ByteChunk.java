/*
 * A node in a circular doubly linked list of byte buffers, each with a readable range from start
 * to end. The no-arg constructor allocates an owned 8192-byte buffer; share hands out a non-owning
 * view over the same bytes and marks this chunk shared, which stops copyTo from compacting it.
 */
package unnamed;

public final class ByteChunk {
  public ByteChunk previous;
  public final byte[] buffer;
  
  public ByteChunk next;
  public final boolean owned;
  
  public int end;
  public boolean shared;
  public int start;
  
  public ByteChunk() {
    this.buffer = new byte[8192];
    this.owned = true;
    this.shared = false;
  }
  
  public ByteChunk(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    data.getClass();
    this.buffer = data;
    this.start = pos;
    this.end = limit;
    this.shared = shared;
    this.owned = owner;
  }
  
  /**
   * Removes this node from its ring and returns its successor, or null when it was the only node.
   */
  public final ByteChunk unlink() {
    ByteChunk result = null;
    ByteChunk next = this.next;
    if (next != this) {
      result = next;
    }
    ByteChunk prev = this.previous;
    prev.getClass();
    prev.next = this.next;
    next = this.next;
    next.getClass();
    next.previous = this.previous;
    this.next = null;
    this.previous = null;
    return result;
  }
  
  public final ByteChunk share() {
    this.shared = true;
    return new ByteChunk(this.buffer, this.start, this.end, true, false);
  }
  
  public final void insertAfter(ByteChunk chunk) {
    chunk.getClass();
    chunk.previous = this;
    chunk.next = this.next;
    ByteChunk next = this.next;
    next.getClass();
    next.previous = chunk;
    this.next = chunk;
  }
  
  public final void copyTo(ByteChunk sink, int byteCount) {
    sink.getClass();
    if (sink.owned) {
      int sinkLimit = sink.end;
      // Example: sink start 5000, end 8000 and count 1000 overflow 8192, but 8000 + 1000 - 5000 =
      // 4000 fits, so an unshared sink's 3000 bytes move to offset 0 and the copy lands at 3000.
      if ((sinkLimit + byteCount) > 8192) {
        if (!sink.shared) {
          if (sinkLimit + byteCount - sink.start > 8192) {
            RequestHandler2.failEmpty();
            return;
          } else {
            byte[] sinkBytes = sink.buffer;
            System.arraycopy(sinkBytes, sink.start, sinkBytes, 0, sinkLimit - sink.start);
            sink.end -= sink.start;
            sink.start = 0;
          } 
        } else {
          RequestHandler2.failEmpty();
          return;
        } 
      }
      byte[] sinkBytes = sink.buffer;
      sinkLimit = sink.end;
      System.arraycopy(this.buffer, this.start, sinkBytes, sinkLimit, byteCount);
      sink.end += byteCount;
      this.start += byteCount;
      return;
    } 
    RequestHandler2.failIllegalState("only owner can write");
  }
}
