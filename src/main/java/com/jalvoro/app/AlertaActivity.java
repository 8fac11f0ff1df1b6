/*
 * Builds a full-screen alert entirely in code from the extras of the intent that opens it.
 * onCreate sets window flags, records this instance in a static weak reference and calls buildUi;
 * onNewIntent calls buildUi again, so one instance is reused and redrawn rather than stacked.
 * buildUi picks one of two layouts: an alarm card when the "alarma" extra is present, otherwise an
 * assignment card with pulsing rings. Both layouts end with an open button tied to a SyncRunnable
 * and a later button tied to a DismissAction. Started animators and pending main-thread callbacks
 * are the shared state that buildUi and onDestroy cancel.
 */
package com.jalvoro.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.txofi.conductor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.BaseActivity;
import unnamed.Api30WindowController;
import unnamed.Api35WindowController;
import unnamed.DismissAction;
import unnamed.LaterClickListener;
import unnamed.LegacyWindowController;
import unnamed.OpenClickListener;
import unnamed.PaddingInsetsListener;
import unnamed.PulseUpdateListener;
import unnamed.RotationUpdateListener;
import unnamed.SyncRunnable;
import unnamed.Theme;
import unnamed.ThemeProvider;
import unnamed.WindowFlags;
import unnamed.WindowInsetsListenerUtil;

/**
 * Each buildUi call replaces the whole content view, so every field below is reset or rebuilt per
 * intent rather than once per instance.
 */
public class AlertaActivity extends BaseActivity {
    public static final ConcurrentHashMap alertMap = new ConcurrentHashMap<>();
    /**
     * Holds the live instance without keeping it from being garbage-collected; onDestroy clears it
     * only if it still points at the instance being destroyed.
     */
    public static WeakReference currentActivity = new WeakReference<>(null);
    /**
     * Null selects the assignment layout; any non-null value selects the alarm layout and arms the
     * delayed dismissal.
     */
    public String alarmId;
    public Theme theme;
    /**
     * Collects every animator started by buildUi so a rebuild or onDestroy can cancel them.
     */
    public final ArrayList animators = new ArrayList();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread. Clearing it with a null
     * token removes every pending callback at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns a new params object on each call, so views never share one mutable instance. Only
     * the top margin is set, and it is in pixels, so callers pass dp(...) rather than a raw dp
     * count.
     */
    public static LinearLayout.LayoutParams marginParams(int topMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin;
        return layoutParams;
    }

