/*
 * The splash's backdrop: the theme's colour as a faint glow over the splash's dark frame, so the
 * white texts stay readable in both themes. It starts hidden, and the 520 ms step
 * (ResponseCallback 1) fades it in.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public final class SplashBackground extends View {
    /** Opacity of the glow at its centre, out of 255. */
    private static final int GLOW_ALPHA = 0x26;
    public final int color;
    private final Paint paint = new Paint();

    public SplashBackground(Context context, int color) {
        super(context);
        this.color = color;
        setAlpha(0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int glow = (GLOW_ALPHA << 24) | (color & 0xFFFFFF);
        paint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(1f, Math.max(w, h) / 2f), glow,
                color & 0xFFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
