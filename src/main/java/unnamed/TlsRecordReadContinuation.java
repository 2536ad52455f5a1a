/*
 * Continuation that keeps the state of a TLS record read and, when resumed, re-enters
 * readTlsRecord with itself.
 */
package unnamed;

import java.io.EOFException;

public final class TlsRecordReadContinuation extends AbstractChildJob {
    public CoroutineContext context;
    public Object saved;
    public TlsVersion scope;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) throws EOFException, TlsException {
        this.result = obj;
        // The top bit of label is set on every resume before re-entry.
        label |= 0x80000000;
        return LiveTranslatorUtils.readTlsRecord(null, this);
    }

    public TlsRecordReadContinuation(Connector connector) {
        super(connector);
    }
}
