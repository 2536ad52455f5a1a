/*
 * Runnable that, when run, passes its stored data and extras JSON objects to the owner's
 * showMembershipConfirm. The kind value picks the switch branch, but the case 0 branch and the
 * default branch make the same call.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonResultTask implements Runnable {
    public final int kind;
    public final SupportPanel owner;
    public final JSONObject data;
    public final JSONObject extras;

    public JsonResultTask(SupportPanel owner, JSONObject data, JSONObject extras, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.extras = extras;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.showMembershipConfirm(data, extras);
                return;

            default:
                owner.showMembershipConfirm(data, extras);
        }
    }
}
