package unnamed;

import android.media.AudioRecord;

import com.dorneto.livetranslator.SessionService;

/**
 * The capture thread of one translation connection: reads 16 kHz mono PCM16 from the recorder in
 * 100 ms chunks and sends each to the translation session; in track mode 3 (original sound) the
 * chunk also goes to the live output. Each chunk is also measured by the voice frame detector and
 * its quality report handed to the service, which restarts a faulty microphone. It stops when
 * capture ends or the session or connection numbers move on. A recorder read error hands the
 * microphone back to the service for its bounded restart; the audio effects are released when the
 * thread ends.
 */
public final class MicrophoneReader implements Runnable {
    /** 3200 bytes = 1600 samples = 100 ms at 16 kHz. */
    public static final int CHUNK_BYTES = 3200;

    public final SessionService service;
    public final long epoch;
    public final long connection;
    public final AudioRecord record;
    public final AudioSink session;
    public final AudioEffectSet effects;
    public final VoiceFrameDetector detector = new VoiceFrameDetector();

    public MicrophoneReader(SessionService service, long epoch, long connection, AudioRecord record, AudioSink session,
                            AudioEffectSet effects) {
        this.service = service;
        this.epoch = epoch;
        this.connection = connection;
        this.record = record;
        this.session = session;
        this.effects = effects;
    }

    public final boolean isCurrent() {
        SessionService service = this.service;
        return service.capturing && !service.destroyed && service.sessionEpoch == epoch && service.connectionEpoch == connection;
    }

    @Override
    public final void run() {
        try {
            while (isCurrent()) {
                byte[] chunk = new byte[CHUNK_BYTES];
                int filled = 0;
                while (filled < CHUNK_BYTES && isCurrent()) {
                    int read = record.read(chunk, filled, CHUNK_BYTES - filled);
                    if (read < 0) {
                        if (isCurrent()) {
                            service.mainHandler.post(() -> service.restartMicrophone(epoch, connection));
                        }
                        return;
                    }
                    filled += read;
                }
                if (filled < CHUNK_BYTES) {
                    return;
                }
                service.mainHandler.post(new TaskRunnable(service, epoch, connection, record, detector.processPcm16(chunk), 2));
                if (service.trackState.mode == 3) {
                    service.externalOutput.feedAudio(chunk.clone());
                }
                if (session != null && !session.sendAudio(chunk)) {
                    return;
                }
            }
        } finally {
            if (effects != null) {
                effects.close();
            }
        }
    }
}
