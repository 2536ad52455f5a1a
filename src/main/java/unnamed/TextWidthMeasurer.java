package unnamed;

import android.text.TextPaint;

import java.util.function.ToDoubleFunction;

/**
 * Returns the rendered width of a String in this paint; other inputs throw ClassCastException.
 */
public final class TextWidthMeasurer implements ToDoubleFunction {

    public final TextPaint paint;

    public TextWidthMeasurer(TextPaint textPaint) {
        this.paint = textPaint;
    }

    @Override
    public final double applyAsDouble(Object o) {
        return this.paint.measureText((String) o);
    }

}
