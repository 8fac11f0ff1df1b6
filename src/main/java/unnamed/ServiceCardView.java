/*
 * Draws a round card for a tracked ride: a background disc, a ring with a progress arc, an inner
 * disc with either a text label or a car icon, and an optional badge at the lower right. refresh
 * reads the ride service from the model, works out collected state, badge text, progress and
 * colors, stores them in fields, then invalidates. onDraw only reads those fields. Until refresh
 * runs, the card shows a 0.75 arc, the label and no badge.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvoro.app.Seguimiento;
import com.txofi.conductor.R;

public final class ServiceCardView extends View {
    public final RideOverlay model;
    public final boolean dark;
    public final String label;
    /**
     * An empty string means onDraw draws no badge.
     */
    public String badgeText;
    public boolean collected;
    /**
     * Fraction of the ring that is filled; onDraw sweeps progress * 360 degrees from the top.
     */
    public float progress;
    public final Paint backgroundPaint;
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final Paint innerPaint;
    public final Paint labelPaint;
    public final Paint accentPaint;
    public final Paint badgePaint;
    public final Paint badgeTextPaint;
    public final RectF progressRect = new RectF();
    public final RectF badgeRect = new RectF();
    public final Drawable icon;

    public ServiceCardView(RideOverlay model, Context context, boolean isDarkMode) {
        super(context);
        this.model = model;
        // Anti-aliasing smooths the circle, arc and text edges.
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.label = "tx";
        this.progress = 0.75f;
        this.badgeText = "";
        this.dark = isDarkMode;
        // The background, label, badge outline and icon use one color per mode, while the inner
        // disc gets a different one.
        this.backgroundPaint.setColor(isDarkMode ? -15789804 : -1);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setColor(isDarkMode ? -14012875 : -1644309);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
        this.innerPaint.setColor(isDarkMode ? -723466 : -16250614);
        this.labelPaint.setColor(isDarkMode ? -15789804 : -1);
        this.labelPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.badgeTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        this.badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        this.badgePaint.setColor(isDarkMode ? -15789804 : -1);
        Drawable newDrawable = context.getDrawable(R.drawable.ic_coche);
        // mutate() gives this view its own drawable state, so the tint below does not change other
        // users of the same icon.
        this.icon = newDrawable.mutate();
        this.icon.setTint(isDarkMode ? -15789804 : -1);
        setElevation(model.dp(10.0f));
        setOutlineProvider(new CardOutlineProvider(this));
        setContentDescription("Ver u ocultar la tarjeta del servicio");
    }

    public final void refresh() {
        Seguimiento seguimiento = this.model.service;
        // Calling equals on the literal keeps a null phase from throwing; it simply counts as not
        // collected.
        this.collected = "recogido".equals(seguimiento.fase);
        int estimateMinutes = seguimiento.estimateMinutes();
        // The signal counts as lost when either the connection-lost or the GPS-lost timestamp is
        // positive.
        boolean signalLost = seguimiento.conexionPerdidaDesde > 0 || seguimiento.gpsPerdidoDesde > 0;
        // Badge precedence: "!" when the signal is lost; otherwise minutes with an apostrophe, for
        // example 7 gives "7'", but only with an estimate and no arrival time or final summary;
        // otherwise empty, which hides the badge.
        this.badgeText = signalLost ? "!" : estimateMinutes >= 0 && seguimiento.enPuntoT <= 0 && seguimiento.terminado == null ? estimateMinutes + "'" : "";
        if (estimateMinutes >= 0) {
            // Progress rises as the estimate falls over a 30-minute scale: 15 minutes gives 0.5, 0
            // gives 1, and 30 or more gives the 0.08 floor, so part of the arc always shows.
            this.progress = Math.max(0.08f, Math.min(1.0f, 1.0f - estimateMinutes / 30.0f));
        } else {
            // With no estimate, the ring is full once the ride has arrived or has a summary, and
            // otherwise stays at the default 0.75.
            this.progress = (seguimiento.enPuntoT > 0 || seguimiento.terminado != null) ? 1.0f : 0.75f;
        }
        int normalColor = this.dark ? -11746422 : -15368131;
        int collectedColor = this.dark ? -723466 : -16250614;
        int arcColor = this.collected ? collectedColor : normalColor;
        this.progressPaint.setColor(arcColor);
        Paint paint = this.accentPaint;
        // The accent color fills the badge; collectedColor is reused here, so the accent equals
        // the arc color unless the signal is lost, in which case it takes a separate fixed color.
        if (signalLost) {
            collectedColor = -4959479;
        } else if (!this.collected) {
            collectedColor = arcColor;
        }
        paint.setColor(collectedColor);
        Paint textPaint = this.badgeTextPaint;
        // The badge text takes the dark-mode color only in dark mode with the signal intact;
        // otherwise it uses the other value.
        textPaint.setColor(!signalLost && this.dark ? -15789804 : -1);
        // Schedules onDraw so the new fields are painted.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Every size is in dp scaled by density; the card disc is 62 dp, so at density 2 it is 124
        // px wide with its center at 62.
        float density = getResources().getDisplayMetrics().density;
        float size = 62.0f * density;
        float center = size / 2.0f;
        canvas.drawCircle(center, center, center, this.backgroundPaint);
        float strokeWidth = 4.0f * density;
        // A 27.5 dp radius with a 4 dp stroke covers 25.5 to 29.5 dp from the center, inside the
        // 31 dp disc and outside the 23 dp inner disc.
        float ringRadius = 27.5f * density;
        this.trackPaint.setStrokeWidth(strokeWidth);
        this.progressPaint.setStrokeWidth(strokeWidth);
        float ringStart = center - ringRadius;
        float ringEnd = center + ringRadius;
        this.progressRect.set(ringStart, ringStart, ringEnd, ringEnd);
        canvas.drawCircle(center, center, ringRadius, this.trackPaint);
        // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise; the default 0.75 draws
        // 270 degrees.
        canvas.drawArc(this.progressRect, -90.0f, this.progress * 360.0f, false, this.progressPaint);
        canvas.drawCircle(center, center, center - (8.0f * density), this.innerPaint);
        if (this.collected) {
            int iconSize = Math.round(density * 22.0f);
            // Centers a 22 dp icon; at density 2 it is 44 px and starts at round(62 - 22) = 40.
            int iconStart = Math.round(center - (iconSize / 2.0f));
            this.icon.setBounds(iconStart, iconStart, iconStart + iconSize, iconSize + iconStart);
            this.icon.draw(canvas);
        } else {
            Paint paint = this.labelPaint;
            paint.setTextSize(density * 15.0f);
            // Subtracting half of descent + ascent, which is usually negative, moves the baseline
            // down so the text is vertically centered.
            canvas.drawText(this.label, center, center - ((paint.descent() + paint.ascent()) / 2.0f), paint);
        }
        if (!this.badgeText.isEmpty()) {
            Paint textPaint = this.badgeTextPaint;
            float badgeHeight = 22.0f * density;
            float textSize = 11.0f * density;
            textPaint.setTextSize(textSize);
            float horizontalPadding = 12.0f * density;
            float textWidth = textPaint.measureText(this.badgeText);
            // The badge's right edge sits one stroke width past the 62 dp disc and its bottom 2 dp
            // below it, so the badge overhangs the lower right corner.
            float badgeRight = strokeWidth + size;
            // The width is never less than the height, so a short text like "!" gives a circle; at
            // density 1, 20 px of text gives max(22, 32) = 32.
            float badgeWidth = Math.max(badgeHeight, textWidth + horizontalPadding);
            float border = 2.0f * density;
            float badgeBottom = size + border;
            this.badgeRect.set(badgeRight - badgeWidth, badgeBottom - badgeHeight, badgeRight, badgeBottom);
            canvas.drawRoundRect(this.badgeRect, badgeHeight / 2.0f, badgeHeight / 2.0f, this.badgePaint);
            // After a 2 dp inset, the accent fill sits inside a 2 dp rim in the badge color, and
            // the corner radius stays the same.
            this.badgeRect.inset(border, border);
            canvas.drawRoundRect(this.badgeRect, badgeHeight / 2.0f, badgeHeight / 2.0f, this.accentPaint);
            String text = this.badgeText;
            float centerX = this.badgeRect.centerX();
            canvas.drawText(text, centerX, this.badgeRect.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2.0f), textPaint);
        }
    }
}
