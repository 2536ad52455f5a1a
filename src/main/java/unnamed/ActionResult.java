package unnamed;

/**
 * The result a handler returns when it has nothing more to report; kind names the handler.
 */
public final class ActionResult {
    public final int kind;

    public ActionResult(int kind) {
        this.kind = kind;
    }
}
