package unnamed;

/**
 * A hosted route chosen for a session: the route id, the target language and voice, the output
 * mode ("text" or "audio") and the budget in micro units, or null for none.
 */
public final class RouteSelection {
    public final int kind;
    public String routeId;
    public String language;
    public String voice;
    public String outputMode;
    public String budgetMicro;

    public RouteSelection(int kind) {
        this.kind = kind;
    }
}
