/*
 * Encodes and decodes one of two AMF value forms chosen by kind: 0 is a long string held as a
 * String, any other kind is a strict array held as a list of MessageCodec values. encodedLength is
 * the body size including its 4-byte length or count prefix, so valueSize reports it without
 * re-encoding. The constructors compute it up front, readFrom recomputes it while parsing, and
 * writeTo emits the layout the reader consumes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class AmfValue extends MessageCodec {
  public int encodedLength;
  public final int kind;
  public Serializable value;

  public AmfValue(String string) {
    kind = 0;
    value = string;

    byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
    // Example: "abc" gives 4 + 3 = 7, the 4-byte length prefix plus three UTF-8 bytes.
    encodedLength = 4 + bytes.length;
  }

  public AmfValue(ArrayList<MessageCodec> list) {
    kind = 1;
    value = list;

    encodedLength = 4;

    for (MessageCodec v : list) {
      // Each element adds its 1-byte type marker plus its own body size.
      encodedLength += 1 + v.valueSize();
    }
  }

  @Override public AmfType getHeader() {
    switch (kind) {
      case 0 -> {
        return AmfType.LONG_STRING;
      }
      default -> {
        return AmfType.STRICT_ARRAY;
      }
    }
  }

  @Override public int valueSize() {
    return switch (kind) {
      case 0 -> encodedLength;
      default -> encodedLength;
    };
  }

  @Override public void readFrom(InputStream stream) throws IOException {
    switch (kind) {
      case 0 -> {
        encodedLength = ContinuationHelpers.readInt32(stream);
        if (encodedLength < 0) {
          throw new IOException("Invalid AMF long string length: " + encodedLength);
        }
        byte[] bytes = readBytes(stream, encodedLength);
        encodedLength += 4;
        value = new String(bytes, StandardCharsets.UTF_8);
      }
      default -> {
        // Reuses the list already held in value, so clearing it first drops items from any earlier
        // read.
        ArrayList<MessageCodec> list = (ArrayList<MessageCodec>) value;
        list.clear();

        encodedLength = 0;

        int count = ContinuationHelpers.readInt32(stream);
        encodedLength += 4;

        while (count-- > 0) {
          MessageCodec v = ResultHelper.readAmfValue(stream);
          encodedLength += 1 + v.valueSize();
          list.add(v);
        }
      }
    }
  }

  private static byte[] readBytes(InputStream stream, int length) throws IOException {
    // Reads at most 8192 bytes per step, so a large declared length does not allocate its whole
    // buffer before the data arrives; e.g. 20000 bytes arrive as 8192, 8192, then 3616.
    int chunkSize = Math.min(length, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunkSize);
      // Full steps reuse the one chunk array; only a shorter final step gets its own array, so
      // readFully fills exactly n bytes.
      byte[] part = n == chunkSize ? chunk : new byte[n];
      ContinuationHelpers.readFully(stream, part);
      out.write(part, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  @Override public void writeTo(ByteArrayOutputStream stream) throws IOException {
    switch (kind) {
      case 0 -> {
        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);

        // Subtracts the 4 prefix bytes counted in encodedLength, leaving just the string's byte
        // count.
        ContinuationHelpers.writeIntTo(stream, encodedLength - 4);
        stream.write(bytes);
      }
      default -> {
        ArrayList<MessageCodec> list = (ArrayList<MessageCodec>) value;

        ContinuationHelpers.writeIntTo(stream, list.size());

        for (MessageCodec v : list) {
          // Each element writes its type marker before its body, matching the 1 + valueSize
          // counted per element.
          v.writeHeader(stream);
          v.writeTo(stream);
        }
      }
    }
  }

  @Override public String toString() {
    return switch (kind) {
      case 0 -> "AmfLongString value: " + (String) value;
      default -> {
        ArrayList<MessageCodec> list = (ArrayList<MessageCodec>) value;
        String str = Arrays.toString(list.toArray(new MessageCodec[0]));

        yield "AmfStrictArray items: " + str;
      }
    };
  }
}
