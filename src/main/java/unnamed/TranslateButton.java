package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorneto.livetranslator.R;

/**
 * A round start and stop button whose text, icon, colours and pulse animation are rebuilt from a
 * status string and an enabled flag. LISTENING or RECOVERING gives the stop look and starts a
 * pulse; PREPARING or STOPPING gives a preparing label with no icon; any other status gives the
 * play look. updateState remembers its last arguments and returns early when they repeat, so
 * repeated calls don't restart the pulse. Detaching from the window stops the pulse and clears
 * that memory.
 */
public final class TranslateButton extends Button {
    public String state;
    public ValueAnimator pulseAnimator;

    public TranslateButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void updateState(String status, boolean enabled) {
        // The key joins status and flag, for example "LISTENINGtrue", so a change to either one
        // triggers a rebuild.
        String key = status + enabled;
        if (key.equals(this.state)) {
            return;
        }
        this.state = key;
        ValueAnimator valueAnimator = this.pulseAnimator;
        // Any running pulse is cancelled and the scale reset before restyling, so a new look never
        // starts from a mid-pulse scale.
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.pulseAnimator = null;
        }
        setScaleX(1.0f);
        setScaleY(1.0f);
        boolean listening = true;
        boolean preparing = true;
        if (!"LISTENING".equals(status) && !"RECOVERING".equals(status)) {
            listening = false;
        }
        if (!"PREPARING".equals(status) && !"STOPPING".equals(status)) {
            preparing = false;
        }
        setText(listening ? "停止" : preparing ? "准备中" : "开始\n翻译");
        setContentDescription(listening ? "停止翻译" : preparing ? "正在准备翻译" : "开始翻译");
        // A resource id of 0 means no drawable, so the preparing look has no icon.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, preparing ? 0 : listening ? R.drawable.ic_stop : R.drawable.ic_play, 0, 0);
        setCompoundDrawablePadding(LiveTranslatorUtils.dp(getContext(), 8));
        setCompoundDrawableTintList(ColorStateList.valueOf(listening ? -14255272 : -1));
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-10397256, -12947504});
        // Shape 1 is GradientDrawable.OVAL, which makes the button round.
        gradientDrawable.setShape(1);
        if (listening) {
            gradientDrawable.setColor(-262);
            gradientDrawable.setStroke(LiveTranslatorUtils.dp(getContext(), 4), -14255272);
            setTextColor(-14255272);
        } else {
            setTextColor(-1);
            // A disabled button that is not listening replaces the gradient with a flat colour; an
            // enabled one keeps the gradient.
            if (!enabled) {
                gradientDrawable.setColor(-9738401);
            }
        }
        setBackground(new RippleDrawable(ColorStateList.valueOf(822083583), gradientDrawable, null));
        // The pulse runs only while listening and only when system animations are enabled.
        if (listening && ValueAnimator.areAnimatorsEnabled()) {
            ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 1.035f);
            this.pulseAnimator = animator;
            animator.setDuration(1200L);
            // Repeat mode 2 is REVERSE and a count of -1 is INFINITE, so the scale moves from 1.0
            // to 1.035 and back, 1200 ms each way, until cancelled.
            this.pulseAnimator.setRepeatMode(2);
            this.pulseAnimator.setRepeatCount(-1);
            this.pulseAnimator.addUpdateListener(new ScaleUpdateListener(this));
            this.pulseAnimator.start();
        }
    }

    @Override // android.widget.TextView, android.view.View
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.pulseAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.pulseAnimator = null;
        }
        // Clearing the key makes the next updateState restyle the button even with the same
        // arguments after it is attached again.
        this.state = null;
        setScaleX(1.0f);
        setScaleY(1.0f);
        super.onDetachedFromWindow();
    }
}
