/*
 * Builds a full-screen splash in code: a SplashBackground filling the frame, a centered column
 * with a large wordmark and an outlined pill badge, and a footer line near the bottom edge. The
 * view is clickable, so touches stop here instead of reaching views beneath it. fadeOut fades it
 * to transparent once and then runs a ViewTask.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvoro.app.MainActivity;

public final class SplashView extends FrameLayout {
    public final SplashBackground backdrop;
    public final LinearLayout brand;
    public boolean dismissed;
    public final TextView footerText;
    public boolean initialized;
    public boolean started;

    public SplashView(MainActivity mainActivity, boolean darkTheme) {
        super(mainActivity);
        // darkTheme only picks the color passed to SplashBackground; the frame's own background
        // color is the same in both themes.
        int color = darkTheme ? -15789804 : -1;
        setBackgroundColor(-16250614);
        setClickable(true);
        // Density converts dp to pixels below; at density 2.0 the badge padding is 28 px across
        // and 12 px down, and the footer margin is 92 px.
        float density = getResources().getDisplayMetrics().density;
        SplashBackground background = new SplashBackground(mainActivity, color);
        this.backdrop = background;
        // -1 is MATCH_PARENT, so the backdrop covers the whole frame; the -2 used later is
        // WRAP_CONTENT.
        addView(background, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(1);
        TextView textView = new TextView(mainActivity);
        textView.setText("txofi");
        textView.setTextColor(-1);
        textView.setTextSize(64.0f);
        textView.setIncludeFontPadding(false);
        textView.setLetterSpacing(-0.04f);
        textView.setTypeface(Typeface.create("sans-serif-black", 0));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(-2, -2));
        TextView textView2 = new TextView(mainActivity);
        textView2.setText("DRIVER");
        textView2.setTextColor(-1);
        textView2.setTextSize(14.0f);
        textView2.setLetterSpacing(0.14f);
        textView2.setTypeface(Typeface.create("sans-serif", 1));
        int round = Math.round(14.0f * density);
        int round2 = Math.round(6.0f * density);
        textView2.setPadding(round, round2, round, round2);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A radius of 999 dp is far larger than half the badge height, so both ends are fully
        // rounded.
        gradientDrawable.setCornerRadius(999.0f * density);
        gradientDrawable.setStroke(Math.round(1.5f * density), -2130706433);
        textView2.setBackground(gradientDrawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = round;
        linearLayout.addView(textView2, layoutParams);
        // Gravity 17 centers the brand column both ways; the footer below uses 80 to sit at the
        // bottom.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2, 17);
        this.brand = linearLayout;
        addView(linearLayout, layoutParams2);
        TextView textView3 = new TextView(mainActivity);
        textView3.setText("Hecho en Bizkaia");
        textView3.setTextColor(-1);
        textView3.setTextSize(15.0f);
        textView3.setTypeface(Typeface.create("sans-serif", 1));
        textView3.setGravity(17);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-1, -2, 80);
        layoutParams3.bottomMargin = Math.round(46.0f * density);
        this.footerText = textView3;
        addView(textView3, layoutParams3);
        // Gives accessibility services one label for the whole splash.
        setContentDescription("Txofi Driver");
    }

    public final void fadeOut() {
        // started turns later calls into no-ops, so the fade and its end action run at most once.
        if (this.started) {
            return;
        }
        this.started = true;
        animate().alpha(0.0f).setDuration(220L).withEndAction(new ViewTask(this, (byte) 1)).start();
    }
}
