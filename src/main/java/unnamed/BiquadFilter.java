/*
 * Second-order IIR filter for 16-bit little-endian PCM. The static block computes one shared set
 * of coefficients, divided by the output term so that it equals 1. filterPcm16 runs each sample
 * through them in place, in transposed direct form II. z1 and z2 carry the filter memory from one
 * call to the next, so one instance should see one continuous stream.
 */
package unnamed;

public final class BiquadFilter {
    public static final double b0;
    public static final double b1;
    public static final double b2;
    public static final double a1;
    public static final double a2;
    public double z1;
    public double z2;

    static {
        double q = Math.sqrt(0.5D);
        double alpha = Math.sin(0.031_415_926_535_897_934D) / (2.0D * Math.pow(10.0D, q / 20.0D));
        double cosine = Math.cos(0.031_415_926_535_897_934D);
        double gain = (1.0D + cosine) / (2.0D * (1.0D + alpha));
        b0 = gain;
        b1 = (-2.0D * gain);
        b2 = gain;
        a1 = -2.0D * cosine / (1.0D + alpha);
        a2 = (1.0D - alpha) / (1.0D + alpha);
    }

    public final void filterPcm16(byte[] pcm16) {
        boolean even;
        if ((pcm16.length & 1) != 0) {
            even = false;
        } else {
            even = true;
        }

        if (even) {
            int i = 0;
            int length = pcm16.length;

            while(i < length) {
                // Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660, and bytes 0x00, 0x80 give
                // -32768 after the short cast.
                double x = (double)((short)(pcm16[i] & 255 | pcm16[i + 1] << 8));
                double y = b0 * x + this.z1;
                this.z1 = b1 * x - a1 * y + this.z2;
                this.z2 = b2 * x - a2 * y;
                // The rounded output is clamped to the 16-bit range, so 40000.4 becomes 32767.
                int sample = (int)Math.max(-32_768L, Math.min(32_767L, Math.round(y)));
                pcm16[i] = (byte)sample;
                pcm16[i + 1] = (byte)(sample >> 8);
                i += 2;
            }

        } else {
            RequestHandler2.failIllegalArgument("PCM16 \u6570\u636e\u4e0d\u5b8c\u6574");
        }
    }
}
