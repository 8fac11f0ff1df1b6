/*
 * Builds a full-screen splash in code: a SplashBackground filling the frame, a centered column
 * with a large wordmark and an outlined pill badge, and a footer line near the bottom edge. The
 * view is clickable, so touches stop here instead of reaching views beneath it. fadeOut fades it
 * to transparent once and then runs a RemoveSplashTask.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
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
        int color = darkTheme ? 0xFF0F1114 : 0xFFFFFFFF;
        setBackgroundColor(0xFF08090A);
        setClickable(true);
        // Density converts dp to pixels below; at density 2.0 the badge padding is 28 px across
        // and 12 px down, and the footer margin is 92 px.
        float density = getResources().getDisplayMetrics().density;
        SplashBackground background = new SplashBackground(mainActivity, color);
        this.backdrop = background;
        // The backdrop covers the whole frame.
        addView(background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(mainActivity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView wordmark = new TextView(mainActivity);
        wordmark.setText("txofi");
        wordmark.setTextColor(0xFFFFFFFF);
        wordmark.setTextSize(64.0f);
        wordmark.setIncludeFontPadding(false);
        wordmark.setLetterSpacing(-0.04f);
        wordmark.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        column.addView(wordmark, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView badge = new TextView(mainActivity);
        badge.setText("DRIVER");
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(14.0f);
        badge.setLetterSpacing(0.14f);
        badge.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        int paddingX = Math.round(14.0f * density);
        int paddingY = Math.round(6.0f * density);
        badge.setPadding(paddingX, paddingY, paddingX, paddingY);
        GradientDrawable badgeOutline = new GradientDrawable();
        // A radius of 999 dp is far larger than half the badge height, so both ends are fully
        // rounded.
        badgeOutline.setCornerRadius(999.0f * density);
        badgeOutline.setStroke(Math.round(1.5f * density), 0x80FFFFFF);
        badge.setBackground(badgeOutline);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.topMargin = paddingX;
        column.addView(badge, badgeParams);
        // The brand column is centred both ways; the footer below sits at the bottom.
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        this.brand = column;
        addView(column, brandParams);
        TextView footer = new TextView(mainActivity);
        footer.setText("Hecho en Bizkaia");
        footer.setTextColor(0xFFFFFFFF);
        footer.setTextSize(15.0f);
        footer.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        footer.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        footerParams.bottomMargin = Math.round(46.0f * density);
        this.footerText = footer;
        addView(footer, footerParams);
        // Gives accessibility services one label for the whole splash.
        setContentDescription("Txofi Driver");
    }

    public final void fadeOut() {
        // started turns later calls into no-ops, so the fade and its end action run at most once.
        if (this.started) {
            return;
        }
        this.started = true;
        animate().alpha(0.0f).setDuration(220L).withEndAction(new RemoveSplashTask(this, (byte) 1)).start();
    }
}
