/*
 * Draws a floating window over other apps for the ride in progress. It rebuilds the whole view
 * from the shared Seguimiento fields (fase, datos, enPuntoT, terminado and others) whenever
 * a short state key changes. show() picks one of three layouts: with expanded false only the
 * draggable bubble is built, and with expanded true isIdle() chooses between the bottom sheet and
 * the card with a bubble under it. The sheet then shows either the finished-ride summary or the
 * at-pickup controls. Layouts are swapped by calling hide() then show(), while refresh() only
 * updates the bubble as long as the key is unchanged.
 */
package unnamed;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvoro.app.MainActivity;
import com.jalvoro.app.Seguimiento;
import com.txofi.conductor.R;

import java.util.Locale;

import org.json.JSONObject;

/** Overlay flotante del servicio.
 * <ul>
 * <li>Burbuja compacta.</li>
 * <li>Tarjeta con el pasajero, la recogida y la hora estimada de llegada, con la burbuja debajo.</li>
 * <li>Hoja inferior "en el punto": tiempo de espera, llamar y marcar recogido.</li>
 * <li>Hoja inferior "terminado": resumen del servicio (km, espera, viaje) y siguiente servicio.</li>
 * </ul>*/
public final class RideOverlay {
  /**
   * Delay in ms before hideRunnable runs; it is posted only when the card with the bubble is
   * shown.
   */
  private static final long HIDE_MS = 5000;                       // 5 s con la tarjeta a la vista
  public final Seguimiento service;
  public final WindowManager windowManager;
  /**
   * Bound to the main looper, so hideRunnable and refreshRunnable run on the UI thread that owns
   * the overlay views.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Null whenever nothing is attached to the WindowManager; show() will not build a second view
   * while it is set, and refresh() does nothing while it is null.
   */
  public ViewGroup overlayView;                                   // tarjeta expandida o burbuja
  public WindowManager.LayoutParams overlayParams;
  /**
   * True selects the expanded layouts (sheet or card) and false the bubble alone; refresh()
   * forces it back to true on a phase change.
   */
  public boolean expanded = true;
  /**
   * Key built from phase, arrival flag, summary flag and expanded at the last show(); refresh()
   * rebuilds only when the current key differs, and hide() clears it.
   */
  public String lastState = "";
  /** Fase del último estado pintado. Si cambia, la señal nueva necesita verse AHORA */
  public String lastPhase = null;
  /**
   * Top offset in px for the card or bubble window; any negative value means no stored position,
   * and dp(300) is used instead.
   */
  public int savedY = -1;                                         // posición de la burbuja entre repintados
  /**
   * These three are set by show() only for the layout that uses them and are null otherwise, so
   * any reader must check for null.
   */
  public TextView timerView;                                      // espera (estado en el punto)
  public TextView undoView;                                       // deshacer el fin del servicio
  public ServiceCardView bubble;                                  // burbuja compacta
  /**
   * Both runnables are cancelled by hide(); refreshRunnable is posted again by every successful
   * show().
   */
  public final HideRunnable hideRunnable = new HideRunnable(this, (byte) 1);
  public final TickRunnable refreshRunnable = new TickRunnable(this, (byte) 0);

  public RideOverlay(Seguimiento service) {
    this.service = service;
    this.windowManager = service.getSystemService(WindowManager.class);
  }

  /** Actualiza el overlay visible; lo rehace si ha cambiado el estado. */
  public final void refresh() {
    // Nothing is shown, so there is nothing to update; the next show() builds from the current
    // state anyway.
    if (overlayView == null) {
      return;
    }
    // Si cambió la fase, la señal nueva tiene que verse ya.
    if (lastPhase != null && !lastPhase.equals(service.fase)) {
      // Setting this before the key is built makes the key differ, so a phase change always
      // rebuilds into the expanded layout even if the driver had collapsed it to the bubble.
      expanded = true;
    }
    // Must be built exactly like the key in show(); for example phase "recogido", no arrival time,
    // no summary and expanded give "recogido|false|false|true". If the two ever differed, every
    // refresh would tear down and rebuild the window.
    String state = service.fase + "|" + (service.enPuntoT > 0) + "|" + (service.terminado != null) + "|" + expanded;
    if (!state.equals(lastState)) {
      // hide() must come first: it clears overlayView, and show() returns at once while a view is
      // still attached.
      hide();                                                     // estado nuevo -> rehacer vista
      show();
      return;
    }
    // Same layout, so only the bubble's own content is redrawn; the sheet and the card are not
    // updated on this path.
    if (bubble != null) {
      bubble.refresh();
    }
  }

