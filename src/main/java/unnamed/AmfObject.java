/*
 * Encodes an AMF object: an ordered map from string keys to values, plus a running count of its
 * encoded size in bytes. readFrom parses key and value pairs until it meets the three-byte end
 * marker. writeTo writes each key, the value's tag byte and the value, then the marker.
 * putProperty keeps size in step with the map, and the LinkedHashMap's iteration order is the
 * order in which entries are written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Size is the encoded byte count: each key's size, one tag byte and the value's valueSize() per
 * entry, plus 3 for the end marker. An empty object has size 3.
 */
public class AmfObject extends MessageCodec {
    public final LinkedHashMap properties;
    public int size;

    public AmfObject(LinkedHashMap linkedHashMap) {
        this.properties = linkedHashMap;
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            // Example: one entry whose key has size 5 and whose value has valueSize 4 gives 5 + 4
            // + 1 + 3 = 13.
            this.size = ((AmfString) entry.getKey()).size + this.size;
            this.size = ((MessageCodec) entry.getValue()).valueSize() + 1 + this.size;
        }
        this.size += 3;
    }

    @Override
    public final int valueSize() {
        return this.size;
    }

    @Override
    public AmfType getHeader() {
        return AmfType.OBJECT;
    }

    @Override
    public void readFrom(InputStream inputstream) throws IOException {
        // The map is cleared and size restarts from zero, so reading replaces any earlier content
        // rather than merging into it.
        LinkedHashMap properties = this.properties;
        properties.clear();
        boolean atEnd = false;
        this.size = 0;
        byte[] objectEnd = {0, 0, 9};
        // Three bytes are peeked and possibly rewound, by mark and reset or else by pushing them back.
        PushbackInputStream pushback = null;
        if (!inputstream.markSupported()) {
            pushback = new PushbackInputStream(inputstream, 3);
            inputstream = pushback;
        }
        while (!atEnd) {
            if (pushback == null) {
                inputstream.mark(3);
            }
            byte[] marker = new byte[3];
            ContinuationHelpers.readFully(inputstream, marker);
            // Any three bytes other than the marker are put back, so the key parser reads them
            // from the start of the key.
            atEnd = Arrays.equals(marker, objectEnd);
            if (atEnd) {
                this.size += 3;
            } else {
                if (pushback != null) {
                    pushback.unread(marker);
                } else {
                    inputstream.reset();
                }
                AmfString amfString = new AmfString();
                amfString.readFrom(inputstream);
                this.size += amfString.size;
                MessageCodec value = ResultHelper.readAmfValue(inputstream);
                // The added 1 is the value's tag byte, which is counted on top of the value's own
                // size.
                this.size = value.valueSize() + 1 + this.size;
                properties.put(amfString, value);
            }
        }
    }

    @Override
    public void writeTo(ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        for (Map.Entry entry : (Set<Map.Entry>) this.properties.entrySet()) {
            ((AmfString) entry.getKey()).writeTo(byteArrayOutputStream);
            ((MessageCodec) entry.getValue()).writeHeader(byteArrayOutputStream);
            ((MessageCodec) entry.getValue()).writeTo(byteArrayOutputStream);
        }
        byteArrayOutputStream.write(new byte[]{0, 0, 9});
    }

    public final void putProperty(String str, MessageCodec messageCodec) {
        AmfString amfString = new AmfString(str);
        MessageCodec previous = (MessageCodec) this.properties.put(amfString, messageCodec);
        // Replacing a value under an existing key changes size only by the difference, for example
        // 9 - 4 = 5 when a 4-byte value becomes a 9-byte one. A new key adds the key's size, the
        // value's size and one tag byte.
        this.size = this.size + (previous != null ? messageCodec.valueSize() - previous.valueSize() : messageCodec.valueSize() + amfString.size + 1);
    }

    public void putString(String str, String str2) {
        putProperty(str, new AmfString(str2));
    }

    @Override
    public String toString() {
        return "AmfObject properties: " + this.properties;
    }

    public AmfObject() {
        this(new LinkedHashMap());
    }
}
