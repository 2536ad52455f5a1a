/*
 * Labels each audio frame by class and decides whether it is calibration, a speech candidate,
 * confirmed speech, hangover, silence, ambient noise or a rejected transient. It returns a
 * DetectionResult with a reason string and a frame count. process first computes a class label
 * from level and spectral features and calibrates a noise floor. It then routes the frame through
 * in-speech, ambient-match, pending-match, noise-like and non-noise branches. isSameClass and
 * updateRun count runs of matching frames, and those runs promote a pending reference to the
 * ambient reference. updateNoiseFloor slowly moves the floor, which sets the onset thresholds.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Stateful per-frame voice-activity detector. Frames must be fed in time order: it carries
 * the noise floor, ambient and pending noise references, the same-class run and the speech
 * hangover from one frame to the next.
 */
public final class VoiceActivityDetector {
    private static final String REASON_CALIBRATING = "calibrating";
    private static final String REASON_CALIBRATED = "calibrated";
    private static final String REASON_CANDIDATE = "candidate";
    private static final String REASON_SPEECH = "speech";
    private static final String REASON_SPEECH_CONFIRMED = "speech_confirmed";
    private static final String REASON_HANGOVER = "hangover";
    private static final String REASON_SILENCE_EVENT = "silence";
    private static final String REASON_AMBIENT = "ambient_noise";
    private static final String REASON_TRANSIENT = "transient_rejected";

    /**
     * The frame count needed both to confirm speech and to accept a same-class run as ambient;
     * clipped frames (class 5) need only 2.
     */
    private static final int REQUIRED_RUN = 3;
    /**
     * Frames skipped outright before any level enters the calibration history.
     */
    private static final int CALIBRATION_FRAMES = 5;
    /**
     * Calibration keeps the newest 12 levels and finishes only once it holds 12 whose range is
     * under 10 dB.
     */
    private static final int NOISE_HISTORY = 12;
    private static final double NOISE_STABLE_RANGE = 10.0;
    /**
     * Frames of speech status granted after the last frame that met the keep level.
     */
    private static final int HANGOVER_FRAMES = 8;
    private static final int FEATURE_LOOKBACK_MS = 800;

    /**
     * Consecutive onset candidates not yet confirmed or rejected.
     */
    public int speechFrames;
    /**
     * Noise frames seen while a candidate is open; together with speechFrames they decide when the
     * candidate is abandoned.
     */
    public int gapFrames;
    public int hangoverFrames;
    public int runLength;
    public boolean calibrated;
    public boolean inSpeech;
    public boolean wasLoud;
    /**
     * lastFrame is the tail of the current same-class run, ambientFrame the accepted noise
     * reference, and pendingFrame a candidate reference that still needs confirming.
     */
    public StatusRecord lastFrame;
    public StatusRecord ambientFrame;
    public StatusRecord pendingFrame;
    public final ArrayList<Double> noiseHistory = new ArrayList<>();
    public final ArrayDeque<TimedFrameFeatures> recentFrames = new ArrayDeque<>();
    public int calibrationCountdown = CALIBRATION_FRAMES;
    /**
     * Placeholder until calibration replaces it with a percentile of the history.
     */
    public double noiseFloor = -120.0;

    /**
     * Class 2 frames use the feature level; every other class uses the analyzer's RMS level.
     */
    public static double levelOf(StatusRecord status) {
        if (status.code == 2) {
            return ((FrameFeatures) status.secondary).levelDb;
        }
        return ((AudioLevelAnalyzer) status.primary).rmsDb;
    }

