package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.Test;

public class MediaRulesTest {

    @Test
    public void commandLongerThanTheChunkSizeIsSplitAndRejoined() throws Exception {
        // Built as the RTMP client builds its connect command, with a tcUrl long enough to need
        // three 128-byte chunks, on chunk stream 3 with a timestamp past the 24-bit field.
        AmfCommandMessage sent = new AmfCommandMessage("connect", 1, 0, 0, new ChunkHeader(FrameType.TYPE_0, 3));
        sent.header().timestamp = 0x1234567;
        AmfObject info = new AmfObject();
        info.putString("app", "live");
        info.putString("tcUrl", "rtmp://127.0.0.1/live/" + "k".repeat(200));
        info.putProperty("fpad", new AmfBoolean(false));
        info.putProperty("capabilities", new AmfNumber(239));
        sent.addArgument(info);
        sent.addArgument(new AmfTyped(0));
        ArrayList<MessageCodec> list = new ArrayList<>(Arrays.asList(new AmfString("a"), new AmfNumber(2.5)));
        sent.addArgument(new AmfValue(list));
        AmfUndefined ecma = new AmfUndefined();
        ecma.putProperty("stereo", new AmfBoolean(true));
        sent.addArgument(ecma);
        sent.addArgument(new AmfValue("long ü"));
        byte[] body = sent.toBytes();
        assertEquals(body.length, sent.getSize());

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        sent.writeChunks(wire, 128);
        // One format-0 header (1 + 11 + 4 extended), then a 1 + 4 byte format-3 header per further chunk.
        int chunks = (body.length + 127) / 128;
        assertEquals(body.length + 16 + (chunks - 1) * 5, wire.size());

        // A second message on the same chunk stream with a format-1 header: its timestamp is a
        // small delta, so its format-3 chunks carry no extended field.
        AmfCommandMessage status = new AmfCommandMessage("onStatus", 0, 0, 0, new ChunkHeader(FrameType.TYPE_1, 3));
        status.header().timestamp = 10;
        status.addArgument(new AmfString("d".repeat(300)));
        status.writeChunks(wire, 128);

        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
        HashMap<Integer, ChunkHeader> previous = new HashMap<>();
        AmfCommandMessage read = (AmfCommandMessage) Packet.readChunks(in, 128, previous);
        assertEquals("connect", read.name);
        assertEquals(1, read.transactionId);
        assertEquals(0x1234567, read.header().timestamp);
        assertEquals(3, read.header().channel);
        assertEquals("rtmp://127.0.0.1/live/" + "k".repeat(200), read.findStringProperty("tcUrl"));
        assertEquals(5, read.arguments.size());
        assertEquals(239.0, ((AmfNumber) ((AmfObject) read.arguments.get(0)).properties.get(new AmfString("capabilities"))).value, 0);
        assertEquals(AmfType.NULL, ((MessageCodec) read.arguments.get(1)).getHeader());
        assertEquals(list.toString(), ((AmfValue) read.arguments.get(2)).value.toString());
        assertTrue(((AmfBoolean) ((AmfObject) read.arguments.get(3)).properties.get(new AmfString("stereo"))).value);
        assertEquals("long ü", ((AmfValue) read.arguments.get(4)).value);
        assertTrue(Arrays.equals(body, read.toBytes()));
        AmfCommandMessage next = (AmfCommandMessage) Packet.readChunks(in, 128, previous);
        assertEquals("onStatus", next.name);
        assertEquals(0x1234567 + 10, next.header().timestamp);
        assertEquals("d".repeat(300), ((AmfString) next.arguments.get(0)).value);
        assertEquals(0, in.available());
    }

    /** 100 ms of 16 kHz PCM16: a voice of 12 equal harmonics whose pitch moves around 150 Hz, over faint noise. */
    private static byte[] frame(Random random, double amplitude, int n, double[] phase) {
        byte[] pcm = new byte[3200];
        for (int i = 0; i < 1600; i++) {
            double pitch = 150 + 30 * Math.sin(2 * Math.PI * 1.5 * (n * 1600 + i) / 16000.0);
            phase[0] += 2 * Math.PI * pitch / 16000.0;
            double voice = 0;
            for (int h = 1; h <= 12; h++) {
                voice += Math.sin(h * phase[0]) / 3;
            }
            int sample = (int) (amplitude * voice + random.nextGaussian() * 20);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    @Test
    public void voiceIsFoundInAToneAndNotInSilence() {
        Random random = new Random(7);
        double[] phase = new double[1];
        VoiceFrameDetector quiet = new VoiceFrameDetector();
        VoiceFrameDetector speaking = new VoiceFrameDetector();
        // 2.5 s of background first: the detector calibrates its noise floor on it.
        for (int n = 0; n < 25; n++) {
            quiet.processPcm16(frame(random, 0, n, new double[1]));
            assertFalse(speaking.detector.inSpeech);
            speaking.processPcm16(frame(random, 0, n, phase));
        }
        assertTrue(speaking.detector.calibrated);
        boolean quietVoice = false;
        int voiced = 0;
        for (int n = 25; n < 40; n++) {
            quiet.processPcm16(frame(random, 0, n, new double[1]));
            quietVoice |= quiet.detector.inSpeech;
            speaking.processPcm16(frame(random, 4000, n, phase));
            voiced += speaking.detector.inSpeech ? 1 : 0;
        }
        assertFalse(quietVoice);
        // A few frames confirm the voice, which then holds.
        assertTrue(String.valueOf(voiced), voiced >= 10);
    }

    /** A second region is cut from the same encoder output buffer after a first, smaller one. */
    @Test
    public void aLaterRegionIsSlicedAfterAnEarlierOne() {
        ByteBuffer out = ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        ContinuationHelpers.sliceRegion(out, new FrameInfo(0, 4, 0, false, 0));
        ByteBuffer second = ContinuationHelpers.sliceRegion(out, new FrameInfo(6, 3, 0, false, 0));
        assertEquals(3, second.remaining());
        assertEquals(6, second.get(0));
    }
}
