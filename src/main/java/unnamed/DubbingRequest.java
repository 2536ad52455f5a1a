package unnamed;

/**
 * Sends one dubbing segment's text to the speech socket of the session, under the generation it
 * was requested in. Posted to the main thread when requested from elsewhere.
 */
public final class DubbingRequest implements Runnable {
    public final AccountClient host;
    public final long generation;
    public final String text;
    public final int kind;

    public DubbingRequest(AccountClient host, long generation, String text, int kind) {
        this.host = host;
        this.generation = generation;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TtsSession.feedText((TtsSession) host.owner, generation, text);
    }
}
