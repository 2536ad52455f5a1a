/*
 * Classifies 16-bit PCM frames as speech or not. processPcm16 decodes the bytes into samples,
 * measures the level with AudioLevelAnalyzer, extracts spectral and pitch features with
 * computeFeatures, and passes both with a running timestamp to VoiceActivityDetector. Each
 * decision is kept with its analyzer in a deque capped at 100 entries, from which an
 * AudioQualityReport is built. processPcm16 is synchronized because it mutates the detector,
 * deque, timestamp and lastAccepted, while the static helpers hold no state.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * 基于 1024 点 FFT 频谱特征与归一化自相关的语音帧检测器。<br/>
 * 保留最近 100 帧的判定结果。
 */
public final class VoiceFrameDetector {

    public final VoiceActivityDetector detector = new VoiceActivityDetector();
    public final ArrayDeque<RecognitionResult> recentFrames = new ArrayDeque<>();
    /** 每处理一帧增加 100 ms。 */
    public long elapsedMs;
    public boolean lastAccepted;

    /**
     * @param pcm 输入是原始 little-endian 16 kHz mono PCM16: 1..3200 bytes, even count.
     * @return 最近最多 100 帧的记录。 添加第 101 帧后，最早的一帧将被丢弃。
     * @throws IllegalArgumentException 原始字节为空、长度为奇数或超过 3200 字节时抛出
     */
    public synchronized AudioQualityReport processPcm16(byte[] pcm) {
        // For example, 3200 bytes give 1600 samples, 100 ms at 16 kHz; 0 or 3201 bytes are
        // rejected before any state changes.
        if (pcm.length == 0 || pcm.length > 3200 || (pcm.length & 1) != 0) {
            throw new IllegalArgumentException("Expected one nonempty PCM16 frame of at most 3200 bytes");
        }
        short[] samples = new short[pcm.length / 2];
        for (int index = 0; index < samples.length; index++) {
            // The low byte is masked to 0..255 and the high byte keeps its sign through the shift:
            // bytes FF 7F give 32767, and 00 80 give -32768.
            samples[index] = (short) ((pcm[index * 2] & 0xff) | (pcm[index * 2 + 1] << 8));
        }
        AudioLevelAnalyzer analyzer = new AudioLevelAnalyzer(samples);
        // elapsedMs is read before it is advanced, so the first frame is stamped 0 ms.
        DetectionResult decision = detector.process(
                analyzer,
                computeFeatures(samples, analyzer.rmsDb),
                elapsedMs
        );
        lastAccepted = decision.accepted
                || decision.state.equals("candidate")
                || decision.state.equals("transient_rejected");
        // Advances by 100 ms whatever the frame length, so shorter frames still count as 100 ms.
        elapsedMs += 100;
        recentFrames.addLast(new RecognitionResult(decision, analyzer));
        if (recentFrames.size() > 100) {
            recentFrames.removeFirst();
        }
        synchronized (this) {
            return new AudioQualityReport(recentFrames);
        }
    }

    public static double percentile(ArrayList<Double> levels, double percentile) {
        if (levels.isEmpty()) {
            return -120.0;
        }
        double[] values = new double[levels.size()];
        for (int index = 0; index < values.length; index++) {
            values[index] = levels.get(index);
        }
        Arrays.sort(values);
        // Nearest rank on the sorted copy: index round((n-1)*p) clamped to 0..n-1. For n=5, p=0.5
        // gives index 2, and p=0.9 gives round(3.6)=4, the maximum.
        return values[Math.max(
                0,
                Math.min(values.length - 1, (int) Math.round((values.length - 1) * percentile))
        )];
    }

    public static double range(ArrayList<Double> levels) {
        if (levels.isEmpty()) {
            return 0.0;
        }
        return Collections.max(levels) - Collections.min(levels);
    }

