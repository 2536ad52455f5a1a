/*
 * Applies each animated value to the button's X and Y scale together, so it grows and shrinks
 * evenly.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final TranslateButton view;

    public ScaleUpdateListener(TranslateButton translateButton) {
        view = translateButton;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values; any other type throws ClassCastException.
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        View view = this.view;
        view.setScaleX(floatValue);
        view.setScaleY(floatValue);
    }
}
