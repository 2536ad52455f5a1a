package unnamed;

/**
 * The owner whose suspend functions the resume frames re-enter (each takes the frame last), and
 * the receiver of the frames and errors a FrameDispatcher reads.
 */
public interface Callbacks {
    Object translate(Object input, Connector continuation);

    Object invoke(Object input, Connector continuation);

    Object invoke(Object first, Object second, Connector continuation);

    Object process(Object input, Connector continuation);

    Object awaitSelect(Object first, Object second, Connector continuation);

    Object runSuspend(Object input, Connector continuation);

    Object handle(Object input, Connector continuation);

    Object execute(Object input, Connector continuation);

    void onFrame(Frame frame);

    void onError(Throwable error);
}
