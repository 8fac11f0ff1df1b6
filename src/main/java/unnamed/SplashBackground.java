/* The splash's backdrop: a view that fills its bounds with the theme's colour. */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class SplashBackground extends View {
    public final int color;

    public SplashBackground(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }
}
