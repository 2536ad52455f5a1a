/*
 * Runs text-to-speech one sentence at a time over a binary websocket protocol. start stores the
 * normalized text and sentence id. It sends start event 100 at once if the connection is already
 * confirmed, and otherwise returns true so the caller brings the connection up. onResponse is a
 * state machine. Confirmation event 50 sends event 100, session-started event 150 sends the text
 * as event 200 followed by 102, type-11 frames are passed on as even-length PCM chunks within
 * maxBytes, and event 152 finishes the sentence and returns to idle. Any rejection, out-of-order
 * event, foreign sentence id or failed send closes the session through fail.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class BidirectionalTtsSession {
  public final String uid;
  public final String speaker;
  public final int speechRate;
  public final long maxBytes;
  public final AccountClient callback;
  /**
   * State codes as the code uses them: 1 idle and ready for start, 2 text stored while the
   * connection is not yet confirmed, 3 waiting for connection confirmation, 4 waiting for
   * session-started, 5 receiving audio, 6 closed for good.
   */
  public int state = 1;
  public boolean sessionReady;
  public String pendingText = "";
  public String sentenceId = "";
  public long bytesSent;
  /**
   * -1 when no byte is held; otherwise the unsigned value 0..255 of a trailing odd audio byte
   * waiting to be paired with the next frame.
   */
  public int pendingByte = -1;

  public BidirectionalTtsSession(String uid, String speaker, double speed, long maxBytes, AccountClient callback) {
    this.uid = BytedanceTtsSocket.validateResourceId(uid, "");
    this.speaker = BytedanceTtsSocket.validateResourceId(speaker, "en_female_dacey_uranus_bigtts");//未指定时使用缺省音色
    speechRate = BytedanceTtsSocket.speedToRate(speed);
    this.maxBytes = maxBytes;//最大长度字节数
    this.callback = callback;
    // maxBytes must lie in 2..5,760,000; two is the smallest count the even-length output can
    // deliver, and at 2 bytes per sample and 24000 samples per second the upper bound is 120
    // seconds of one channel.
    if (this.uid.isEmpty() || maxBytes < 2L || maxBytes > 5760000L) {
      RequestHandler2.failIllegalArgument("\u914d\u97f3\u4f1a\u8bdd\u914d\u7f6e\u65e0\u6548");//配音会话配置无效
      throw null;
    }
  }

  /**
   * Allowed only from state 1. Returns true when the caller still has to bring up and confirm the
   * connection (state 2), and false when the start event was sent right away or the call failed.
   */
  public final boolean start(String text, String id) {
    if (state == 1) {//当前状态
      String normalized = BytedanceTtsSocket.normalizeText(text);
      String sentence = BytedanceTtsSocket.validateResourceId(id, "");
      if (sentence.isEmpty()) {
        RequestHandler2.failIllegalArgument("\u914d\u97f3\u4f1a\u8bdd\u6807\u8bc6\u65e0\u6548");//配音会话标识无效
      } else {
        pendingText = normalized;//保存待处理的文本
        sentenceId = sentence;//保存待处理的字符串id
        // Counters are reset for each sentence, so the byte limit and the odd-byte pairing apply
        // to each sentence on its own.
        bytesSent = 0L;
        pendingByte = -1;
        if (sessionReady) {//连接已确认
          state = 4;
          // Event 100 only opens the sentence; the stored text is sent later, once the server
          // answers with event 150.
          sendFrame(100, sentence, buildRequest(100, null));
          return false;
        } else {
          state = 2;
          return true;
        }
      }
    } else {
      RequestHandler2.failIllegalState("\u914d\u97f3\u4f1a\u8bdd\u5c1a\u672a\u7ed3\u675f\u6216\u5df2\u5173\u95ed");//配音会话尚未结束或已关闭
    }
    return false;
  }

  public final boolean isClosed() {
    return state == 6;
  }

  /**
   * Takes effect at most once: state 6 is set before onError, so a call made from inside the
   * callback, or any later call, does nothing.
   */
  public final void fail(String message) {
    if (!isClosed()) {
      state = 6;
      sessionReady = false;
      pendingText = "";
      pendingByte = -1;
      callback.onError(message);
    }
    return;
  }

  /**
   * Builds {"user":{"uid"},"namespace","event","req_params"}; text is left out when null, as for
   * event 100. On JSONException it reports the error and returns null, which sendFrame sends as
   * {}.
   */
  public final String buildRequest(int event, String text) {
    try {
      var reqParams = new JSONObject().put("speaker", speaker).put("audio_params",
          new JSONObject().put("format", "pcm").put("sample_rate", 24000).put("speech_rate", speechRate));//speaker 与 audio_params {format sample_rate speech_rate}
      if (text != null) {//如果有文本
        reqParams.put("text", text);//req_params中增加text
      }
      return new JSONObject().put("user", new JSONObject().put("uid", uid)).put("namespace",
          "BidirectionalTTS").put("event", event).put("req_params", reqParams).toString();//返回json字符串
    } catch (JSONException ignored) {
      RequestHandler2.failIllegalState("\u65e0\u6cd5\u751f\u6210\u914d\u97f3\u8bf7\u6c42");//无法生成配音请求
    }
    return null;
  }

  public final void onResponse(ResponseFrame frame) {
    boolean isFinish = false;
    if (isClosed()) {
      return;
    }else{
      int type = frame.type; //类型
      int code = frame.code; //事件码
      long detailCode = frame.detail;//细节码
      String frameSentenceId = frame.sentenceId;//句子id
      // Checked before any state test, so a rejection closes the session in every state; a detail
      // code of 0 picks the generic message, any other value is embedded in the message.
      if (type == 15 || code == 51 || code == 153) {//类型为15 或 事件码为51、153
        fail(detailCode == 0L ? "\u8c46\u5305\u914d\u97f3\u670d\u52a1\u62d2\u7edd\u4e86\u8bf7\u6c42\uff0c\u8bf7\u68c0\u67e5\u914d\u97f3\u6743\u9650\u4e0e\u51ed\u636e" : "\u8c46\u5305\u914d\u97f3\u670d\u52a1\u8fd4\u56de\u9519\u8bef\uff08" + detailCode + "\uff09");//豆包配音服务拒绝了请求，请检查配音权限与凭据 //豆包配音服务返回错误
        return;
      }
      if (state == 3) {//STATE_WAIT_CONNECTED
        if (type == 9 && code == 50) {//若为事件类型 且事件码为50
          sessionReady = true;//标记连接已确认
          state = 4;//STATE_WAIT_STARTED
          sendFrame(100, sentenceId, buildRequest(100, null));
        } else {
          fail("\u914d\u97f3\u8fde\u63a5\u786e\u8ba4\u987a\u5e8f\u5f02\u5e38");//配音连接确认顺序异常
        }
        return;
      } else {
        // A frame with no sentence id is treated as belonging to the current sentence.
        if (frameSentenceId.isEmpty() || sentenceId.equals(frameSentenceId)) {//如果id为空 或者这个id与缓存的相同
          if (state == 4) {//STATE_WAIT_STARTED
            if (type == 9 && code == 150) {//若为事件类型 且事件码为150
              state = 5;//STATE_WAIT_SENTENCE
              callback.onSessionStarted();//通知会话
              // onSessionStarted may already have closed the session, so the text is sent only
              // while it is still open.
              if (!isClosed()) {
                String text = buildRequest(200, pendingText);
                pendingText = "";//准备发送
                // Event 102 follows only if the text frame went out; a failed send has already
                // closed the session.
                if (sendFrame(200, sentenceId, text)) {
                  sendFrame(102, sentenceId, "{}");
                }
              }
            } else {
              fail("\u914d\u97f3\u53e5\u5b50\u786e\u8ba4\u987a\u5e8f\u5f02\u5e38");//配音句子确认顺序异常
            }
            return;
          } else if (state == 5) {//STATE_WAIT_SENTENCE
            if (type == 11) {
              if (frame.status != 0) {
                fail("\u914d\u97f3\u97f3\u9891\u7f16\u7801\u65e0\u6548");//配音音频编码无效
              } else {
                byte[] rawAudio = frame.audio;
                if (rawAudio.length == 0) {
                  return;
                }
                // Compares without adding to bytesSent. Example: maxBytes 100 and bytesSent 95: a
                // 6-byte frame gives 95 > 94 and fails, while a 5-byte frame passes and brings the
                // total to exactly 100.
                if (bytesSent > (maxBytes - rawAudio.length)) {
                  fail("\u914d\u97f3\u97f3\u9891\u8d85\u8fc7\u672c\u6b21\u957f\u5ea6\u4e0a\u9650");//配音音频超过本次长度上限
                } else {
                  bytesSent += rawAudio.length;//追加字节数
                  //只输出偶数个字节，落单的字节留到下一帧
                  int completeBytes = rawAudio.length + ((pendingByte < 0) ? 0 : 1);
                  // Example: one held byte plus a 4-byte frame gives completeBytes 5 and
                  // syncedBytes 4, so the held byte and the first three frame bytes are output and
                  // the last frame byte is held. A 1-byte frame with nothing held outputs 0 bytes
                  // and holds that byte.
                  int syncedBytes = completeBytes & ~1;
                  byte[] pcmBytes = new byte[syncedBytes];//创建PCM字节数组
                  int sourceOffset = 0;
                  if (pendingByte >= 0) {
                    pcmBytes[0] = (byte) pendingByte;
                    sourceOffset = 1;
                  }
                  System.arraycopy(rawAudio, 0, pcmBytes, sourceOffset, syncedBytes - sourceOffset);
                  // & 255 keeps the held value in 0..255 so it never equals the -1 sentinel.
                  pendingByte = ((completeBytes & 1) == 0) ? -1 : rawAudio[rawAudio.length - 1] & 255;
                  if (syncedBytes > 0) {
                    callback.onAudio(sentenceId, pcmBytes);
                  }
                }
                return;
              }
            } else if (type != 9) {
              fail("\u914d\u97f3\u54cd\u5e94\u7c7b\u578b\u65e0\u6548");//配音响应类型无效
            } else {
              // These event codes are accepted in state 5 without any change.
              if (code == 350 || code == 351 || code == 352 || code == 359) {
                isFinish = true;
              }
              if (!isFinish) {
                if (code != 152) {
                  fail("\u914d\u97f3\u7ed3\u675f\u987a\u5e8f\u5f02\u5e38");//配音结束顺序异常
                } else if (bytesSent == 0L || pendingByte >= 0) {
                  fail("\u914d\u97f3\u672a\u8fd4\u56de\u5b8c\u6574\u97f3\u9891");//配音未返回完整音频
                } else {
                  // State returns to 1 before onSentenceDone, so the callback can start the next
                  // sentence.
                  state = 1;
                  callback.onSentenceDone(sentenceId);
                }
              }
            }
          } else {
            // Reached in state 1 or 2, where no server frame is expected.
            fail("\u914d\u97f3\u54cd\u5e94\u8d85\u51fa\u4e86\u5f53\u524d\u4f1a\u8bdd");//配音响应超出了当前会话
            return;
          }
        } else {
          fail("\u914d\u97f3\u54cd\u5e94\u5c5e\u4e8e\u5176\u4ed6\u53e5\u5b50\uff0c\u5df2\u505c\u6b62\u8f93\u51fa");//配音响应属于其他句子，已停止输出
          return;
        }
      }
    }
  }

  public final boolean sendFrame(int event, String sentenceId, String payload) {
    if (isClosed()) {
      return false;
    }
    AccountClient callback = this.callback;
    Charset charset = StandardCharsets.UTF_8;
    byte[] idBytes = sentenceId.getBytes(charset);
    byte[] payloadBytes = (payload == null ? "{}" : payload).getBytes(charset);
    // Sentence ids over 160 bytes or payloads over 1,048,400 bytes are rejected through
    // failIllegalArgument without closing the session.
    if (idBytes.length <= 160 && payloadBytes.length <= 1048400) {
      //事件 1、2、50、51、52 的帧不带句子id
      boolean withoutId = event == 1 || event == 2 || event == 50 || event == 51 || event == 52;
      // Layout: 4 header bytes, 4-byte event, then an optional 4-byte id length plus id, then a
      // 4-byte payload length plus payload, all big-endian. Example: event 100 with a 2-byte id
      // and payload {} gives 12 + 2 + 2 + 4 = 20 bytes.
      ByteBuffer buffer = ByteBuffer.allocate(payloadBytes.length + 12 + (withoutId ? 0 : idBytes.length + 4))
          .order(ByteOrder.BIG_ENDIAN);
      buffer.put(new byte[]{17, 20, 16, 0}).putInt(event);//帧头与事件码
      if (!withoutId) {
        buffer.putInt(idBytes.length).put(idBytes);
      }
      buffer.putInt(payloadBytes.length).put(payloadBytes);
      byte[] frame = buffer.array();
      // A closed owner, a missing socket or a refused send all count as failure and close this
      // session.
      WebSocketConnection socket = ((BytedanceTtsSocket) callback.owner).socket;
      if (!((BytedanceTtsSocket) callback.owner).closed.get() && socket != null) {
        if (socket.send(2, new ByteString(frame))) {
          return true;
        }
      }
      fail("\u914d\u97f3\u8bf7\u6c42\u53d1\u9001\u5931\u8d25\uff0c\u5df2\u505c\u6b62\uff1b\u4e0d\u4f1a\u81ea\u52a8\u91cd\u8bd5");//配音请求发送失败，已停止；不会自动重试
      return false;
    }
    RequestHandler2.failIllegalArgument("\u914d\u97f3\u8bf7\u6c42\u8fc7\u957f");//配音请求过长
    return false;
  }
}
