/*
 * Immutable rectangle with origin and size; equals and hashCode compare all four ints, so
 * viewports with equal fields behave as the same map or set key.
 */
package unnamed;

public final class ViewPort {

    public final int x;
    public final int y;
    public final int width;

    public ViewPort(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Declared after the constructor, but it is still a final field that the constructor assigns.
     */
    public final int height;

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ViewPort))
            return false;
        ViewPort viewport = (ViewPort) other;
        if (x != viewport.x)
            return false;
        if (y != viewport.y)
            return false;
        if (width != viewport.width)
            return false;
        return height == viewport.height;
    }

    @Override
    public final int hashCode() {
        // Folds x, y, width, height in that order with multiplier 31; e.g. (0,0,1,1) gives 0, 0,
        // 1, then 1*31+1 = 32.
        int result = Integer.hashCode(x);
        result = result * 31 + Integer.hashCode(y);
        result = result * 31 + Integer.hashCode(width);
        result = result * 31 + Integer.hashCode(height);
        return result;
    }

    @Override
    public final String toString() {
        return "ViewPort(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
