/* Immutable left/top/right/bottom inset amounts in pixels. */
package unnamed;

import android.graphics.Insets;

public final class InsetsValue {
    /**
     * One shared zero value; the final fields make sharing it harmless.
     */
    public static final InsetsValue NONE = new InsetsValue(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetsValue(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copies the four sides of a platform Insets.
     */
    public static InsetsValue of(Insets insets) {
        return new InsetsValue(insets.left, insets.top, insets.right, insets.bottom);
    }

    /** The larger amount on each side. */
    public static InsetsValue max(InsetsValue a, InsetsValue b) {
        // Side by side, not by total: (0, 24, 0, 0) and (0, 0, 0, 48) give (0, 24, 0, 48).
        return new InsetsValue(Math.max(a.left, b.left), Math.max(a.top, b.top),
                Math.max(a.right, b.right), Math.max(a.bottom, b.bottom));
    }
}