    /**
     * A backgroundColor of 0 means no background at all, which is how the alarm layout's
     * borderless later button is made. The label doubles as the content description, and the
     * platform selector drawable is set as the foreground.
     */
    public final TextView createButton(String text, int backgroundColor, int textColor, int textSize) {
        TextView button = createText(textSize, textColor, text, true);
        button.setGravity(Gravity.CENTER);
        if (backgroundColor != 0) {
            button.setBackground(roundedBackground(backgroundColor, 16));
        }
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(text);
        button.setForeground(getDrawable(android.R.drawable.list_selector_background));
        return button;
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest int. For example, at
     * density 2.75, dp(10) is 27.5, which rounds to 28.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Safe to call repeatedly: it first tears down the previous build's animators and callbacks.
     * Without that, old animators would keep running on detached views and the previous delayed
     * DismissAction could still fire against new content.
     */
    public final void buildUi(Intent intent) {
        Iterator it = this.animators.iterator();
        while (it.hasNext()) {
            ((ValueAnimator) it.next()).cancel();
        }
        this.animators.clear();
        this.handler.removeCallbacksAndMessages(null);
        // A missing bundle becomes an empty one, so every later getString call falls back to its
        // default value or returns null instead of throwing.
        Bundle data = intent.getBundleExtra("datos");
        if (data == null) {
            data = new Bundle();
        }
        this.alarmId = intent.getStringExtra("alarma");
        this.theme = new Theme(ThemeProvider.isDark(this));
        int noticeId = intent.getIntExtra("aviso", 0);
        String url = data.getString("url");
        // The status bar always takes topColor. The navigation bar takes topColor for the solid
        // alarm background, or bottomColor to match the lower end of the gradient.
        int bottomColor = this.theme.dark ? 0xFF24282E : 0xFFF1F3F5;
        int topColor = this.theme.dark ? 0xFF0F1114 : 0xFFFFFFFF;
        getWindow().setStatusBarColor(topColor);
        getWindow().setNavigationBarColor(this.alarmId != null ? topColor : bottomColor);
        Window statusWindow = getWindow();
        getWindow().getDecorView();
        // The same SDK-based choice of controller is made twice, once for status icons and once
        // for navigation icons. On a light theme both setters receive true.
        int statusSdk = Build.VERSION.SDK_INT;
        (statusSdk >= 35 ? new Api35WindowController(statusWindow) : statusSdk >= 30 ? new Api30WindowController(statusWindow) : new LegacyWindowController(statusWindow)).setLightStatusBars(!this.theme.dark);
        Window navigationWindow = getWindow();
        getWindow().getDecorView();
        int navigationSdk = Build.VERSION.SDK_INT;
        (navigationSdk >= 35 ? new Api35WindowController(navigationWindow) : navigationSdk >= 30 ? new Api30WindowController(navigationWindow) : new LegacyWindowController(navigationWindow)).setLightNavigationBars(!this.theme.dark);
        FrameLayout frameLayout = new FrameLayout(this);
        if (this.alarmId != null) {
            frameLayout.setBackgroundColor(topColor);
        } else {
            frameLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, bottomColor}));
        }
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // fillViewport lets the column stretch to the screen height, so the weighted spacer views
        // added later can push the buttons to the bottom when content is short.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(linearLayout);
        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both actions are created once per build and shared by the two buttons of whichever
        // branch runs. url may be null when the bundle has no "url".
        SyncRunnable syncRunnable = new SyncRunnable(this, noticeId, url, (byte) 0);
        DismissAction dismissAction = new DismissAction(this, (byte) 0);
        if (this.alarmId != null) {
            String type = data.getString("tipo", "");
            // Only the exact strings "no_llego_oferta" and "no_llego" set these flags; any other
            // "tipo", including the empty default, leaves both false and falls through to the
            // clock icon and the bundle's own "titulo".
            boolean isOffer = "no_llego_oferta".equals(type);
            boolean isTurn = "no_llego".equals(type);
            String title = data.getString("titulo", "");
            String text = data.getString("texto", "");
            // Only the offer type gets a default sender; for other types an absent "de" stays
            // empty, and the sender line is skipped.
            String sender = data.getString("de", isOffer ? "Aviso de la central" : "");
            if (!sender.isEmpty()) {
                linearLayout.addView(createText(12, this.theme.textSecondary, sender + " · ahora", true));
            }
            if (isTurn) {
                TextView badgeView = createText(12, this.theme.textPrimary, "●  " + data.getString("detalle", title), true);
                badgeView.setPadding(dp(10), dp(4), dp(10), dp(4));
                // A 999 dp radius is far more than half the badge height, so the ends come out
                // fully rounded whatever the text length.
                badgeView.setBackground(roundedBackground(this.theme.dark ? 0xFF3A1714 : 0xFFFDECEA, 999));
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.topMargin = dp(20);
                linearLayout.addView(badgeView, badgeParams);
            } else {
                ImageView clockView = new ImageView(this);
                clockView.setImageResource(R.drawable.ic_reloj);
                clockView.setColorFilter(this.theme.tint);
                clockView.setPadding(dp(17), dp(17), dp(17), dp(17));
                clockView.setBackground(roundedBackground(this.theme.dark ? 0xFF3A2A10 : 0xFFFFF3DC, 18));
                LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(dp(64), dp(64));
                clockParams.topMargin = dp(24);
                linearLayout.addView(clockView, clockParams);
                ValueAnimator clockAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                clockAnimator.setDuration(1000L);
                // The animator is kept in the list, so it is cancelled on rebuild or destroy
                // rather than running on a detached view.
                clockAnimator.setRepeatCount(ValueAnimator.INFINITE);
                clockAnimator.setRepeatMode(ValueAnimator.REVERSE);
                clockAnimator.addUpdateListener(new RotationUpdateListener(clockView, (byte) 0));
                clockAnimator.start();
                this.animators.add(clockAnimator);
            }
            // The offer and turn types use fixed titles; only the remaining types show the
            // bundle's "titulo", which may be empty.
            TextView titleView = createText(40, this.theme.accent, isOffer ? "¿Puedes cogerlo?" : isTurn ? "Te toca a ti" : title, true);
            titleView.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
            titleView.setLetterSpacing(-0.04f);
            titleView.setLineSpacing(0.0f, 0.95f);
            linearLayout.addView(titleView, marginParams(dp(isTurn ? 14 : 18)));
            if (!text.isEmpty()) {
                linearLayout.addView(createText(17, this.theme.textSecondary, text, false), marginParams(dp(10)));
            }
            String time = data.getString("hora", "");
            String origin = data.getString("origen", "");
            String destination = data.getString("destino", "");
            // The card appears when at least one of time or origin is present. The destination
            // alone never shows it, and it is only appended with an arrow when origin is also
            // present.
            if (!time.isEmpty() || !origin.isEmpty()) {
                LinearLayout tripCard = new LinearLayout(this);
                tripCard.setOrientation(LinearLayout.VERTICAL);
                tripCard.setPadding(dp(16), dp(14), dp(16), dp(14));
                tripCard.setBackground(roundedBackground(this.theme.card, 18));
                if (!time.isEmpty()) {
                    // Only the part after the last '·' is the clock time
                    int separator = time.lastIndexOf('·');
                    tripCard.addView(createText(16, this.theme.accent, "Recogida a las " + (separator >= 0 ? time.substring(separator + 1).trim() : time), true));
                }
                if (!origin.isEmpty()) {
                    tripCard.addView(createText(15, this.theme.textSecondary, origin + (!destination.isEmpty() ? " → " + destination : ""), false), marginParams(dp(4)));
                }
                String code = data.getString("codigo");
                if (code != null) {
                    tripCard.addView(createText(13, this.theme.textMuted, code, false), marginParams(dp(6)));
                }
                linearLayout.addView(tripCard, marginParams(dp(18)));
            }
            // A zero-height view with weight 1 takes up all spare vertical space, pinning the
            // buttons below to the bottom of the screen.
            linearLayout.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
            String openLabel = isOffer ? "Ver el aviso" : "Ver";
            boolean dark = this.theme.dark;
            int buttonColor = this.theme.accent;
            int buttonTextColor = 0xFF0F1114;
            // Dark themes use the accent fill with a fixed text color; light themes swap both for
            // fixed values.
            if (!dark) {
                buttonColor = 0xFF08090A;
                buttonTextColor = 0xFFFFFFFF;
            }
            TextView openButton = createButton(openLabel, buttonColor, buttonTextColor, 17);
            // The byte argument is 0 here and 1 in the assignment branch, so the same listener
            // classes are built with different arguments per layout.
            openButton.setOnClickListener(new OpenClickListener(syncRunnable, (byte) 0));
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
            openParams.topMargin = dp(24);
            linearLayout.addView(openButton, openParams);
            TextView laterButton = createButton(isOffer ? "Ahora no" : "Más tarde", 0, this.theme.textSecondary, 16);
            laterButton.setOnClickListener(new LaterClickListener(dismissAction, (byte) 0));
            LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            laterParams.topMargin = dp(8);
            linearLayout.addView(laterButton, laterParams);
        } else {
            // The type defaults to "servicio", so only an explicit "reserva" switches the label,
            // amount and subtitle handling to the reservation path.
            boolean isReservation = "reserva".equals(data.getString("tipo", "servicio"));
            FrameLayout iconFrame = new FrameLayout(this);
            int ring = 0;
            // Exactly two rings are drawn. The second starts 1200 ms later, half of the 2400 ms
            // duration, so the two run half a cycle apart. Both begin at alpha 0, so neither shows
            // as a static ring before its own animator starts.
            while (ring < 2) {
                View ringView = new View(this);
                GradientDrawable ringDrawable = new GradientDrawable();
                ringDrawable.setShape(GradientDrawable.OVAL);
                ringDrawable.setStroke(dp(2), this.theme.border);
                ringView.setBackground(ringDrawable);
                // The rings are 132 dp and the car icon is 84 dp, both centred in a 150 dp frame,
                // leaving room for the rings around the icon.
                iconFrame.addView(ringView, new FrameLayout.LayoutParams(dp(132), dp(132), Gravity.CENTER));
                ValueAnimator ringAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                ringAnimator.setDuration(2400L);
                ringAnimator.setStartDelay(ring * 1200);
                ringAnimator.setRepeatCount(ValueAnimator.INFINITE);
                ringAnimator.addUpdateListener(new PulseUpdateListener(ringView, (byte) 0));
                ringView.setAlpha(0.0f);
                ringAnimator.start();
                this.animators.add(ringAnimator);
                ring++;
            }
            ImageView carView = new ImageView(this);
            carView.setImageResource(R.drawable.ic_coche);
            carView.setColorFilter(this.theme.dark ? 0xFF0F1114 : 0xFFFFFFFF);
            carView.setPadding(dp(23), dp(23), dp(23), dp(23));
            boolean darkIcon = this.theme.dark;
            int iconColor = this.theme.accent;
            if (!darkIcon) {
                iconColor = 0xFF08090A;
            }
            GradientDrawable iconDrawable = new GradientDrawable();
            iconDrawable.setShape(GradientDrawable.OVAL);
            iconDrawable.setColor(iconColor);
            carView.setBackground(iconDrawable);
            iconFrame.addView(carView, new FrameLayout.LayoutParams(dp(84), dp(84), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(150), dp(150));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(iconFrame, iconParams);
            TextView labelView = createText(13, this.theme.border, isReservation ? "RESERVA NUEVA" : "SERVICIO ASIGNADO", true);
            labelView.setLetterSpacing(0.08f);
            labelView.setGravity(Gravity.CENTER);
            linearLayout.addView(labelView, marginParams(dp(18)));
            String amount = data.getString("importe");
            String time = data.getString("hora", "");
            // The bundle's "importe" is kept only for a reservation that has one. Otherwise the
            // big text shows the clock part of "hora". For example, with tipo "servicio" and hora
            // "Hoy · 18:45", the amount shown is "18:45" even if "importe" is set.
            if (amount == null || !isReservation) {
                // Only the part after the last '·' is the clock time
                int separator = time.lastIndexOf('·');
                if (separator >= 0) {
                    amount = time.substring(separator + 1).trim();
                } else {
                    amount = time;
                }
            }
            TextView amountView = createText(54, this.theme.accent, amount, true);
            amountView.setGravity(Gravity.CENTER);
            amountView.setLetterSpacing(-0.03f);
            amountView.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
            linearLayout.addView(amountView, marginParams(dp(4)));
            // "subtitulo" takes priority, then "pago", then empty, in which case no subtitle view
            // is added.
            String subtitle = data.getString("subtitulo", data.getString("pago", ""));
            if (!subtitle.isEmpty()) {
                // The paid colour applies only when the subtitle starts with "Pagad" on a
                // reservation; the same text on a plain service uses textSecondary.
                TextView subtitleView = createText(15, (subtitle.startsWith("Pagad") && isReservation) ? this.theme.paid : this.theme.textSecondary, subtitle, true);
                subtitleView.setGravity(Gravity.CENTER);
                linearLayout.addView(subtitleView, marginParams(dp(8)));
            }
            LinearLayout tripCard = new LinearLayout(this);
            tripCard.setOrientation(LinearLayout.VERTICAL);
            tripCard.setPadding(dp(18), dp(16), dp(18), dp(16));
            GradientDrawable cardBackground = roundedBackground(this.theme.dark ? 0xFF0F1114 : 0xFFFFFFFF, 22);
            cardBackground.setStroke(dp(1), this.theme.dark ? 0xFF2A2E35 : 0xFFE6E8EB);
            tripCard.setBackground(cardBackground);
            // Elevation is added only on light themes; dark themes rely on the stroke drawn above.
            if (!this.theme.dark) {
                tripCard.setElevation(dp(3));
            }
            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            // The time gets weight 1, so the optional distance text is pushed to the far end of
            // the row. Unlike the big amount, the full "hora" string is shown here, separator
            // included.
            headerRow.addView(createText(15, this.theme.accent, time, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            String distance = data.getString("km");
            if (distance != null) {
                headerRow.addView(createText(13, this.theme.textMuted, distance, false));
            }
            tripCard.addView(headerRow);
            // A new divider is created for each use, because a view can have only one parent.
            tripCard.addView(createDivider());
            String origin = data.getString("origen", "");
            String destination = data.getString("destino", "");
            LinearLayout routeRow = new LinearLayout(this);
            LinearLayout routeLine = new LinearLayout(this);
            routeLine.setOrientation(LinearLayout.VERTICAL);
            routeLine.setGravity(Gravity.CENTER_HORIZONTAL);
            routeLine.setPadding(0, dp(6), 0, dp(6));
            View startDot = new View(this);
            int dotColor = this.theme.accent;
            GradientDrawable startDrawable = new GradientDrawable();
            startDrawable.setShape(GradientDrawable.OVAL);
            startDrawable.setColor(dotColor);
            startDot.setBackground(startDrawable);
            routeLine.addView(startDot, new LinearLayout.LayoutParams(dp(10), dp(10)));
            View connector = new View(this);
            connector.setBackgroundColor(this.theme.dark ? 0xFF3A3F47 : 0xFFD5D9DE);
            // A zero-height connector with weight 1 fills the height of routeLine left between the
            // two 10 dp dots, so the line stretches with the route text.
            routeLine.addView(connector, new LinearLayout.LayoutParams(dp(2), 0, 1.0f));
            View endDot = new View(this);
            // The start dot is an oval and the end dot uses a 2 dp corner radius, which
            // distinguishes origin from destination.
            endDot.setBackground(roundedBackground(this.theme.accent, 2));
            routeLine.addView(endDot, new LinearLayout.LayoutParams(dp(10), dp(10)));
            routeRow.addView(routeLine, new LinearLayout.LayoutParams(dp(10), ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout routeTexts = new LinearLayout(this);
            routeTexts.setOrientation(LinearLayout.VERTICAL);
            routeTexts.setPadding(dp(10), 0, 0, 0);
            routeTexts.addView(createText(16, this.theme.accent, origin, true));
            TextView destinationView = createText(16, this.theme.accent, destination, true);
            LinearLayout.LayoutParams destinationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            destinationParams.topMargin = dp(10);
            routeTexts.addView(destinationView, destinationParams);
            routeRow.addView(routeTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            tripCard.addView(routeRow);
            // "pasajero" falls back to "detalle" and can still be null. The detail row appears if
            // either the passenger or "codigo" is present, and a null passenger is replaced with
            // "" before becoming text.
            String passenger = data.getString("pasajero", data.getString("detalle"));
            String code = data.getString("codigo");
            if (passenger != null || code != null) {
                tripCard.addView(createDivider());
                LinearLayout detailRow = new LinearLayout(this);
                if (passenger == null) {
                    passenger = "";
                }
                detailRow.addView(createText(14, this.theme.dark ? 0xFFC4C9D0 : 0xFF3A3F46, passenger, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                if (code != null) {
                    detailRow.addView(createText(14, this.theme.textMuted, code, false));
                }
                tripCard.addView(detailRow);
            }
            linearLayout.addView(tripCard, marginParams(dp(26)));
            linearLayout.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
            String openLabel = isReservation ? "Ver reserva" : "Ver servicio";
            boolean darkButton = this.theme.dark;
            int buttonColor = this.theme.accent;
            int buttonTextColor = 0xFF0F1114;
            if (!darkButton) {
                buttonColor = 0xFF08090A;
                buttonTextColor = 0xFFFFFFFF;
            }
            TextView openButton = createButton(openLabel, buttonColor, buttonTextColor, 18);
            openButton.setOnClickListener(new OpenClickListener(syncRunnable, (byte) 1));
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62));
            openParams.topMargin = dp(24);
            linearLayout.addView(openButton, openParams);
            TextView laterButton = createButton("Más tarde", this.theme.buttonSecondary, this.theme.accent, 16);
            laterButton.setOnClickListener(new LaterClickListener(dismissAction, (byte) 1));
            LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
            laterParams.topMargin = dp(12);
            linearLayout.addView(laterButton, laterParams);
        }
        // setContentView replaces any layout from an earlier build, so onNewIntent leaves no
        // duplicate views behind.
        setContentView(frameLayout);
        int initialPaddingBottom = dp(20);
        // The listener is given the content column and an initial bottom padding of 20 dp.
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(initialPaddingBottom, this, linearLayout);
        WindowInsetsListenerUtil.setupCompatInsets(frameLayout, insetsListener);
        if (this.alarmId != null) {
            // Only the alarm layout gets the delayed DismissAction, 60 000 ms after the build. A
            // later buildUi or onDestroy removes it before it runs.
            this.handler.postDelayed(new DismissAction(this, (byte) 1), 60000L);
        }
    }

    /**
     * The radius is given in dp and converted here. Callers that need a stroke, such as the trip
     * card, add it to the returned drawable.
     */
    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(radius));
        return gradientDrawable;
    }

    public final View createDivider() {
        View divider = new View(this);
        // The divider carries its own layout params with 12 dp above and below, so callers add it
        // with a plain addView.
        divider.setBackgroundColor(this.theme.dark ? 0xFF23272D : 0xFFEEF0F2);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(12);
        dividerParams.bottomMargin = dp(12);
        divider.setLayoutParams(dividerParams);
        return divider;
    }

    /**
     * Every label comes from this factory, all in the sans-serif family; the bold flag picks
     * between its two style values.
     */
    public final TextView createText(int textSize, int textColor, String text, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return textView;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On API 27 and later the WindowFlags helpers are used; older versions add two raw window
        // flags instead. An extra flag is added on all versions.
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.setShowWhenLocked(this);
            WindowFlags.setTurnScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before buildUi, so the reference is current while the UI is built.
        currentActivity = new WeakReference(this);
        buildUi(getIntent());
    }

    @Override
    public final void onDestroy() {
        // Stopping the animators and clearing the handler here keeps the delayed DismissAction
        // from running after the activity is gone.
        Iterator it = this.animators.iterator();
        while (it.hasNext()) {
            ((ValueAnimator) it.next()).cancel();
        }
        this.handler.removeCallbacksAndMessages(null);
        // The identity check keeps an older instance being destroyed from clearing a newer
        // instance that has already replaced it.
        if (currentActivity.get() == this) {
            currentActivity = new WeakReference(null);
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one the
        // activity was created with.
        setIntent(intent);
        buildUi(intent);
    }
}
