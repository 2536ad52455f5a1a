// Stand-in support for the speech stand-ins (Qwen realtime, Volc AST v2, Volc TTS): they cannot
// recognise, translate or speak, so this measures the PCM16 mono audio they receive (voice
// activity by an RMS threshold per 20 ms frame, split into utterances by a silence gap) and makes
// PCM16 whose length follows a text (one short tone per character).
package stubs;

import java.util.Locale;

public final class SpeechMeter {
    /** Frames whose RMS (of 32767) is at or above this count as voiced, unless -Dstubs.vadThreshold says otherwise. */
    public static final int DEFAULT_THRESHOLD = Integer.getInteger("stubs.vadThreshold", 500);

    /** One utterance: where it lies in the received stream, and how much of it was voiced. */
    public static final class Segment {
        public final int index;
        public final long startMs;
        public final long endMs;
        public final long voicedMs;
        /** Mean level of the voiced frames, dB of full scale. */
        public final double levelDb;
        /** Audio received up to the segment's end, all of it, voiced or not. */
        public final long receivedMs;

        Segment(int index, long startMs, long endMs, long voicedMs, double levelDb, long receivedMs) {
            this.index = index;
            this.startMs = startMs;
            this.endMs = endMs;
            this.voicedMs = voicedMs;
            this.levelDb = levelDb;
            this.receivedMs = receivedMs;
        }

        /** What was heard, e.g. "segment 2: 1.84 s of audio, 1.60 s voiced at -18.2 dBFS". */
        public String describe() {
            return String.format(Locale.ROOT, "segment %d: %.2f s of audio, %.2f s voiced at %.1f dBFS",
                    index, (endMs - startMs) / 1000.0, voicedMs / 1000.0, levelDb);
        }
    }

    /** Told when an utterance starts and when it ends. */
    public interface Listener {
        void started(int index, long startMs) throws Exception;

        void stopped(Segment segment) throws Exception;
    }

    public final int sampleRate;
    public final int silenceMs;
    public final int threshold;
    public final int maxSegmentMs;
    private final int frameBytes;
    private final byte[] carry;
    private int carried;
    private long frames;
    private long totalVoicedMs;
    private int segments;
    private boolean inSegment;
    private long segmentStart;
    private long lastVoicedEnd;
    private long segmentVoiced;
    private double segmentEnergy;

    public SpeechMeter(int sampleRate, int silenceMs, int threshold, int maxSegmentMs) {
        this.sampleRate = sampleRate;
        this.silenceMs = silenceMs;
        this.threshold = threshold;
        this.maxSegmentMs = maxSegmentMs;
        this.frameBytes = sampleRate / 50 * 2;
        this.carry = new byte[frameBytes];
    }

    /** Milliseconds of audio received so far (whole 20 ms frames). */
    public long receivedMs() {
        return frames * 20;
    }

    public long voicedMs() {
        return totalVoicedMs;
    }

    public boolean speaking() {
        return inSegment;
    }

    /** Takes little-endian PCM16 and reports utterance starts and ends to the listener. */
    public void feed(byte[] pcm, Listener listener) throws Exception {
        int off = 0;
        while (off < pcm.length) {
            int n = Math.min(frameBytes - carried, pcm.length - off);
            System.arraycopy(pcm, off, carry, carried, n);
            carried += n;
            off += n;
            if (carried == frameBytes) {
                carried = 0;
                frame(listener);
            }
        }
    }

    /** Ends an utterance still open (e.g. when the client finishes); no-op when none is. */
    public void flush(Listener listener) throws Exception {
        if (inSegment) {
            end(listener);
        }
    }

    private void frame(Listener listener) throws Exception {
        double sum = 0;
        for (int i = 0; i + 1 < frameBytes; i += 2) {
            int sample = (short) ((carry[i] & 0xff) | (carry[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / (frameBytes / 2));
        long start = frames * 20;
        frames++;
        long end = frames * 20;
        boolean voiced = rms >= threshold;
        if (voiced) {
            totalVoicedMs += 20;
            if (!inSegment) {
                inSegment = true;
                segments++;
                segmentStart = start;
                segmentVoiced = 0;
                segmentEnergy = 0;
                listener.started(segments, start);
            }
            segmentVoiced += 20;
            segmentEnergy += rms * rms;
            lastVoicedEnd = end;
            if (end - segmentStart >= maxSegmentMs) {
                end(listener);
            }
        } else if (inSegment && end - lastVoicedEnd >= silenceMs) {
            end(listener);
        }
    }

    private void end(Listener listener) throws Exception {
        inSegment = false;
        long voicedFrames = Math.max(1, segmentVoiced / 20);
        double level = 20 * Math.log10(Math.max(1e-9, Math.sqrt(segmentEnergy / voicedFrames) / 32767.0));
        listener.stopped(new Segment(segments, segmentStart, lastVoicedEnd, segmentVoiced, level, receivedMs()));
    }

    /**
     * PCM16 little-endian mono at sampleRate whose length follows the text: msPerChar for each
     * character, a tone whose pitch follows the character (silence for white space).
     */
    public static byte[] speak(String text, int sampleRate, int msPerChar) {
        int perChar = Math.max(1, sampleRate * msPerChar / 1000);
        int count = text.codePointCount(0, text.length());
        byte[] pcm = new byte[count * perChar * 2];
        int fade = Math.max(1, sampleRate / 200);
        double phase = 0;
        int pos = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            boolean quiet = Character.isWhitespace(cp);
            double freq = 180 + (cp % 24) * 20;
            for (int s = 0; s < perChar; s++) {
                double gain = Math.min(1.0, Math.min(s, perChar - 1 - s) / (double) fade);
                int value = quiet ? 0 : (int) Math.round(Math.sin(phase) * 9000 * gain);
                phase += 2 * Math.PI * freq / sampleRate;
                pcm[pos++] = (byte) value;
                pcm[pos++] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    /** Milliseconds per character for a speech rate of -50..100 (0 = normal, 100 = twice as fast). */
    public static int msPerChar(int speechRate) {
        int rate = Math.max(-50, Math.min(100, speechRate));
        return Math.round(60f * 100f / (100f + rate));
    }
}
