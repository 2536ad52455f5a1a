package unnamed;

/**
 * The state SessionService publishes: its live status object, and the copy MainActivity keeps of
 * it after each publishStatus. state is one of IDLE, PREPARING, LISTENING, RECOVERING, STOPPING
 * or ERROR.
 */
public final class SessionState {
    public String state = "IDLE";
    /** The status line under the live controls. */
    public String message = "";
    /** The account line on the account pages. */
    public String accountMessage = "";
    public String sourceText = "";
    public String translatedText = "";
    public String phaseText = "";
    public String accountId = "";
    public String accountName = "";
    public boolean loggedIn;
    public boolean accountBusy;
    public boolean translating;
    public boolean streaming;
    public boolean switching;
    public boolean stopping;
    // Login form values, cleared when the account is signed out or revoked.
    public String username = "";
    public String password = "";
    // The caption output's mode.
    public String outputMode = "";
    public boolean showAlerts;
}