  /** Construye el overlay flotante, resetea estados y muestra el panel. */
  public final void show() {
    // MainActivity.resumed is a static flag, and nothing is drawn while it is true. Without
    // overlay permission the build is skipped entirely rather than failing in addView.
    if (overlayView != null || !Settings.canDrawOverlays(service) || MainActivity.resumed) {
      return;
    }
    lastState = service.fase + "|" + (service.enPuntoT > 0) + "|" + (service.terminado != null) + "|" + expanded;
    lastPhase = service.fase;
    // Drops references into the previous view so the new layout never updates detached widgets.
    timerView = null;
    bubble = null;
    undoView = null;

    // The bottom sheet is used only when expanded and isIdle() is false, that is with an arrival
    // time, a summary or phase "terminado"; every other expanded state gets the card.
    boolean sheet = expanded && !isIdle();

    if (!expanded) {
      FrameLayout wrapper = new FrameLayout(service);             // burbuja flotante
      wrapper.setPadding(dp(4), dp(4), dp(6), dp(6));
      bubble = new ServiceCardView(this, service, ThemeProvider.isDark(service));
      bubble.refresh();
      wrapper.addView(bubble, new FrameLayout.LayoutParams(dp(66), dp(66)));
      bubble.setOnTouchListener(new DragTouchListener(this));
      overlayView = wrapper;
    } else if (sheet) {
      FrameLayout sheetFrame = new FrameLayout(service);          // hoja inferior
      sheetFrame.setPadding(dp(12), 0, dp(12), dp(16));
      LinearLayout panel = new LinearLayout(service);
      panel.setOrientation(LinearLayout.VERTICAL);
      panel.setPadding(dp(16), dp(16), dp(16), dp(16));
      panel.setBackground(roundedBackground(0xFF08090A, 24));
      panel.setElevation(dp(16));
      sheetFrame.addView(panel);
      JSONObject destPoint = service.datos.optJSONObject("destino");
      String phone = service.datos.optString("telefono", "");
      // Only phase "terminado" gives the summary; any other non-idle state, including a summary
      // present while the phase is something else, falls to the at-pickup sheet below.
      if ("terminado".equals(service.fase)) {                    // resumen del servicio
        JSONObject summary = service.terminado;
        // An empty object lets every opt call below fall back to its default, so the sheet still
        // builds without a summary.
        if (summary == null) {
          summary = new JSONObject();
        }
        boolean auto = summary.optBoolean("auto");
        panel.addView(makeServiceCard("Servicio terminado · " + summary.optString("hora"),
            auto
                ? "Solo, al llegar a " + (destPoint != null ? destPoint.optString("nombre", "el destino") : "el destino")
                : "Lo has marcado tú"));
        LinearLayout stats = new LinearLayout(service);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        // Locale.ROOT forces a dot, which is then swapped for a comma: 12.345 becomes "12.3" and
        // then "12,3 km". The has() and isNull() checks keep the NaN that optDouble returns for a
        // missing key or a JSON null off the screen.
        if (summary.has("km") && !summary.isNull("km")) {
          stats.addView(makeStatCard(String.format(Locale.ROOT, "%.1f", summary.optDouble("km"))
              .replace('.', ',') + " km", "recorridos"), leftMarginParams(0));
        }
        // has() alone is not enough, because a JSON null would make optInt return 0 and show "0
        // min".
        if (summary.has("espera_min") && !summary.isNull("espera_min")) {
          stats.addView(makeStatCard(summary.optInt("espera_min") + " min", "de espera"), leftMarginParams(8));
        }
        if (summary.has("viaje_min") && !summary.isNull("viaje_min")) {
          stats.addView(makeStatCard(summary.optInt("viaje_min") + " min", "de viaje"), leftMarginParams(8));
        }
        // The stat cards share the row width equally through the weight of 1 in leftMarginParams;
        // the first has no gap and the others 8 dp.
        panel.addView(stats, topMarginParams(12));
        String next = service.datos.optString("siguiente", "");
        if (!next.isEmpty()) {                                    // siguiente servicio
          LinearLayout nextRow = makeRow();
          nextRow.setGravity(Gravity.CENTER_VERTICAL);
          LinearLayout nextText = new LinearLayout(service);
          nextText.setOrientation(LinearLayout.VERTICAL);
          nextText.addView(makeText(0xFF9AA1AB, 12, "SIGUIENTE", true));
          nextText.addView(makeText(0xFFFFFFFF, 15, next, true));
          nextRow.addView(nextText, new LinearLayout.LayoutParams(0, -2, 1));
          TextView see = makeButton("Ver", 0xFFF4F5F6, 0xFF08090A, 40, 14);
          see.setPadding(dp(14), 0, dp(14), 0);
          see.setOnClickListener(new ActionClickListener(this, (byte) 7));
          nextRow.addView(see, new LinearLayout.LayoutParams(-2, dp(40)));
          panel.addView(nextRow, topMarginParams(12));
        }
        // The undo button is added only if the deadline is still in the future when the sheet is
        // built; the view is also kept in undoView.
        if (service.deshacerHasta > System.currentTimeMillis()) {
          undoView = makeButton("¿Aún no ha bajado? Deshacer", 0, 0xFF9AA1AB, 44, 14);
          undoView.setOnClickListener(new ActionClickListener(this, (byte) 8));
          panel.addView(undoView, topMarginParams(4));
        }
        TextView note = makeText(0xFF9AA1AB, 12,
            "No hace falta pulsar nada: los km, la espera y la hora de llegada vienen del GPS.", false);
        note.setGravity(Gravity.CENTER);
        panel.addView(note, topMarginParams(4));
        TextView hideSummary = makeButton("Ocultar", 0, 0xFF9AA1AB, 40, 14);
        hideSummary.setOnClickListener(new ActionClickListener(this, (byte) 9));
        panel.addView(hideSummary, topMarginParams(0));
      } else {                                                    // en el punto de recogida
        // Example: automatic detection with enPuntoMetros 35 reads "Detectado solo, a 35 m del
        // punto"; a negative distance drops the distance part.
        String detail = "automatico".equals(service.enPuntoOrigen)
            ? "Detectado solo" + (service.enPuntoMetros >= 0 ? ", a " + service.enPuntoMetros + " m del punto" : "")
            : "Marcado a mano";
        panel.addView(makeServiceCard("En el punto · " + Seguimiento.formatTime(service.enPuntoT), detail));
        LinearLayout waitRow = makeRow();
        waitRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout waitText = new LinearLayout(service);
        waitText.setOrientation(LinearLayout.VERTICAL);
        waitText.addView(makeText(0xFF9AA1AB, 12, ("Esperando a " + service.passengerName()).toUpperCase(Locale.ROOT), true));
        // Starts at "0:00" and is kept in timerView; this method never changes the text
        // afterwards.
        timerView = makeText(0xFFFFFFFF, 28, "0:00", true);
        // Tabular figures give every digit the same width, so the number keeps its width as it
        // changes.
        timerView.setFontFeatureSettings("tnum");
        waitText.addView(timerView);
        waitRow.addView(waitText, new LinearLayout.LayoutParams(0, -2, 1));
        // Without a phone number no call button is added, and the text column takes the whole row.
        if (!phone.isEmpty()) {
          ImageView callBtn = new ImageView(service);
          callBtn.setImageResource(R.drawable.ic_tel);
          callBtn.setColorFilter(0xFFFFFFFF);
          callBtn.setPadding(dp(14), dp(14), dp(14), dp(14));
          callBtn.setBackground(roundedBackground(0xFF2A2F37, 24));
          callBtn.setContentDescription("Llamar a " + service.passengerName());
          callBtn.setOnClickListener(new CallClickListener(this, phone, (byte) 1));
          waitRow.addView(callBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        panel.addView(waitRow, topMarginParams(12));
        TextView picked = makeButton(("pasajero".equals(service.datos.optString("quien")) ? "Pasajero" : "Paciente")
            + " recogido", 0xFFF4F5F6, 0xFF08090A, 60, 18);
        picked.setOnClickListener(new ActionClickListener(this, (byte) 0));
        panel.addView(picked, topMarginParams(12));
        // With a no-show time the no-show button takes the place of the "Abrir la app" row; only
        // one of the two is added.
        if (!service.noPresentaDesde.isEmpty()) {
          String noShowLabel = "No se presenta (desde las " + service.noPresentaDesde + ")";
          TextView noShow = makeButton(noShowLabel, 0, 0xFF9AA1AB, 40, 14);
          noShow.setOnClickListener(new ActionClickListener(this, (byte) 1));
          panel.addView(noShow, topMarginParams(4));
        } else {
          LinearLayout actions = new LinearLayout(service);
          actions.setOrientation(LinearLayout.HORIZONTAL);
          TextView open = makeButton("Abrir la app", 0xFF2A2F37, 0xFFFFFFFF, 48, 15);
          open.setOnClickListener(new ActionClickListener(this, (byte) 3));
          actions.addView(open, leftMarginParams(0));
          panel.addView(actions, topMarginParams(8));
        }
        TextView hideSheet = makeButton("Ocultar", 0, 0xFF9AA1AB, 40, 14);
        hideSheet.setOnClickListener(new ActionClickListener(this, (byte) 2));
        panel.addView(hideSheet, topMarginParams(0));
      }
      overlayView = sheetFrame;
    } else {
      // Card layout: colours follow ThemeProvider.isDark, and phase "recogido" switches the card
      // from pickup details to destination and finish actions.
      boolean dark = ThemeProvider.isDark(service);
    int cardline = dark ? 0x14FFFFFF : 0x0F08090A;
    int cardfill = dark ? 0xFA17191D : 0xFAFFFFFF;
    int textColor = dark ? 0xFFF4F5F6 : 0xFF08090A;
    int mutedColor = dark ? 0xFF9AA1AB : 0xFF5C636C;
    boolean collected = "recogido".equals(service.fase);
    JSONObject pickupPoint = service.datos.optJSONObject("recogida");
    JSONObject destPoint = service.datos.optJSONObject("destino");
    String phone = service.datos.optString("telefono", "");

    int mins = service.estimateMinutes();                       // minutos estimados; negativo si no se sabe
    LinearLayout rail = new LinearLayout(service);
    rail.setOrientation(LinearLayout.VERTICAL);
    rail.setGravity(Gravity.END);
    rail.setPadding(dp(4), dp(4), dp(6), dp(6));
    LinearLayout card = new LinearLayout(service);              // tarjeta
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    GradientDrawable cardBg = roundedBackground(cardfill, 22);
    cardBg.setStroke(1, cardline);
    card.setBackground(cardBg);
    card.setElevation(dp(14));

    // Cabecera: iniciales, nombre, detalle y teléfono
    LinearLayout identity = new LinearLayout(service);
    identity.setGravity(Gravity.CENTER_VERTICAL);
    // The initials are blue before pickup and take the normal text colour once the passenger is on
    // board.
    int initialFg = collected ? textColor : (dark ? 0xFF6B9BFF : 0xFF2F6FE4);
    // Iniciales de las dos primeras palabras del nombre
    String[] words = service.passengerName().trim().split("\\s+");
    String firstInitial = words.length > 0 && !words[0].isEmpty() ? words[0].substring(0, 1) : "";
    String lastInitial = words.length > 1 && !words[1].isEmpty() ? words[1].substring(0, 1) : "";
    String initials = (firstInitial + lastInitial).toUpperCase(Locale.ROOT);
    TextView chip = makeText(initialFg, 13, initials.isEmpty() ? "RA" : initials, true);
    chip.setGravity(Gravity.CENTER);
    chip.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
    GradientDrawable chipBg = new GradientDrawable();
    chipBg.setShape(GradientDrawable.OVAL);
    chipBg.setColor(collected ? (dark ? 0xFF24282E : 0xFFF1F3F5) : (dark ? 0xFF14213D : 0xFFEAF1FD));
    chip.setBackground(chipBg);
    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(dp(38), dp(38));
    chipParams.rightMargin = dp(10);
    identity.addView(chip, chipParams);

    LinearLayout identityText = new LinearLayout(service);
    identityText.setOrientation(LinearLayout.VERTICAL);
    // Nombre y, debajo y más pequeño, a dónde vas y cuánto falta, o la dirección de recogida
    identityText.addView(makeText(textColor, 15, collected ? ("Con " + service.passengerName()) : service.passengerName(), true));
    TextView subtitle = makeText(mutedColor, 12,
        collected
            ? ("Hacia " + (destPoint != null ? destPoint.optString("nombre", "el destino") : "el destino")
               + (mins >= 0 ? " · llega en " + mins + " min" : ""))
            : (pickupPoint != null ? pickupPoint.optString("direccion", "") : ""), false);
    if (!collected) {                                           // una dirección larga no debe estirar la tarjeta
      subtitle.setSingleLine(true);
      subtitle.setEllipsize(TextUtils.TruncateAt.END);
    }
    identityText.addView(subtitle);
    identity.addView(identityText, new LinearLayout.LayoutParams(0, -2, 1));

    // The call button appears only before pickup and only when there is a phone number.
    if (!collected && !phone.isEmpty()) {
      ImageView callBtn = new ImageView(service);
      callBtn.setImageResource(R.drawable.ic_tel);
      callBtn.setColorFilter(textColor);
      callBtn.setPadding(dp(10), dp(10), dp(10), dp(10));
      GradientDrawable callBg = new GradientDrawable();
      callBg.setShape(GradientDrawable.OVAL);
      callBg.setColor(dark ? 0xFF24282E : 0xFFF1F3F5);
      callBtn.setBackground(callBg);
      callBtn.setContentDescription("Llamar a " + service.passengerName());
      callBtn.setOnClickListener(new CallClickListener(this, phone, (byte) 0));
      LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(dp(36), dp(36));
      callParams.leftMargin = dp(8);
      identity.addView(callBtn, callParams);
    }
    card.addView(identity);

    if (collected) {                                            // Destino
      LinearLayout nav = new LinearLayout(service);
      nav.setGravity(Gravity.CENTER);
      nav.setBackground(roundedBackground(textColor, 14));
      nav.setClickable(true);
      ImageView navIcon = new ImageView(service);
      navIcon.setImageResource(R.drawable.ic_navegar);
      navIcon.setColorFilter(dark ? 0xFF0F1114 : 0xFFFFFFFF);
      LinearLayout.LayoutParams navIconParams = new LinearLayout.LayoutParams(dp(16), dp(16));
      navIconParams.rightMargin = dp(8);
      nav.addView(navIcon, navIconParams);
      nav.addView(makeText(dark ? 0xFF0F1114 : 0xFFFFFFFF, 15, "Navegar al destino", true));
      nav.setOnClickListener(new CallClickListener(this, destPoint, (byte) 2));
      LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(-1, dp(48));
      navParams.topMargin = dp(12);
      card.addView(nav, navParams);

      TextView finish = makeText(textColor, 14, "Terminar el servicio", true);
      finish.setGravity(Gravity.CENTER);
      finish.setPadding(0, dp(8), 0, dp(2));
      finish.setOnClickListener(new ActionClickListener(this, (byte) 4));
      card.addView(finish, topMarginParams(2));

      TextView hideCard = makeText(dark ? 0xFF7B828C : 0xFF8A919B, 13, "Ocultar", true);
      hideCard.setGravity(Gravity.CENTER);
      hideCard.setPadding(0, dp(4), 0, dp(2));
      hideCard.setOnClickListener(new ActionClickListener(this, (byte) 5));
      card.addView(hideCard, topMarginParams(2));
    } else {
      View rule = new View(service);
      rule.setBackgroundColor(dark ? 0xFF23272D : 0xFFEEF0F2);
      // Math.max keeps the divider at least 1 px on screens where dp(1) rounds to 0.
      LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
      ruleParams.topMargin = dp(12);
      card.addView(rule, ruleParams);

      LinearLayout foot = new LinearLayout(service);
      foot.setGravity(Gravity.BOTTOM);

      LinearLayout pickupCol = new LinearLayout(service);
      pickupCol.setOrientation(LinearLayout.VERTICAL);
      TextView pickupLabel = makeText(mutedColor, 11, "RECOGIDA", true);
      pickupLabel.setLetterSpacing(0.04f);
      pickupCol.addView(pickupLabel);
      String pickupHour = pickupPoint != null ? pickupPoint.optString("hora", "") : "";
      TextView pickupTime = makeText(textColor, 26, pickupHour, true);
      pickupTime.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
      pickupTime.setIncludeFontPadding(false);
      pickupCol.addView(pickupTime);
      foot.addView(pickupCol, new LinearLayout.LayoutParams(0, -2, 1));

      if (mins >= 0) {                                          // a qué hora llegas, comparado con la hora de recogida
        // ETA as an absolute instant, now plus the estimate; the cast to long happens before the
        // multiply.
        long eta = System.currentTimeMillis() + (long) mins * 60000L;
        LinearLayout arrivalCol = new LinearLayout(service);
        arrivalCol.setOrientation(LinearLayout.VERTICAL);
        arrivalCol.setGravity(Gravity.END);
        int diff = Integer.MIN_VALUE;
        // Only "H:MM" or "HH:MM" is compared; any other text leaves diff at Integer.MIN_VALUE,
        // which stands for no comparison. The Calendar keeps today's date in the default time zone
        // and only the time of day is replaced.
        if (pickupHour != null && pickupHour.matches("\\d{1,2}:\\d{2}")) { // la recogida es una hora del DÍA, el ETA una instantánea
          java.util.Calendar pickup = java.util.Calendar.getInstance();
          String[] hm = pickupHour.split(":");
          pickup.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
          pickup.set(java.util.Calendar.MINUTE, Integer.parseInt(hm[1]));
          pickup.set(java.util.Calendar.SECOND, 0);
          long d = pickup.getTimeInMillis() - eta;
          // Example: pickup "23:50" with an ETA of 00:10 the next day gives d of about 23 h 40
          // min, so there is no comparison and no minutes line.
          if (Math.abs(d) <= 12L * 3600000L) {                // a más de 12 h no se comparan
            // floor rounds toward negative: 5.5 min early gives 5, "5 min antes de la hora"; 30 s
            // late gives -1, "1 min tarde"; only less than a minute early gives 0, "justo a la
            // hora".
            diff = (int) Math.floor(d / 60000.0);
          }
        }
        // Without a comparison the ETA keeps the on-time green and no minutes line is added.
        boolean late = diff != Integer.MIN_VALUE && diff < 0;
        int etaColor = late ? (dark ? 0xFFF5B547 : 0xFFB45309) : (dark ? 0xFF4CC38A : 0xFF15803D);
        TextView etaTime = makeText(etaColor, 15, "Llegas " + Seguimiento.formatTime(eta), true);
        arrivalCol.addView(etaTime);
        if (diff != Integer.MIN_VALUE) {
          String minsText = diff == 0 ? "justo a la hora"
              : (late ? (-diff) + " min tarde" : diff + " min antes de la hora");
          arrivalCol.addView(makeText(mutedColor, 12, minsText, false));
        }
        foot.addView(arrivalCol);
      }
      card.addView(foot, topMarginParams(12));
    }

    rail.addView(card, new LinearLayout.LayoutParams(dp(270), -2));
    // This bubble gets a click listener, unlike the bubble-only layout, which uses the drag
    // listener.
    bubble = new ServiceCardView(this, service, dark);          // burbuja bajo la tarjeta
    bubble.refresh();
    bubble.setOnClickListener(new ActionClickListener(this, (byte) 6));
    LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(dp(66), dp(66));
    bubbleParams.topMargin = dp(10);
    rail.addView(bubble, bubbleParams);
    overlayView = rail;
    }

    // The sheet spans the screen width, while the card and the bubble wrap their content.
    // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
    overlayParams = new WindowManager.LayoutParams(
        sheet ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);
    int startY = savedY >= 0 ? savedY : dp(300);
    if (sheet) {
      overlayParams.gravity = Gravity.BOTTOM;
      // The system input-method animation is used for the window's entry and exit, in addition to
      // the view animation below.
      overlayParams.windowAnimations = android.R.style.Animation_InputMethod;
    } else {
      // With Gravity.END, x is measured from the right edge, so the window sits 12 dp in from it.
      overlayParams.gravity = Gravity.TOP | Gravity.END;
      overlayParams.x = dp(12);
      overlayParams.y = startY;
      if (expanded) {
        // Mantiene el borde inferior en la posición guardada: la tarjeta crece hacia arriba
        overlayView.measure(View.MeasureSpec.makeMeasureSpec(dp(300), View.MeasureSpec.AT_MOST), 0);
        // Example at density 1: startY 300 and a measured height of 200 give y = 300 - 138 = 162;
        // a height of 400 would give -38, which is clamped to 8.
        overlayParams.y = Math.max(dp(8), startY - (overlayView.getMeasuredHeight() - dp(62)));
      }
    }
    // If addView throws, overlayView is reset and the method returns before any animation or
    // runnable is posted; lastState keeps the new key.
    try {
      windowManager.addView(overlayView, overlayParams);
    } catch (RuntimeException fail) {
      overlayView = null;
      return;
    }
    if (sheet) {                                               // se DESLIZA desde abajo
      overlayView.setTranslationY(dp(40));
      overlayView.setAlpha(0);
      overlayView.animate().translationY(0).alpha(1).setDuration(450)
          .setInterpolator(new DecelerateInterpolator(2f)).start();
    } else if (expanded) {                                      // entra deslizándose
      overlayView.setAlpha(0);
      overlayView.setTranslationY(dp(8));
      overlayView.animate().translationY(0).alpha(1).setDuration(300)
          .setInterpolator(new DecelerateInterpolator(2f)).start();
      // Only the card schedules hideRunnable; the sheet and the bubble are given no timer here.
      handler.postDelayed(hideRunnable, HIDE_MS);
    }
    // Removing first leaves at most one pending refreshRunnable even when show() runs again before
    // it fires.
    handler.removeCallbacks(refreshRunnable);
    handler.post(refreshRunnable);
  }

  public final boolean isIdle() {                                  // de camino a la recogida o con el pasajero: sin hoja inferior
    // True for "recogido" whatever the other fields hold; otherwise true only when the phase is
    // not "terminado", there is no summary and no arrival time. Example: enPuntoT > 0 with no
    // summary gives false, so the at-pickup sheet is chosen.
    return "recogido".equals(service.fase)
        || !("terminado".equals(service.fase) || service.terminado != null || service.enPuntoT > 0);
  } /** Elimina overlay y cancela refrescos. */
  /**
   * Can be called when nothing is shown; the callbacks are removed either way.
   */
  public final void hide() {
    handler.removeCallbacks(refreshRunnable);
    handler.removeCallbacks(hideRunnable);
    if (overlayView != null) {
      try {
        // removeView throws if the view is no longer attached; the exception is ignored so the
        // fields below are still reset.
        windowManager.removeView(overlayView);
      } catch (RuntimeException gone) {
      }
      overlayView = null;
    }
    // Cleared so the next comparison against a state key always differs.
    lastState = "";
  } /** TextView con color, tamaño en sp y negrita opcional. */
  public final TextView makeText(int color, int sp, String text, boolean bold) {
    TextView view = new TextView(service);
    view.setText(text);
    view.setTextColor(color);
    // A plain float size is in scaled pixels, so text follows the user's font-size setting.
    view.setTextSize(sp);
    if (bold) {
      view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
    return view;
  } /** Botón de texto con fondo redondeado opcional (0 = sin fondo) y altura mínima en dp. */
  public final TextView makeButton(String label, int backgroundColor, int textColor, int heightDp, int sp) {
    TextView button = makeText(textColor, sp, label, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(heightDp));
    // Colour 0 means no background at all; buttons 56 dp or taller get 18 dp corners and shorter
    // ones 12 dp.
    button.setBackground(backgroundColor != 0 ? roundedBackground(backgroundColor, heightDp >= 56 ? 18 : 12) : null);
    button.setClickable(true);
    button.setFocusable(true);
    return button;
  } /** Fila: chip verde con tilde oscura + título en negrita + subtítulo opcional. */
  public final LinearLayout makeServiceCard(String title, String subtitle) {
    LinearLayout row = new LinearLayout(service);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    ImageView chip = new ImageView(service);                    // tilde
    chip.setImageResource(R.drawable.ic_check);
    chip.setColorFilter(0xFF08090A);
    chip.setPadding(dp(11), dp(11), dp(11), dp(11));
    chip.setBackground(roundedBackground(0xFF4CC38A, 22));
    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(dp(44), dp(44));
    chipParams.rightMargin = dp(12);
    row.addView(chip, chipParams);
    LinearLayout labels = new LinearLayout(service);
    labels.setOrientation(LinearLayout.VERTICAL);             // stack de etiquetas
    labels.addView(makeText(0xFFFFFFFF, 18, title, true));       // título
    // subtitle must not be null; an empty one adds no second line.
    if (!subtitle.isEmpty()) {
      labels.addView(makeText(0xFFC4C9D0, 13, subtitle, false));      // subtítulo
    }
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    return row;
  } /** Contenedor fila horizontal genérico con padding y radio. */
  public final LinearLayout makeRow() {
    LinearLayout row = new LinearLayout(service);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(dp(14), dp(12), dp(14), dp(12));
    row.setBackground(roundedBackground(0xFF1B1F25, 16));
    return row;
  } /* Tarjeta de métrica del resumen (km/espera/viaje). */
  public final LinearLayout makeStatCard(String value, String label) {
    // Reuses makeRow, then overrides its orientation, padding and corner radius.
    LinearLayout card = makeRow();
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(10), dp(10), dp(10), dp(10));
    card.setBackground(roundedBackground(0xFF1B1F25, 14));
    card.addView(makeText(0xFFFFFFFF, 18, value, true));
    card.addView(makeText(0xFF9AA1AB, 12, label, false));
    return card;
  }

  /** Convierte dp a px usando la métrica del servicio para el overlay. */
  public final int dp(float dp) {
    // Example: at density 2.75, dp(66) is 181.5 px and rounds to 182.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, service.getResources().getDisplayMetrics()));
  }

  /** Cambia la vista entre burbuja y panel rehaciendo el overlay. */
  public final void setExpanded(boolean expanded) {
    // When nothing is shown only the flag changes, and it takes effect at the next show().
    this.expanded = expanded;
    if (overlayView != null) {
      hide();
      show();                                                  // rehace vista con layout nuevo
    }
  }

  /** Bg redondeado con radio específico (helper para todas las cards). */
  public final GradientDrawable roundedBackground(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  public final LinearLayout.LayoutParams topMarginParams(int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    return params;
  }

  public final LinearLayout.LayoutParams leftMarginParams(int leftDp) {  // contrapartida de topMarginParams
    // Width 0 with weight 1, so sibling views split the free width evenly.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
    params.leftMargin = dp(leftDp);
    return params;
  }

  public final void openApp() {
    // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a new instance.
    Intent open = new Intent(service, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    DispatchUtils.startActivityFrom(service, open);
  }
}
