/*
 * Turns orientation sensor readings into quarter-turn angles. An angle is stored in a StatusRecord
 * only if it is new and matches the display rotation.
 */
package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

public final class RotationWatcher extends OrientationEventListener {
    public final StatusRecord state;

    public final Context context;

    public RotationWatcher(StatusRecord state, Context context, Context ctx, RequestHandler2 listener) {
        super(context, 3);
        this.state = state;
        this.context = ctx;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, 350 gives 0, and the
        // unknown value -1 also gives 0.
        int rotation = ((((orientation + 45) / 90) % 4) * 90);
        StatusRecord stateMachine = this.state;
        if (stateMachine.code != rotation) {
            int displayRotation = ResultHelper.getDisplayRotation(this.context);
            // The display value is shifted back a quarter turn, with 0 wrapping to 270, so a
            // display value of 90 accepts sensor angle 0.
            displayRotation = (displayRotation == 0)? 270 : displayRotation - 90;

            if (displayRotation == rotation) {
                stateMachine.code = rotation;
            }
        }
    }
}
