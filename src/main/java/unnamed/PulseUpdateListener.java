/*
 * Drives an expanding, fading ring from an animator running 0 to 1. Case 0 is the alert's
 * 132 dp ring, which grows from the 84 dp car disc to the 150 dp frame; case 1 is the permission
 * screen's 180 dp ring, which grows from the 92 dp icon disc to its full size. The ring is fully
 * opaque at the start of a cycle and gone at the end.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final byte kind;

    public PulseUpdateListener(View view, byte kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float fraction = (Float) animator.getAnimatedValue();
        float from;
        float to;
        switch (kind) {
            case 0:
                from = 84f / 132f;
                to = 150f / 132f;
                break;
            case 1:
                from = 92f / 180f;
                to = 1f;
                break;
            default:
                return;
        }
        float scale = from + (to - from) * fraction;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(1f - fraction);
    }
}