    /**
     * @param samples PCM16 样本；长度超过 1024 时取居中的 1024 个样本并加 Hann 窗。
     * @param frameLevelDb 当前帧电平（dB），用于估算去除峰值后的电平。
     * @return 频谱与基音特征；无能量时只将电平设为 -120 dB。
     */
    public static FrameFeatures computeFeatures(short[] samples, double frameLevelDb) {
        FrameFeatures features = new FrameFeatures();
        features.levelDb = -120.0;
        // Takes at most 1024 samples from the middle: 1600 samples give start 288 and use
        // 288..1311, while fewer than 1024 leave the rest of the buffers zero-padded.
        int frames = Math.min(1024, samples.length);
        int start = Math.max(0, (samples.length - frames) / 2);
        double[] real = new double[1024];
        double[] imag = new double[1024];
        double mean = 0.0;
        for (int index = 0; index < frames; index++) {
            mean += samples[start + index] / 32768.0;
        }
        // Subtracting the mean removes DC offset so it does not land in the low bins; max(1,
        // frames) avoids dividing by zero on an empty array.
        mean /= Math.max(1, frames);
        for (int index = 0; index < frames; index++) {
            double hann = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * index / Math.max(1, frames - 1));
            real[index] = (samples[start + index] / 32768.0 - mean) * hann;
        }
        // 位反转重排
        int reversed = 0;
        // reversed counts upward with its bits mirrored, starting from the top bit, and the index
        // < reversed test swaps each pair once.
        for (int index = 1; index < 1024; index++) {
            int bit = 1024 >> 1;
            while ((reversed & bit) != 0) {
                reversed ^= bit;
                bit >>= 1;
            }
            reversed ^= bit;
            if (index < reversed) {
                double swap = real[index];
                real[index] = real[reversed];
                real[reversed] = swap;
                swap = imag[index];
                imag[index] = imag[reversed];
                imag[reversed] = swap;
            }
        }
        // 基 2 蝶形运算
        for (int length = 2; length <= 1024; length <<= 1) {
            double angle = -2.0 * Math.PI / length;
            double stepReal = Math.cos(angle);
            double stepImag = Math.sin(angle);
            for (int offset = 0; offset < 1024; offset += length) {
                double twiddleReal = 1.0;
                double twiddleImag = 0.0;
                for (int index = 0; index < length / 2; index++) {
                    int lower = offset + index;
                    int upper = lower + length / 2;
                    double valueReal = real[upper] * twiddleReal - imag[upper] * twiddleImag;
                    double valueImag = real[upper] * twiddleImag + imag[upper] * twiddleReal;
                    real[upper] = real[lower] - valueReal;
                    imag[upper] = imag[lower] - valueImag;
                    real[lower] += valueReal;
                    imag[lower] += valueImag;
                    double nextReal = twiddleReal * stepReal - twiddleImag * stepImag;
                    twiddleImag = twiddleReal * stepImag + twiddleImag * stepReal;
                    twiddleReal = nextReal;
                }
            }
        }
        // Bins are 16000/1024 = 15.625 Hz wide, so bins 6..256 (251 values) cover 93.75 to 4000
        // Hz; bins 6..16 form the low band up to 250 Hz, and 20..217 span 312.5 to about 3391 Hz.
        double[] power = new double[251];
        double total = 0.0;
        double logPower = 0.0;
        double lowLogPower = 0.0;
        double lowPower = 0.0;
        double lowBinPower = 0.0;
        double voiceBandPower = 0.0;
        double peakPower = 0.0;
        double peakFreq = 0.0;
        for (int index = 6; index <= 256; index++) {
            double value = real[index] * real[index] + imag[index] * imag[index];
            power[index - 6] = value;
            total += value;
            if (index <= 16) {
                lowPower += value;
            }
            if (index >= 20 && index <= 217) {
                voiceBandPower += value;
            }
            if (value > peakPower) {
                peakPower = value;
                // centroid later receives this frequency of the strongest bin; for example, bin 64
                // gives 1000 Hz.
                peakFreq = index * 16000.0 / 1024.0;
            }
        }
        // With no energy in the band, only levelDb is assigned, at -120, and the other features
        // are not set.
        if (total <= Math.ulp(1.0)) {
            return features;
        }
        double epsilon = total * 1e-12;
        double previous = 0.0;
        double peakRatio = 0.0;
        for (int index = 0; index < power.length; index++) {
            logPower += Math.log(power[index] + epsilon);
            if (index < 14) {
                lowLogPower += Math.log(power[index] + epsilon);
                lowBinPower += power[index];
            }
            double next = index + 1 < power.length ? power[index + 1] : 0.0;
            // Tracks the largest sum of three neighbouring bins, used as the peak share for
            // concentration.
            peakRatio = Math.max(peakRatio, previous + power[index] + next);
            previous = power[index];
        }
        // Geometric mean over arithmetic mean of the bin powers, near 1 for flat noise and near 0
        // for a few dominant peaks; roughness does the same over the first 14 bins (6..19).
        features.noiseRatio = clamp01(Math.exp(logPower / power.length) / Math.max(epsilon, total / power.length));
        features.roughness = clamp01(Math.exp(lowLogPower / 14.0) / Math.max(epsilon, lowBinPower / 14.0));
        features.fluctuation = clamp01(lowPower / total);
        features.tonality = clamp01(voiceBandPower / total);
        features.concentration = clamp01(peakRatio / total);
        features.centroid = peakFreq;
        // Removes the peak's share from the frame level: concentration 0.9 gives 10*log10(0.1) =
        // -10 dB, so -20 dB becomes -30 dB; the 1e-6 floor limits the cut to 60 dB.
        features.levelDb = Math.max(
                -120.0,
                frameLevelDb + 10.0 * Math.log10(Math.max(1e-6, 1.0 - features.concentration))
        );
        // Pitch needs at least 320 samples (20 ms at 16 kHz); shorter frames leave periodicity,
        // peakiness and pitch unassigned.
        if (samples.length < 320) {
            return features;
        }
        // Lags 54..266 correspond to about 296 Hz down to about 60 Hz at 16 kHz.
        int minLag = 54;
        int maxLag = Math.min(samples.length - 2, 266);
        double sampleMean = 0.0;
        for (short sample : samples) {
            sampleMean += sample;
        }
        sampleMean /= samples.length;
        double[] correlations = new double[maxLag - minLag + 1];
        double bestCorrelation = -1.0;
        int bestLag = minLag;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double numerator = 0.0;
            double energy = 0.0;
            double shiftedEnergy = 0.0;
            for (int index = 0; index < samples.length - lag; index++) {
                double left = samples[index] - sampleMean;
                double right = samples[index + lag] - sampleMean;
                numerator += left * right;
                energy += left * left;
                shiftedEnergy += right * right;
            }
            double correlation = energy <= 0.0 || shiftedEnergy <= 0.0
                    ? 0.0
                    : numerator / Math.sqrt(energy * shiftedEnergy);
            correlations[lag - minLag] = correlation;
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation;
                bestLag = lag;
            }
        }
        int neighborhood = 12;
        int neighborhoodCenter = bestLag - minLag;
        double background = 0.0;
        int backgroundCount = 0;
        // Background is the mean correlation within 12 lags of the best, skipping 3 lags on each
        // side; bestLag 100 gives indices 34..58 minus 43..49, which is 18 values.
        for (int index = Math.max(0, neighborhoodCenter - neighborhood);
                index <= Math.min(maxLag - minLag, neighborhoodCenter + neighborhood); index++) {
            if (Math.abs(index - neighborhoodCenter) > 3) {
                background += correlations[index];
                backgroundCount++;
            }
        }
        if (backgroundCount > 0) {
            background /= backgroundCount;
        }
        features.periodicity = clamp01(bestCorrelation);
        features.peakiness = clamp01(bestCorrelation - background);
        // For example, bestLag 100 gives a pitch of 160 Hz.
        features.pitch = 16000.0 / bestLag;
        return features;
    }

    public static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Either of two rules passes. Broadband speech needs a fairly non-flat, concentrated spectrum
     * with some zero crossings. Tonal speech needs a strong autocorrelation peak and a pitch from
     * 60 to 270 Hz.
     */
    public static boolean isSpeechLike(AudioLevelAnalyzer analyzer, FrameFeatures features) {
        boolean broadbandSpeech = features.noiseRatio <= 0.10
                && features.concentration >= 0.25
                && features.tonality >= 0.30
                && analyzer.zeroCrossRate >= 0.05;
        boolean tonalSpeech = features.noiseRatio <= 0.04
                && features.concentration >= 0.20
                && features.periodicity >= 0.65
                && features.peakiness >= 0.05
                && features.pitch >= 60.0
                && features.pitch <= 270.0;
        return broadbandSpeech || tonalSpeech;
    }
}
