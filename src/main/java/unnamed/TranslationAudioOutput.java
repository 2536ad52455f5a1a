/*
 * Plays translated 24 kHz mono 16-bit PCM on one chosen external output device. start takes audio
 * focus, builds a streaming AudioTrack pinned to preferredDevice, listens for device, routing and
 * becoming-noisy events, and then starts a TaskRunner2 thread. Producers call submit, which checks
 * the epoch and admits audio into sentenceBuffer, waiting up to 12 s for space. writeAudio feeds
 * bytes to the track in non-blocking writes and rechecks the routed device on every pass. Failures
 * end in stop, which runs at most once and releases every resource. Where locks nest, lock is
 * always taken before routeState or sentenceBuffer.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;

public final class TranslationAudioOutput {

  public final Context context;

  public final AudioManager audioManager;

  public final AudioDeviceInfo sinkDevice;

  public final AudioDeviceInfo preferredDevice;

  public final PreviewCache sink;

  public final RouteState routeState;

  public final Object lock = new Object();

  public final Handler handler = new Handler(Looper.getMainLooper());

  public final AudioSessionQueue sentenceBuffer = new AudioSessionQueue();

  public final PcmRingBuffer workQueue = new PcmRingBuffer(1);

  public AudioTrack audioTrack;

  public AudioFocusRequest audioFocusRequest;

  public Thread playbackThread;

  /**
   * active is true only from a successful start until stop. stopped is never reset, so an instance
   * can run only once.
   */
  public boolean active;

  public boolean started;

  public boolean stopped;

  public boolean callbackRegistered;

  public boolean receiverRegistered;

  public boolean routeChanged;

  /**
   * Incremented by stop. writeAudio returns false when its unitEpoch no longer matches this value,
   * which ends writes begun before the stop.
   */
  public long generation;

  public long pendingSeq = -1;

  public final ArrayDeque pendingTasks = new ArrayDeque<>();

  /**
   * Counts 16-bit samples rather than bytes, since each write adds written / 2.
   */
  public long bytesWritten;

  /**
   * Holds the sample count reached by the last non-empty write of a final chunk.
   */
  public long lastWriteMark;

  public String stopReason = "";

  public final DeviceChangeCallback deviceCallback = new DeviceChangeCallback(this);

  public final NoisyReceiver noisyReceiver = new NoisyReceiver(this);

  public TranslationAudioOutput(
      Context context,
      AudioDeviceInfo sinkDevice,
      AudioDeviceInfo preferredDevice,
      PreviewCache sink) {
    this.context = context;
    this.audioManager = context.getSystemService(AudioManager.class);
    this.sinkDevice = sinkDevice;
    this.preferredDevice = preferredDevice;
    this.sink = sink;
    // Both device ids are read here, so sinkDevice and preferredDevice must be non-null.
    routeState = new RouteState(sinkDevice.getId(), preferredDevice.getId());
  }

  /**
   * Looks up a device by id among outputs or inputs. It returns the device only if it is a sink of
   * a playback type (or a source of a capture type), and null otherwise.
   */
  public static AudioDeviceInfo findDevice(Context context, int id, boolean playback) {
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    for (AudioDeviceInfo item : audioManager.getDevices(
        playback ? AudioManager.GET_DEVICES_OUTPUTS : AudioManager.GET_DEVICES_INPUTS)) {
      if (item.getId() == id
          && (playback
              ? item.isSink() && AudioConfig.isPlaybackType(item.getType())
              : item.isSource() && AudioConfig.isCaptureType(item.getType()))) {
        return item;
      }
    }
    return null;
  }

  /**
   * A second call returns at once. Queues are cleared and the playback thread is interrupted
   * before the track is released. The track is muted, paused and flushed first so buffered audio
   * is not heard. Each release step catches its own RuntimeException, so one failure does not skip
   * the rest.
   */
  public final void stop() {
    synchronized (lock) {
      if (stopped) return;
      stopped = true;
      active = false;
      generation++;
      pendingSeq = -1;
      stopReason = "";
      synchronized (routeState) {
        // A failed routeState makes checkRoute return false from now on, so writeAudio cannot play
        // after a stop.
        routeState.failed = true;
      }
      workQueue.clear();
      sentenceBuffer.reset();
      pendingTasks.clear();
      if (playbackThread != null) {
        playbackThread.interrupt();
        playbackThread = null;
      }
      AudioTrack track = audioTrack;
      audioTrack = null;
      if (track != null) {
        try { track.setVolume(0); } catch (RuntimeException ignored) {}
        try { track.pause(); } catch (RuntimeException ignored) {}
        try { track.flush(); } catch (RuntimeException ignored) {}
        try { track.release(); } catch (RuntimeException ignored) {}
      }
      if (callbackRegistered) {
        callbackRegistered = false;
        try { audioManager.unregisterAudioDeviceCallback(deviceCallback); }
        catch (RuntimeException ignored) {}
      }
      if (receiverRegistered) {
        receiverRegistered = false;
        try { context.unregisterReceiver(noisyReceiver); }
        catch (RuntimeException ignored) {}
      }
      AudioFocusRequest request = audioFocusRequest;
      audioFocusRequest = null;
      if (request != null) {
        try { audioManager.abandonAudioFocusRequest(request); }
        catch (RuntimeException ignored) {}
      }
    }
  }

  /**
   * Because of the early return, the error is posted at most once. stop reenters lock, which is
   * allowed because Java monitors are reentrant. The message is then posted to the main thread as
   * DispatchTask 4.
   */
  public final void stopWithErrorOnMain(String reason) {
    synchronized (lock) {
      if (stopped) return;
      synchronized (routeState) {
        routeState.failed = true;
      }
      stop();
      handler.post(
          new DispatchTask(4, this, reason));
    }
  }

  /**
   * Returns true only when the audio was accepted. The work runs in three phases: an epoch check
   * under lock, admission under the queue's monitor with no lock held, and reporting back under
   * lock.
   */
  public final boolean submit(long unitEpoch, String providerSessionId, byte[] audio) {
    boolean canQueue = false;
    synchronized (lock) {
      if (active && !routeState.isStopped() && unitEpoch >= 0) {
        long currentEpoch;
        synchronized (sentenceBuffer) {
          currentEpoch = sentenceBuffer.epoch;
        }
        if (unitEpoch != currentEpoch) return false;
        // The first submit is admitted only while workQueue is empty. After that, started stays
        // true and later submits skip this check.
        if (started || workQueue.size() == 0) {
          started = true;
          canQueue = true;
        }
      }
    }
    if (!canQueue) return false;
    AudioSessionQueue queue = sentenceBuffer;
    long receivedAt = SystemClock.elapsedRealtime();
    SentenceResult result;
    synchronized (queue) {
      admit:
      if (unitEpoch != queue.epoch) {
        result = queue.statusResult(false, "cancelled-audio-unit", providerSessionId, new ArrayList<>());
      } else if (audio == null || audio.length <= queue.maxBytes) {
        long waitStart = System.nanoTime();
        // 12,000,000,000 ns is 12 s. The deadline is fixed once, so repeated waits share it.
        long deadline = waitStart + 12000000000L;
        // 缓冲已满时等待腾出空间，最长 12 秒
        while (providerSessionId != null
            && providerSessionId.matches("[A-Za-z0-9._:-]{1,160}")
            && audio != null
            && audio.length != 0
            && (audio.length & 1) == 0
            && !queue.closedIds.contains(providerSessionId)
            && (!queue.subtitleOnly || providerSessionId.equals(queue.activeSubtitleId()))) {
          SentenceSlot sentence = queue.findSession(providerSessionId);
          // A sentence already playing skips the capacity check. The sum is done in long so it cannot
          // overflow int.
          if (sentence != null && sentence.started
              || (long) queue.bufferedBytes + audio.length <= queue.maxBytes) {
            break;
          }
          long remaining = deadline - System.nanoTime();
          if (remaining <= 0) {
            result = queue.statusResult(false, "backpressure-timeout", providerSessionId, new ArrayList<>());
            break admit;
          }
          try {
            // The remaining time is split into milliseconds and nanoseconds. For example,
            // 2,500,000,500 ns becomes wait(2500, 500). The wait ends when another thread notifies
            // queue or when the time runs out.
            queue.wait(remaining / 1000000L, (int) (remaining % 1000000L));
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            result = queue.statusResult(false, "cancelled-audio-unit", providerSessionId, new ArrayList<>());
            break admit;
          }
          if (unitEpoch != queue.epoch) {
            result = queue.statusResult(false, "cancelled-audio-unit", providerSessionId, new ArrayList<>());
            break admit;
          }
        }
        if (unitEpoch != queue.epoch) {
          result = queue.statusResult(false, "cancelled-audio-unit", providerSessionId, new ArrayList<>());
        } else {
          // The timestamp adds the time spent waiting. For example, audio received at 1000 ms that
          // waited 300 ms is stamped 1300.
          result = queue.enqueueAudio(
              receivedAt + (System.nanoTime() - waitStart) / 1000000L, providerSessionId, audio);
        }
      } else {
        result = queue.statusResult(false, "oversized-audio-unit", providerSessionId, new ArrayList<>());
      }
    }
    synchronized (lock) {
      // This is checked again because a stop or an epoch change may have happened during the wait.
      // Such cancellations return false without raising an error.
      if (!active
              || unitEpoch != getCurrentSeq()
              || "cancelled-audio-unit".equals(result.reason)) {
        return false;
      }
      // Any result with a non-empty reason is posted to the sink's LiveStreamController, tagged
      // with the current generation, even when it was accepted.
      if (!result.reason.isEmpty()) {
        PreviewCache sink = this.sink;
        LiveStreamController.postForSession(
            (LiveStreamController) sink.previews, sink.sequence, generation, new DispatchTask(13, sink, result));
      }
      // A rejection stops the whole output. Unknown reasons get the generic message with no
      // detail.
      if (!result.accepted) {
        String detail;
        switch (result.reason) {
          case "invalid-audio-unit":
            detail = "invalid-audio-unit：音频单元无效";
            break;

          case "oversized-audio-unit":
            detail = "oversized-audio-unit：单个音频包超过缓冲上限";
            break;

          case "backpressure-timeout":
            detail = "backpressure-timeout：译声等待送出超时";
            break;

          case "sentence-plan-capacity":
            detail = "sentence-plan-capacity：句子计划已满";
            break;

          case "protected-sentence-capacity":
            detail = "protected-sentence-capacity：当前句音频已满";
            break;

          default:
            detail = null;
            break;
        }
        String message =
            detail == null
                ? "译声音频边界异常，已清空并停止"
                : "译声音频边界异常（" + detail + "），已清空并停止";
        stopWithErrorOnMain(message);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns -1 while inactive, and otherwise the queue's current epoch.
   */
  public final long getCurrentSeq() {
    synchronized (lock) {
      if (!active) return -1;
      synchronized (sentenceBuffer) {
        return sentenceBuffer.epoch;
      }
    }
  }

  /**
   * Throws if the output was ever started or stopped. Any RuntimeException during setup calls
   * stop, which also marks the instance stopped for good, and is then rethrown.
   */
  public final void start() {
    synchronized (lock) {
      if (stopped || active) throw new IllegalStateException("外接输出不能重复启动");
      try {
        AudioAttributes attrs =
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this), handler)
                .build();

        if (audioManager.requestAudioFocus(audioFocusRequest)
            != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
          throw new IllegalStateException("其他应用正在占用音频，请结束占用后重试");

        int min =
            AudioTrack.getMinBufferSize(
                24000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (min <= 0) throw new IllegalStateException("设备不支持译声音频格式");

        audioTrack =
            new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(
                    new AudioFormat.Builder()
                        .setSampleRate(24000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(min, 1920))
                .build();

        // The track starts muted. writeAudio raises the volume only for audible chunks on a
        // confirmed route.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED
            || audioTrack.setVolume(0) != AudioTrack.SUCCESS
            || !audioTrack.setPreferredDevice(preferredDevice))
          throw new IllegalStateException("无法选择有线送声设备");

        audioTrack.addOnRoutingChangedListener(new RoutingListener(this), handler);

        audioManager.registerAudioDeviceCallback(deviceCallback, handler);
        callbackRegistered = true;

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // 运行期广播不导出
        if (Build.VERSION.SDK_INT >= 33)
          context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(noisyReceiver, filter);
        receiverRegistered = true;

        // active is set only after every registration succeeds, and the playback thread starts
        // last.
        audioTrack.play();

        active = true;

        playbackThread = new Thread(new TaskRunner2(3, this), "external-translated-pcm");

        playbackThread.start();
      } catch (RuntimeException failure) {
        stop();
        throw failure;
      }
    }
  }

  /**
   * The routed id is 0 when there is no routed device. A 0 is tolerated only before the route is
   * first confirmed, any other mismatch fails, and a failure is permanent. For example, with
   * outputId 7, the sequence 0, 7, 0 gives false, then true, then a permanent failure.
   */
  public final boolean checkRoute() {
    AudioDeviceInfo active = audioTrack == null ? null : audioTrack.getRoutedDevice();
    int id = active == null ? 0 : active.getId();
    synchronized (routeState) {
      if (id != routeState.outputId && !(id == 0 && !routeState.confirmed)) routeState.failed = true;
      if (id == routeState.outputId && !routeState.failed) {
        routeState.confirmed = true;
      }
      return !routeState.failed && routeState.confirmed;
    }
  }

  /**
   * Writes data in non-blocking chunks until all of it is written or 500 ms pass. Inaudible chunks
   * are written muted even before the route is confirmed. Audible chunks need a confirmed route
   * and an active routeState.
   */
  public final boolean writeAudio(byte[] data, boolean audible, boolean isFinal, long unitEpoch)
      throws InterruptedException {
    long deadline = SystemClock.elapsedRealtime() + 500;
    int offset = 0;
    while (offset < data.length) {
      synchronized (lock) {
        if (!active || generation != unitEpoch) return false;
        boolean recordMatches = checkRoute();
        if (routeState.isStopped() || audible && (!recordMatches || !routeState.isActive())) {
          throw new IllegalStateException("实际音频路由已改变，已停止");
        }
        if (audioTrack.setVolume(audible ? 1 : 0) != AudioTrack.SUCCESS) {
          throw new IllegalStateException("无法控制送声音量，已停止");
        }
        int written =
            audioTrack.write(
                data,
                offset,
                data.length - offset,
                AudioTrack.WRITE_NON_BLOCKING);

        // An odd byte count would split a 16-bit sample, so it is treated as a failure.
        if ((written < 0) || (written & 1) != 0) {
          throw new IllegalStateException("送声设备写入失败，已停止");
        }
        offset += written;
        bytesWritten += written / 2;
        if (isFinal && written > 0) lastWriteMark = bytesWritten;
      }
      // The deadline runs from the start of the call, not from each write. Sleeping 5 ms between
      // partial writes lets the track drain.
      if (offset < data.length) {
        if (SystemClock.elapsedRealtime() >= deadline) {
          // A timeout only logs and returns false; it does not call stop.
          ErrorLogger.log("送声设备持续阻塞，已清空停止");
          return false;
        }
        Thread.sleep(5);
      }
    }
    return true;
  }
}