    /** Same-class test feeding the run/ambient/pending logic. */
    public static boolean isSameClass(StatusRecord previous, StatusRecord current, boolean monitorOnly) {
        FrameFeatures previousFeatures = (FrameFeatures) previous.secondary;
        AudioLevelAnalyzer previousAudio = (AudioLevelAnalyzer) previous.primary;
        AudioLevelAnalyzer currentAudio = (AudioLevelAnalyzer) current.primary;
        FrameFeatures currentFeatures = (FrameFeatures) current.secondary;
        // Different classes never match, and unclassified frames (class 1) never match, not even
        // each other.
        if (previous.code != current.code || current.code == 1) {
            return false;
        }

        // Level tolerance is 5 dB in monitor mode, otherwise 3 dB for class 2 and 4 dB for the
        // rest; e.g. -40 vs -44.5 dB passes only in monitor mode.
        double levelTolerance = monitorOnly ? 5.0 : current.code == 2 ? 3.0 : 4.0;
        if (Math.abs(previousAudio.rmsDb - currentAudio.rmsDb) > levelTolerance) {
            return false;
        }

        // Tonal frames also need close centroids, strong periodicity and a low noise ratio, with
        // looser limits in monitor mode.
        if (current.code == 2) {
            return Math.abs(previousFeatures.centroid - currentFeatures.centroid)
                    <= (monitorOnly ? 40 : 25)
                    && currentFeatures.periodicity >= (monitorOnly ? 0.55 : 0.78)
                    && currentFeatures.noiseRatio <= (monitorOnly ? 0.12 : 0.06);
        }
        // Classes 4 and 5, and class 3 in monitor mode, match on level alone; strict class 3 also
        // compares noise ratio and zero-crossing rate.
        if (current.code != 3 || monitorOnly) {
            return true;
        }
        return Math.abs(previousFeatures.noiseRatio - currentFeatures.noiseRatio) <= 0.18
                && Math.abs(previousAudio.zeroCrossRate - currentAudio.zeroCrossRate) <= 0.15;
    }

    /**
     * Clears candidate state and the feature history, but leaves the run and the references
     * untouched.
     */
    public final void resetSpeech() {
        speechFrames = 0;
        gapFrames = 0;
        wasLoud = false;
        recentFrames.clear();
    }

    public final void resetRun() {
        runLength = 0;
        lastFrame = null;
    }

