package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One voice audition. The Qwen path sends a fixed Chinese sample through a LiveTranslate session
 * and collects the translated voice; the Volc path has the split-TTS socket speak a welcome line.
 * Either way the audio is gathered in audioBuffer and, once the provider finished, played once
 * through a 24 kHz AudioTrack. The outcome text goes to done on the main thread, unless the
 * audition was stopped first.
 */
public final class TrialEngine {
    /** 24 kHz mono PCM16, 2 bytes a sample. */
    public static final int SAMPLE_RATE = 24000;

    public final Handler handler;
    public final Consumer<String> done;
    public final AudioChunkBuffer audioBuffer = new AudioChunkBuffer();
    public final byte[] playbackBuffer = new byte[audioBuffer.buffer.length];
    public RealtimeSpeechSession session;
    public BytedanceTtsSocket ttsSocket;
    public AudioTrack track;
    public byte[] sample;
    public int playbackLength;
    public String statusMessage = "";
    public volatile boolean finished;
    public volatile boolean completed;
    public volatile boolean playbackStarted;
    public volatile boolean stopped;

    public TrialEngine(Handler handler, Consumer<String> done) {
        this.handler = handler;
        this.done = done;
    }

    public final boolean isStopped() {
        return stopped;
    }

    /** Qwen path: translates the PCM16 16 kHz sample into the target language's voice. */
    public final void playPcm(JSONObject config, String targetLanguage, byte[] pcm) {
        if (stopped) {
            return;
        }
        try {
            sample = pcm;
            session = new RealtimeSpeechSession(config.getString("region"), config.getString("workspaceId"),
                    config.getString("apiKey"), targetLanguage, true, new JSONObject(), new String[0][], new AudioStreamListener(this));
        } catch (Exception e) {
            reportError("无法试听，请检查千问连接和目标语言");
        }
    }

    /** The translation session is ready: the whole sample goes out, then the session finishes. */
    public final void handleOpen() {
        RealtimeSpeechSession session = this.session;
        byte[] sample = this.sample;
        if (stopped || session == null || sample == null) {
            return;
        }
        for (int offset = 0; offset < sample.length; offset += 6400) {
            byte[] chunk = Arrays.copyOfRange(sample, offset, Math.min(sample.length, offset + 6400));
            if (!session.sendAudio(chunk)) {
                fail("试听样本未能发送");
                return;
            }
        }
        finished = true;
        session.finish();
    }

    /** Plays the collected audio once; completion reports statusMessage. */
    public static void startPlayback(TrialEngine engine) {
        if (engine.stopped || engine.playbackLength == 0) {
            return;
        }
        try {
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(engine.playbackLength)
                    .build();
            engine.track = track;
            track.write(engine.playbackBuffer, 0, engine.playbackLength);
            track.setNotificationMarkerPosition(engine.playbackLength / 2);
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack audioTrack) {
                    engine.complete();
                }

                @Override
                public void onPeriodicNotification(AudioTrack audioTrack) {
                }
            }, engine.handler);
            track.play();
        } catch (RuntimeException e) {
            engine.fail("试听播放失败，请检查本机声音输出");
        }
    }

    public final void complete() {
        if (stopped || completed) {
            return;
        }
        completed = true;
        String message = statusMessage;
        release();
        done.accept(message);
    }

    public final void reportError(String message) {
        fail(message);
    }

    /** Ends the audition with message; ignored once stopped or completed. */
    public final void fail(String message) {
        if (stopped || completed) {
            return;
        }
        completed = true;
        release();
        done.accept(message);
    }

    /** Stops without reporting; the caller records its own state. */
    public final void stop() {
        stopped = true;
        release();
    }

    public final void release() {
        RealtimeSpeechSession session = this.session;
        this.session = null;
        if (session != null) {
            session.close();
        }
        BytedanceTtsSocket socket = this.ttsSocket;
        this.ttsSocket = null;
        if (socket != null) {
            socket.cancel();
        }
        AudioTrack track = this.track;
        this.track = null;
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
                // A track that never started has nothing to stop.
            }
            track.release();
        }
        audioBuffer.clear();
        Arrays.fill(playbackBuffer, (byte) 0);
        sample = null;
    }
}
