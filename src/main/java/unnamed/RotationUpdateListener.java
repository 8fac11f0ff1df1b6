/*
 * Rocks a view about its centre from an animator running 0 to 1 and back. Case 0 is the alarm
 * clock icon, which swings between -12 and +12 degrees like a ringing clock.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class RotationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final byte kind;

    public RotationUpdateListener(View view, byte kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float fraction = (Float) animator.getAnimatedValue();
        switch (kind) {
            case 0:
                view.setRotation(-12f + 24f * fraction);
                break;
            default:
                break;
        }
    }
}
