/*
 * Turns a window of recognition results into a quality level from 1 to 3, a signal-fault flag, an
 * enough-data flag and a user message. The constructor walks the results once, counting no-speech,
 * rejected, faulty, clipped and ambient items and tracking no-speech runs. It then adds reason
 * tags by threshold, sets the level from those counts and tags, and picks one message by a fixed
 * priority.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public final class AudioQualityReport {
    public final int level;
    public final boolean hasSignalFault, hasEnoughData;
    public final String message;

    public AudioQualityReport(ArrayDeque<RecognitionResult> results) {
        ArrayList<Double> signal = new ArrayList<>(), noise = new ArrayList<>();
        int emptyCount = 0, currentEmpty = 0, longestEmpty = 0, rejected = 0, faults = 0, clipping = 0, ambientCount = 0;
        for (RecognitionResult item : results) {
            if (item.signalLevel != null) signal.add(item.signalLevel);
            if (item.noiseLevel != null) noise.add(item.noiseLevel);
            // currentEmpty ends the loop as the length of the no-speech run at the tail; for Y Y N
            // Y, longestEmpty is 2 and currentEmpty is 1.
            if (item.noSpeech) { emptyCount++; currentEmpty++; longestEmpty = Math.max(longestEmpty, currentEmpty); }
            else currentEmpty = 0;
            if (item.rejected) rejected++; if (item.signalFault) faults++;
            if (item.clipping) clipping++; if (item.ambient) ambientCount++;
        }
        int total = results.size();
        // An empty deque gives an ambient share of 0 instead of dividing by zero.
        double ambient = total == 0 ? 0 : (double) ambientCount / total;
        double noiseFloor = VoiceFrameDetector.percentile(noise, 0.50);
        VoiceFrameDetector.percentile(noise, 0.95);
        double signalDeviation = VoiceFrameDetector.range(signal);
        if (!signal.isEmpty()) signal.get(signal.size() - 1);
        // This needs at least 20 results and at least 10 of them carrying a signal level.
        hasEnoughData = total >= 20 && signal.size() >= 10;
        // Only a trailing run counts as a fault, so silence that has already ended is reported at
        // most as intermittent on the next lines.
        boolean fault = currentEmpty >= 30;
        // For example, 20 no-speech items among 25 results give 0.80 and qualify.
        boolean intermittent = total >= 20 && (double) emptyCount / total >= 0.80;
        ArrayList<String> reasons = new ArrayList<>();
        if (faults >= 2 || fault) reasons.add("signal-fault");
        if (!fault && (longestEmpty >= 20 || intermittent)) reasons.add("intermittent-digital-silence");
        if (clipping >= 5) reasons.add("sustained-clipping");
        if (hasEnoughData && signalDeviation >= 10) reasons.add("unstable-noise-floor");
        if (hasEnoughData && rejected >= 3) reasons.add("repeated-speech-rejection");
        // For example, 27 ambient items in 40 results give 0.675; the median noise must also be
        // above -36.
        if (total >= 30 && ambient >= 0.65 && noiseFloor > -36) reasons.add("dominant-background-noise");
        int levelValue;
        // Faults or clipping give level 3 even without enough data; otherwise any reason gives 2
        // and none gives 1.
        if (faults >= 2 || fault || clipping >= 5) levelValue = 3;
        else if (hasEnoughData && signalDeviation >= 15 && rejected >= 3) levelValue = 3;
        else if (hasEnoughData && rejected >= 8) levelValue = 3;
        else levelValue = reasons.isEmpty() ? 1 : 2;
        level = levelValue;
        Collections.unmodifiableList(reasons);
        hasSignalFault = faults >= 2 || fault; String value;
        // The first matching case wins, so a reason message beats the still-observing message even
        // when data is short.
        if (hasSignalFault) value = "收音信号异常，请检查麦克风。";
        else if (reasons.contains("sustained-clipping")) value = "麦克风持续爆音，请降低输入音量。";
        else if (reasons.contains("intermittent-digital-silence")) value = "收音出现数字静音，请检查麦克风。";
        else if (reasons.contains("repeated-speech-rejection")) value = "连续讲话较难辨认，请靠近麦克风并减少背景声。";
        else if (reasons.contains("dominant-background-noise")) value = "背景声音偏大，请调整收音环境。";
        else if (reasons.contains("unstable-noise-floor")) value = "收音环境不稳定，请检查麦克风和背景声。";
        else if (!hasEnoughData) value = "正在观察收音质量。";
        else value = "收音正常。";
        message = value;
    }
}