    /** Feed one frame in time order; returns the decision for it. */
    public final DetectionResult process(AudioLevelAnalyzer audio, FrameFeatures frameFeatures, long now) {
        double zeroCrossRate = audio.zeroCrossRate;
        // Clipping needs a high clip ratio plus an extreme zero-crossing rate, either very high or
        // near zero.
        boolean clipped = audio.clipRatio >= 0.6 && (zeroCrossRate >= 0.75 || zeroCrossRate <= 0.002);
        double noiseRatio = frameFeatures.noiseRatio;
        double centroid = frameFeatures.centroid;
        // A frame that passes voicedTone or steadyNoise is labeled 2 unless it is clipped;
        // structured noise is tested before broadband noise.
        boolean voicedTone = noiseRatio <= 0.06
                && frameFeatures.periodicity >= 0.78
                && centroid >= 90.0
                && centroid <= 3500.0;
        boolean steadyNoise = noiseRatio <= 0.06
                && frameFeatures.concentration >= 0.9
                && frameFeatures.roughness <= 0.08
                && frameFeatures.fluctuation <= 0.05
                && zeroCrossRate <= 0.08;
        boolean broadbandNoise = noiseRatio >= 0.42 && zeroCrossRate >= 0.26
                || noiseRatio >= 0.09 && zeroCrossRate >= 0.1 && frameFeatures.concentration <= 0.78;
        boolean structuredNoise = !VoiceFrameDetector.isSpeechLike(audio, frameFeatures)
                && frameFeatures.concentration >= 0.45
                && frameFeatures.roughness <= 0.38
                && zeroCrossRate <= 0.08
                && frameFeatures.fluctuation >= 0.18;

        // Frame classes: 1 = unclassified, 2 = steady tonal, 3 = broadband noise,
        // 4 = structured noise, 5 = clipped.
        int label;
        if (clipped) {
            label = 5;
        } else if (!voicedTone && !steadyNoise) {
            if (structuredNoise) {
                label = 4;
            } else if (broadbandNoise) {
                label = 3;
            } else {
                label = 1;
            }
        } else {
            label = 2;
        }

        // The analyzer's clipping flag turns any label other than 5 into unclassified.
        if (audio.clipping && label != 5) {
            label = 1;
        }

        StatusRecord current = new StatusRecord(label, audio, frameFeatures);
        // Kept because current may be relabeled further down.
        int initialLabel = current.code;
        double rms = audio.rmsDb;
        double meanTonality = 0.0;

        // The first five frames are ignored and zero-peak frames add nothing; each later frame
        // pushes its level into the history and recomputes the floor as the 35th percentile.
        if (!calibrated) {
            if (calibrationCountdown > 0) {
                calibrationCountdown--;
                return result(current, REASON_CALIBRATING);
            }

            if (audio.peak == 0.0) {
                return result(current, REASON_CALIBRATING);
            }

            Double calibrationLevel = levelOf(current);
            noiseHistory.add(calibrationLevel);
            if (noiseHistory.size() > NOISE_HISTORY) {
                noiseHistory.remove(0);
            }

            noiseFloor = VoiceFrameDetector.percentile(noiseHistory, 0.35);
            // Calibration ends only with 12 entries whose range is under 10 dB; otherwise it
            // continues, and the oldest entry is dropped once 12 are held.
            calibrated = noiseHistory.size() >= NOISE_HISTORY
                    && VoiceFrameDetector.range(noiseHistory) < NOISE_STABLE_RANGE;
            return result(current, calibrated ? REASON_CALIBRATED : REASON_CALIBRATING);
        }

        // Drop history entries that have aged out of the lookback window.
        while (!recentFrames.isEmpty() && now - recentFrames.peekFirst().timeMillis > FEATURE_LOOKBACK_MS) {
            recentFrames.removeFirst();
        }

        // Quiet, tonal frames with a pitch between 60 and 270 feed the sustained-speech history.
        boolean speechLikeFrame = initialLabel != 5
                && initialLabel != 3
                && frameFeatures.noiseRatio <= 0.06
                && frameFeatures.periodicity >= 0.25
                && frameFeatures.tonality >= 0.25
                && frameFeatures.peakiness >= 0.05
                && frameFeatures.pitch >= 60.0
                && frameFeatures.pitch <= 270.0
                && rms >= Math.max(-60.0, noiseFloor + 8.0);

        boolean sustainedSpeechCandidate = false;
        // Any non-speech-like frame clears the history, so the sustained test needs unbroken
        // speech-like frames within 800 ms.
        if (speechLikeFrame) {
            recentFrames.addLast(new TimedFrameFeatures(now, frameFeatures));
            // The history holds at most six entries, and only the newest three are scored.
            if (recentFrames.size() > 6) {
                recentFrames.removeFirst();
            }

            // Needs movement in pitch, centroid or roughness across the last three frames, plus
            // mean tonality of at least 0.3 and mean peakiness of at least 0.055; e.g. tonality
            // 0.3, 0.28 and 0.35 average 0.31 and pass.
            if (recentFrames.size() >= 3) {
                ArrayList<Double> pitches = new ArrayList<>();
                ArrayList<Double> centroids = new ArrayList<>();
                ArrayList<Double> roughness = new ArrayList<>();
                int first = recentFrames.size() - 3;
                int index = 0;
                double meanPeakiness = 0.0;
                for (TimedFrameFeatures candidate : recentFrames) {
                    boolean inLastThree = index++ >= first;
                    if (!inLastThree) {
                        continue;
                    }
                    FrameFeatures featuresSample = candidate.payload;
                    pitches.add(featuresSample.pitch);
                    centroids.add(featuresSample.centroid);
                    roughness.add(featuresSample.roughness);
                    meanTonality += featuresSample.tonality;
                    meanPeakiness += featuresSample.peakiness;
                }

                boolean pitchMoving = VoiceFrameDetector.range(pitches) >= 4.0
                        || VoiceFrameDetector.range(centroids) >= 20.0
                        || VoiceFrameDetector.range(roughness) >= 0.04;
                sustainedSpeechCandidate = pitchMoving
                        && meanTonality / 3.0 >= 0.3
                        && meanPeakiness / 3.0 >= 0.055;
            } else {
                sustainedSpeechCandidate = false;
            }
        } else {
            recentFrames.clear();
        }

        // Needs two earlier candidate frames; qualifying frames labeled 2 or 4 are relabeled
        // unclassified so they are not treated as noise.
        boolean sustainedSpeech = speechFrames >= 2 && sustainedSpeechCandidate;
        if (sustainedSpeech && (initialLabel == 4 || initialLabel == 2)) {
            current = new StatusRecord(1, audio, frameFeatures);
        }

        int currentLabel = current.code;
        // startOffset is the floor plus 9 dB clamped to [-50, -3]; keepOffset is the floor plus 5
        // dB, floored at -54 and capped 1 dB below start. e.g. floor -60 gives start -50 and keep
        // -54.
        double startOffset = Math.min(-3.0, Math.max(-50.0, noiseFloor + 9.0));
        double keepOffset = Math.min(startOffset - 1.0, Math.max(-54.0, noiseFloor + 5.0));
        // True when the frame loosely matches the accepted ambient reference.
        boolean monitorOnly = ambientFrame != null && currentLabel != 1 && isSameClass(ambientFrame, current, true);

        // A speech-like frame at least 6 dB above the floor that departs from the ambient
        // reference in a way specific to its class; it counts as an onset even though its label
        // looks like noise.
        boolean recentLoudOnset = false;
        if (ambientFrame != null) {
            int ambientLabel = ambientFrame.code;
            FrameFeatures ambientFeatures = (FrameFeatures) ambientFrame.secondary;
            FrameFeatures currentFeatures = (FrameFeatures) current.secondary;
            if (currentLabel != 5
                    && (ambientLabel != 2 || currentLabel != 2 || !isSameClass(ambientFrame, current, true))) {
                AudioLevelAnalyzer currentAudio = (AudioLevelAnalyzer) current.primary;
                recentLoudOnset = !(currentAudio.rmsDb < noiseFloor + 6.0)
                        && VoiceFrameDetector.isSpeechLike(currentAudio, currentFeatures)
                        && (ambientLabel == 2
                                ? currentFeatures.levelDb >= ambientFeatures.levelDb + 6.0
                                        && 1.0 - currentFeatures.periodicity >= 0.08
                                : ambientLabel == 3
                                        ? ambientFeatures.noiseRatio - currentFeatures.noiseRatio >= 0.1
                                                && currentFeatures.periodicity - ambientFeatures.periodicity >= 0.08
                                        : ambientLabel == 4
                                                && currentFeatures.roughness - ambientFeatures.roughness >= 0.12);
            }
        }

        // An unclassified speech-like frame below startOffset but at least 12 dB above the floor
        // (and never below -60).
        boolean impulsiveOnsetFrame = rms < startOffset
                && currentLabel == 1
                && VoiceFrameDetector.isSpeechLike(audio, frameFeatures)
                && rms >= Math.max(-60.0, noiseFloor + 12.0);
        // A quiet onset may start a candidate, or continue one whose first frame was an impulsive
        // onset.
        boolean quietOnsetAllowed = impulsiveOnsetFrame && (speechFrames == 0 || wasLoud);
        boolean pendingMonitor = pendingFrame != null
                && currentLabel != 1
                && isSameClass(pendingFrame, current, true);
        boolean noiseLike = currentLabel != 1 && !recentLoudOnset;

        // The onset threshold drops below startOffset for sustained speech (floor + 8), loud
        // onsets (floor + 6) or allowed quiet onsets (floor + 12).
        double thresholdOffset;
        if (sustainedSpeech) {
            thresholdOffset = Math.min(startOffset, Math.max(-60.0, noiseFloor + 8.0));
        } else {
            thresholdOffset = recentLoudOnset
                    ? Math.min(startOffset, noiseFloor + 6.0)
                    : quietOnsetAllowed ? Math.min(startOffset, Math.max(-60.0, noiseFloor + 12.0)) : startOffset;
        }

        // During speech, non-noise frames at the keep level refresh the hangover, while any other
        // frame counts it down until speech ends.
        if (inSpeech) {
            if (!noiseLike && rms >= keepOffset) {
                resetRun();
                hangoverFrames = HANGOVER_FRAMES;
                return result(current, REASON_SPEECH);
            }

            if (noiseLike) {
                int monitorRun = updateRun(current);
                if (hangoverFrames > 0) {
                    hangoverFrames--;
                }

                // Noise heard during speech becomes the pending reference if it matches ambient or
                // runs three same-class frames (two when clipped).
                boolean ambientAfterSpeech = monitorOnly || monitorRun >= (currentLabel == 5 ? 2 : REQUIRED_RUN);
                if (ambientAfterSpeech) {
                    pendingFrame = current;
                }

                if (hangoverFrames > 0) {
                    return result(current, REASON_HANGOVER);
                }

                inSpeech = false;
                return result(current, ambientAfterSpeech ? REASON_AMBIENT : REASON_SILENCE_EVENT);
            }

            resetRun();
            if (hangoverFrames > 0) {
                hangoverFrames--;
                return result(current, REASON_HANGOVER);
            }

            inSpeech = false;
            // Once hangover runs out on a quiet non-noise frame, that frame's level feeds the
            // floor.
            updateNoiseFloor(rms);
            return result(current, REASON_SILENCE_EVENT);
        }

        // An open candidate tolerates ambient frames until gaps plus candidates reach 3, e.g. 2
        // candidates and 1 gap; it is then discarded and its length reported.
        if (monitorOnly && !recentLoudOnset) {
            int pendingSpeechFrames = speechFrames;
            int monitorRun = updateRun(current);
            int gaps = 0;
            if (pendingSpeechFrames > 0) {
                gapFrames++;
                gaps = gapFrames;
            }

            boolean longEnough = pendingSpeechFrames > 0 && gaps + pendingSpeechFrames >= REQUIRED_RUN;
            if (pendingSpeechFrames > 0 && !longEnough) {
                pendingFrame = current;
                return result(current, REASON_AMBIENT);
            }

            if (longEnough) {
                resetSpeech();
                pendingFrame = current;
                resetRun();
                return new DetectionResult(this, current, REASON_AMBIENT, pendingSpeechFrames);
            }

            // A pending reference that differs is replaced; a matching one must run three frames
            // before ambient is refreshed.
            if (pendingFrame != null) {
                if (!isSameClass(pendingFrame, current, true)) {
                    pendingFrame = current;
                    resetRun();
                    return result(current, REASON_AMBIENT);
                }

                if (monitorRun < REQUIRED_RUN) {
                    return result(current, REASON_AMBIENT);
                }

                pendingFrame = null;
            }

            // The ambient reference is refreshed and the floor moves toward this frame's level.
            ambientFrame = current;
            pendingFrame = null;
            updateNoiseFloor(levelOf(current));
            return result(current, REASON_AMBIENT);
        }

        // Uses the same gap rule against the pending reference; a three-frame run promotes it to
        // ambient and updates the floor.
        if (pendingMonitor && !recentLoudOnset) {
            int pendingSpeechFrames = speechFrames;
            int pendingRun = updateRun(current);
            int gaps = 0;
            if (pendingSpeechFrames > 0) {
                gapFrames++;
                gaps = gapFrames;
            }

            boolean longEnough = pendingSpeechFrames > 0 && gaps + pendingSpeechFrames >= REQUIRED_RUN;
            if (pendingSpeechFrames > 0 && !longEnough) {
                pendingFrame = current;
                return result(current, REASON_AMBIENT);
            }

            if (longEnough) {
                resetSpeech();
                pendingFrame = current;
                resetRun();
                return new DetectionResult(this, current, REASON_AMBIENT, pendingSpeechFrames);
            }

            if (pendingRun >= REQUIRED_RUN) {
                ambientFrame = current;
                pendingFrame = null;
                updateNoiseFloor(levelOf(current));
            }

            return result(current, REASON_AMBIENT);
        }

        // A noise-like frame loud enough for onset is counted, but a same-class run of three (two
        // when clipped) or three counts classifies it as ambient.
        if (noiseLike && rms >= startOffset) {
            if (speechFrames == 0) {
                resetRun();
            }

            speechFrames++;
            int activeRun = updateRun(current);
            int requiredEvidence = currentLabel == 5 ? 2 : REQUIRED_RUN;
            int ambientDuration = speechFrames;
            if (activeRun >= requiredEvidence) {
                // A matching pending reference becomes ambient; otherwise this frame becomes the
                // new pending reference.
                if (pendingFrame != null && isSameClass(pendingFrame, current, true)) {
                    ambientFrame = current;
                    pendingFrame = null;
                } else {
                    pendingFrame = current;
                }

                resetSpeech();
                resetRun();
                return new DetectionResult(this, current, REASON_AMBIENT, ambientDuration);
            }

            if (ambientDuration >= REQUIRED_RUN) {
                pendingFrame = current;
                resetSpeech();
                resetRun();
                return new DetectionResult(this, current, REASON_AMBIENT, ambientDuration);
            }

            return result(current, REASON_CANDIDATE);
        }

        // A noise-like frame below onset either extends the gap count of an open candidate or
        // resolves it.
        if (noiseLike) {
            int rejectedFrames = speechFrames;
            int rejectedRun = updateRun(current);
            int rejectedEvidence = currentLabel == 5 ? 2 : REQUIRED_RUN;
            int gaps = 0;
            if (rejectedFrames > 0) {
                gapFrames++;
                gaps = gapFrames;
            }

            boolean rejectedLongEnough = rejectedFrames > 0 && gaps + rejectedFrames >= rejectedEvidence;
            if (rejectedFrames > 0 && !rejectedLongEnough) {
                pendingFrame = current;
                return result(current, REASON_AMBIENT);
            }

            resetSpeech();
            boolean rejectedAmbient = pendingFrame != null && isSameClass(pendingFrame, current, true);
            if (!rejectedLongEnough && rejectedAmbient && rejectedRun >= REQUIRED_RUN) {
                ambientFrame = current;
                pendingFrame = null;
            } else if (rejectedLongEnough) {
                pendingFrame = current;
                resetRun();
            }

            boolean rejectedMonitor = !rejectedLongEnough && rejectedAmbient && rejectedRun >= REQUIRED_RUN;
            // && binds before ||, so the floor updates when no pending reference remains without a
            // long candidate, or when a pending run is promoted.
            if (!rejectedLongEnough && pendingFrame == null || rejectedMonitor) {
                updateNoiseFloor(levelOf(current));
            }

            int rejectedDuration = rejectedLongEnough ? rejectedFrames : 0;
            return new DetectionResult(this, current, REASON_AMBIENT, rejectedDuration);
        }

        // Non-noise frames break runs; three consecutive frames over the threshold confirm speech,
        // e.g. -40, -38 and -39 dB against -45.
        resetRun();
        int pendingSpeechFrames = speechFrames;
        if (rms >= thresholdOffset) {
            if (pendingSpeechFrames == 0) {
                // Set from whether the first candidate frame was an impulsive onset, which lets
                // later quiet onsets continue it.
                wasLoud = impulsiveOnsetFrame;
            }

            speechFrames = pendingSpeechFrames + 1;
            if (speechFrames >= REQUIRED_RUN) {
                inSpeech = true;
                hangoverFrames = HANGOVER_FRAMES;
                resetSpeech();
                resetRun();
                // Confirmation clears candidate state and the pending reference, and the hangover
                // starts at 8.
                pendingFrame = null;
                recentFrames.clear();
                return result(current, REASON_SPEECH_CONFIRMED);
            }

            return result(current, REASON_CANDIDATE);
        }

        // A frame under the threshold ends any candidate: an open one is reported as a rejected
        // transient with its length, otherwise the floor adapts.
        resetSpeech();
        if (pendingSpeechFrames == 0) {
            updateNoiseFloor(rms);
        }

        String quietReason = pendingSpeechFrames > 0 ? REASON_TRANSIENT : REASON_SILENCE_EVENT;
        return new DetectionResult(this, current, quietReason, pendingSpeechFrames);
    }

    // Wrap a label-only result with no duration.
    public final DetectionResult result(StatusRecord current, String reason) {
        return new DetectionResult(this, current, reason, 0);
    }

    /** Update and return the count of consecutive same-class frames. */
    public final int updateRun(StatusRecord current) {
        int run = 1;
        // Unclassified frames break the run and return 0.
        if (current.code == 1) {
            resetRun();
            return 0;
        }
        // Uses strict matching; e.g. three matching class 3 frames return 1, 2 and 3.
        if (lastFrame != null && isSameClass(lastFrame, current, false)) {
            run = 1 + runLength;
        }
        runLength = run;
        lastFrame = current;
        return run;
    }

    public final void updateNoiseFloor(double rms) {
        // Exponential smoothing moves 8% of the way toward the level, e.g. floor -60 and level -50
        // give -59.2.
        noiseFloor += (rms - noiseFloor) * 0.08;
    }
}
