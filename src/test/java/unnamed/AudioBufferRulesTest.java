/*
 * Checks two audio buffer rules without Android: a PcmRingBuffer keeps byte order across its wrap
 * point, refuses partial writes and empties itself on overflow, and a WindowCounter rejects
 * updates whose acknowledged total would exceed what was sent. Per these tests, a buffer built
 * with 1 holds 288000 bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioBufferRulesTest {

    @Test
    public void ringBufferWrapsAroundItsEndAndKeepsOrder() {
        PcmRingBuffer ring = new PcmRingBuffer(1);
        byte[] fill = new byte[287000];
        assertTrue(ring.write(fill));
        // Reading everything back moves the read position to the same point as the write position,
        // 1000 bytes before the end.
        ring.read(new byte[287000]);
        // The next write starts 1000 bytes before the end and wraps to the start.
        byte[] samples = new byte[1500];
        // Values run from 1 to 251 and are never 0, so any zero in the output marks a byte the
        // buffer did not return.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i % 251 + 1);
        assertTrue(ring.write(samples));
        // The read asks for 100 bytes more than were written; those last 100 bytes stay zero, as
        // expected below.
        byte[] out = new byte[1600];
        ring.read(out);
        byte[] expected = new byte[1600];
        System.arraycopy(samples, 0, expected, 0, samples.length);
        assertArrayEquals(expected, out);
        assertEquals(0, ring.size());
    }

    @Test
    public void ringBufferRefusesSplitSamplesAndDropsAllOnOverflow() {
        PcmRingBuffer ring = new PcmRingBuffer(1);
        // A 3-byte write, which the test name calls a split sample, is refused.
        assertFalse(ring.write(new byte[3]));
        assertTrue(ring.write(new byte[288000 - 2]));
        // 288000 - 2 + 4 exceeds the capacity by 2, so the write fails and the whole content is
        // dropped, leaving size 0.
        assertFalse(ring.write(new byte[4]));
        assertEquals(0, ring.size());
    }

    @Test
    public void windowCounterNeverAcknowledgesMoreThanItSent() {
        WindowCounter counter = new WindowCounter(3);
        // 100 sent and 90 acknowledged leaves 100 - 90 = 10 unacknowledged.
        WindowCounter.update(counter, 100, 90, 0);
        assertEquals(10, counter.getUnacknowledged());
        // Mask bit 1 drops the added bytes, so 20 more acknowledged overruns the total.
        assertThrows(IllegalStateException.class, () -> WindowCounter.update(counter, 50, 20, 1));
        // A negative byte count is refused too.
        assertThrows(IllegalStateException.class, () -> WindowCounter.update(counter, -1, 0, 0));
    }
}
