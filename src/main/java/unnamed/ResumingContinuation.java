/*
 * Holds the continuation state for ChannelOwner.loadKeys. It stores the resumed value and
 * re-enters loadKeys with itself, so that method can continue from its saved label.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public final class ResumingContinuation extends AbstractChildJob {
    public ChannelOwner savedOwner;
    public Object result;
    public int label;
    public final ChannelOwner owner;

    public ResumingContinuation(ChannelOwner channelOwner, AbstractChildJob completion) {
        super(completion);
        this.owner = channelOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException, KeyStoreException, NoSuchAlgorithmException {
        // The value delivered on resumption is kept for loadKeys to read.
        this.result = obj;
        // The sign bit marks this call as a resumption.
        this.label |= Integer.MIN_VALUE;
        // loadKeys is re-entered with this object, and whatever it returns is passed straight
        // back.
        return ChannelOwner.loadKeys(this.owner, this);
    }
}
