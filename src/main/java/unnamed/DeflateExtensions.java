/*
 * Holds the six permessage-deflate settings of a WebSocket as an immutable value. equals and
 * hashCode both cover all six fields, so two instances built from the same settings compare equal
 * and hash alike, and can serve as map keys or be checked against each other.
 */
package unnamed;

import java.util.Objects;

/**
 * The permessage-deflate parameters a server accepted for a WebSocket, as read from its
 * Sec-WebSocket-Extensions header. unknownValues marks a header that could not be understood.
 */
public final class DeflateExtensions {
    public final boolean perMessageDeflate;
    /**
     * May be null, as may serverMaxWindowBits; equals treats a null only as equal to another null.
     */
    public final Integer clientMaxWindowBits;
    public final boolean clientNoContextTakeover;
    public final Integer serverMaxWindowBits;
    public final boolean serverNoContextTakeover;
    public final boolean unknownValues;

    public DeflateExtensions(boolean perMessageDeflate, Integer clientMaxWindowBits, boolean clientNoContextTakeover,
            Integer serverMaxWindowBits, boolean serverNoContextTakeover, boolean unknownValues) {
        this.perMessageDeflate = perMessageDeflate;
        this.clientMaxWindowBits = clientMaxWindowBits;
        this.clientNoContextTakeover = clientNoContextTakeover;
        this.serverMaxWindowBits = serverMaxWindowBits;
        this.serverNoContextTakeover = serverNoContextTakeover;
        this.unknownValues = unknownValues;
    }

    @Override
    public boolean equals(Object other) {
        // Also returns false for a null argument, since instanceof is false for null.
        if (!(other instanceof DeflateExtensions)) {
            return false;
        }
        DeflateExtensions that = (DeflateExtensions) other;
        // Objects.equals compares the boxed window bits by value, so two equal numbers match even
        // when they are different Integer objects.
        return perMessageDeflate == that.perMessageDeflate && Objects.equals(clientMaxWindowBits, that.clientMaxWindowBits)
                && clientNoContextTakeover == that.clientNoContextTakeover
                && Objects.equals(serverMaxWindowBits, that.serverMaxWindowBits)
                && serverNoContextTakeover == that.serverNoContextTakeover && unknownValues == that.unknownValues;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the six fields in the same order equals checks them, so equal
        // instances get equal hashes.
        return Objects.hash(perMessageDeflate, clientMaxWindowBits, clientNoContextTakeover, serverMaxWindowBits,
                serverNoContextTakeover, unknownValues);
    }
}
