package unnamed;

/**
 * Connection steps of the translation sessions. For a RealtimeSpeechSession: kind 0 is the
 * connect timeout of one attempt (value is the attempt), kinds 1 and 2 handle the socket closing
 * with close code value; a close during finish ends the session normally. For a
 * HostedTranslationSession (kind 1 with a channel): reconnects the channel unless a shutdown
 * changed the session's generation meanwhile.
 */
public final class ReconnectTask implements Runnable {
    public final Object owner;
    public final int value;
    public final int kind;
    public final TranslationChannel channel;

    public ReconnectTask(RealtimeSpeechSession session, int value, int kind) {
        this.owner = session;
        this.value = value;
        this.kind = kind;
        this.channel = null;
    }

    public ReconnectTask(int generation, int kind, HostedTranslationSession session, TranslationChannel channel) {
        this.owner = session;
        this.value = generation;
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public void run() {
        if (this.channel != null) {
            HostedTranslationSession hosted = (HostedTranslationSession) this.owner;
            synchronized (hosted) {
                if (hosted.generation != this.value) {
                    return;
                }
            }
            hosted.connect(this.channel);
            return;
        }
        RealtimeSpeechSession session = (RealtimeSpeechSession) this.owner;
        if (this.kind == 0) {
            synchronized (session) {
                // A later attempt, a ready session or a close already under way makes this
                // timeout stale.
                if (session.timeoutTask != this || session.state != this.value || session.sessionReady
                        || session.closing || session.closed.get()) {
                    return;
                }
                session.fail("同传连接超时（QW_CONNECT_TIMEOUT），请检查网络和连接设置", true);
            }
            return;
        }
        synchronized (session) {
            if (session.finishing) {
                session.closeSession();
                return;
            }
            session.fail("同传连接已关闭（" + this.value + "），请检查网络和连接设置", AudioSink.closeReason(this.value));
        }
    }
}
