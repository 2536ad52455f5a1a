/*
 * Two roles share this class, told apart by what upstream holds. As a socket listener it wraps a
 * TtsSession, with remaining holding a generation number, and passes audio, close, error and
 * per-utterance completion to the session's DubbingSession. As a header reader it wraps a
 * ByteSourceReader, with remaining a budget starting at 262144 that readHeaders draws down line by
 * line. onBinary and onFailure work under the DubbingSession lock and ignore callbacks whose
 * generation no longer matches.
 */
package unnamed;

import java.io.EOFException;

public final class LimitedSource implements SocketListener {
    public final Object upstream;
    public long remaining;

    @Override
    public final void onBinary(String id, byte[] data) {
        DubbingSession gate = ((TtsSession) this.upstream).connection;
        long t = this.remaining;
        synchronized (gate) {
            // Audio is delivered only for the current generation, within the deadline, for an
            // accepted utterance id and while the gate is open.
            if (t == gate.generation && gate.checkDeadline()) {
                if (gate.acceptUtteranceId(id)) {
                    if (!gate.closed) {
                        // The payload must be a non-empty, even number of bytes; for example 4801
                        // bytes aborts both paths.
                        if (data.length == 0 || (data.length & 1) != 0) {
                            gate.abort("独立配音返回了无效音频，已停止两路服务");
                        } else {
                            DubbingSegment current = gate.active;
                            current.hasAudio = true;
                            ((TranslationListener) gate.host.delegate).onBinary2(current.id, data);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onClose() {
        synchronized (((TtsSession) this.upstream).connection) {
            TtsSession session = (TtsSession) this.upstream;
            long j = session.generation;
            long t = this.remaining;
            // A close from an older generation keeps the current tts reference but is still
            // reported to the connection with its generation.
            if (j == t) {
                session.tts = null;
            }
            session.connection.onSessionClosed(t);
        }
    }

    /**
     * Errors are passed on as a timeout for this listener's generation, without taking the lock
     * here.
     */
    @Override
    public final void onError(String str) {
        ((TtsSession) this.upstream).connection.onTimeout(this.remaining);
    }

    @Override
    public final void onFailure(String id) {
        DubbingSession gate = ((TtsSession) this.upstream).connection;
        long t = this.remaining;
        synchronized (gate) {
            if (t == gate.generation && gate.checkDeadline()) {
                DubbingSegment active = gate.active;
                // Completion is accepted only for the active segment that already delivered audio
                // and whose utterance id matches; anything else aborts.
                if (active == null || !active.hasAudio || !active.utteranceId.equals(id)) {
                    gate.abort("独立配音缺少完整音频或句子归属不符，已停止两路服务");
                } else {
                    DubbingSegment finished = gate.active;
                    // Records the id as seen, clears the active segment and subtracts its text
                    // length from segmentIndex before notifying removal.
                    gate.seenIds.add(id);
                    gate.active = null;
                    gate.segmentIndex -= finished.text.length();
                    ((TranslationListener) gate.host.delegate).onRemove(finished.id);
                    if (!gate.closed) {
                        // While a sentence is still open the gate resets, otherwise it starts the
                        // next segment; either way it then checks whether all work is finished.
                        if (gate.inSentence) {
                            gate.reset();
                        } else {
                            gate.startNext();
                        }
                        gate.finishIfIdle();
                    }
                }
            }
        }
    }

    public final HeaderList readHeaders() throws EOFException {
        SampleWindow builder = new SampleWindow();
        while (true) {
            String line = ((ByteSourceReader) this.upstream).readUtf8LineStrict(this.remaining);
            // The budget shrinks by each line's character count and is the limit passed to the
            // next readUtf8LineStrict call.
            this.remaining -= (long) line.length();
            // An empty line ends the header block and returns what was collected.
            if (line.length() == 0) {
                return builder.snapshot();
            }
            // Example: "Host: a" splits into name "Host" and value " a" with its leading space
            // kept. Lines where this search finds no colon fall through: a leading colon is
            // stripped and an empty name is used, and otherwise the whole line becomes the value
            // under an empty name.
            int colon = Strings.indexOf(line, ':', 1, 4);
            if (colon != -1) {
                String name = line.substring(0, colon);
                int i = colon + 1;
                String value = line.substring(i);
                LiveTranslatorUtils.addHeader(builder, name, value);
            } else if (line.charAt(0) == ':') {
                String value2 = line.substring(1);
                LiveTranslatorUtils.addHeader(builder, "", value2);
            } else {
                LiveTranslatorUtils.addHeader(builder, "", line);
            }
        }
    }

    public LimitedSource(ByteSourceReader source) {
        source.getClass();
        this.upstream = source;
        this.remaining = 262144;
    }

    public LimitedSource(Object obj, long j) {
        this.upstream = obj;
        this.remaining = j;
    }
}
