/*
 * Builds a full-screen walkthrough that asks the driver for each missing permission or system
 * setting, one screen at a time. The steps are location, background location, drawing over other
 * apps, notifications, full-screen intents and, only when requested by name, the
 * battery-optimization exemption. onCreate reads the "que" extra and fills pending with the steps
 * that are not yet granted. If nothing is pending it finishes with RESULT_OK; otherwise it themes
 * the system bars and calls showPermissionScreen for pending at index. Each screen is built
 * entirely in code and ends with addPrimaryAction and showWithEntrance. advance moves index
 * forward past steps that isGranted reports as done, and finishes once the list runs out.
 */
package com.jalvoro.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.txofi.conductor.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ActivityCallback;
import unnamed.Api30WindowController;
import unnamed.Api35WindowController;
import unnamed.BaseActivity;
import unnamed.ClickListener;
import unnamed.LaunchOptions;
import unnamed.LegacyWindowController;
import unnamed.LocationPermissions;
import unnamed.NotificationHelper;
import unnamed.PulseUpdateListener;
import unnamed.RequestManager;
import unnamed.ScreenCallbacks;
import unnamed.Theme;
import unnamed.ThemeProvider;
import unnamed.ViewEffects;
import unnamed.WindowInsetsListenerUtil;

/**
 * Pregunta los permisos en orden y, en cada pantalla, explica qué gana el conductor y
 * le da el camino exacto con sus propias palabras.
 *
 * <p>Se lanza con {@code que}: <i>"ubicacion"</i>, <i>"segundo_plano"</i>, <i>"burbuja"</i>,
 * <i>"avisos"</i>, <i>"pantalla_completa"</i> o <i>"bateria"</i>; sin {@code que}, para todos
 * menos la batería.</p>
 */
public class PermisosActivity extends BaseActivity {

    /**
     * Name of the SharedPreferences file, and the key in it that records whether location was
     * already requested. This class only reads the key; when the key is absent, getBoolean falls
     * back to false, so location is never treated as permanently denied.
     */
    private static final String SEGUIMIENTO = "seguimiento";
    private static final String K_UBIC_PREGUNTADA = "ubicacion_preguntada";

    /**
     * Step keys, also accepted as values of the "que" extra. Both switches below send any key they
     * don't list to their AVISOS default, and onCreate only ever adds these constants to pending.
     */
    private static final String UBICACION = "ubicacion";
    private static final String SEGUNDO_PLANO = "segundo_plano";
    private static final String BURBUJA = "burbuja";
    private static final String PANTALLA_COMPLETA = "pantalla_completa";
    private static final String AVISOS = "avisos";
    private static final String BATERIA = "bateria";

    /** Pasos que cuentan en la barra de progreso. */
    public static final List<String> PERMISSION_KEYS =
            Arrays.asList(UBICACION, SEGUNDO_PLANO, BURBUJA, AVISOS);

    /**
     * Set in onCreate before any view is built. Every colour on the screens comes from it, and
     * fromHtml dereferences it, so no screen can be drawn before it exists.
     */
    public Theme theme;
    public boolean todoMode;
    /**
     * Position in pending of the screen currently shown. It starts at 0, and only advance
     * increases it.
     */
    public int index;
    /**
     * Filled once in onCreate, in the order of its checks: ubicacion, segundo_plano, burbuja,
     * avisos, pantalla_completa, bateria. That order is the order of the screens, and its first
     * four match PERMISSION_KEYS, so the progress bar counts them in sequence.
     */
    public final ArrayList<String> pending = new ArrayList<>();
    /** The rings' animators of the screen shown, cancelled when it is replaced or destroyed. */
    public final ArrayList<ValueAnimator> pulses = new ArrayList<>();

    /**
     * Both launchers are created in field initializers, so they already exist before onCreate
     * runs.
     */
    public final RequestManager permissionLauncher =
            registerForResult(new ActivityCallback(this, (byte) 0), new LaunchOptions((byte) 0));
    public final RequestManager settingsLauncher =
            registerForResult(new ActivityCallback(this, (byte) 1), new LaunchOptions((byte) 2));

    /**
     * Returns a new full-width, wrap-height params object on each call; callers then set their own
     * topMargin on it without affecting one another.
     */
    public static LinearLayout.LayoutParams matchW() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Ajustes de la app en el sistema. */
    public final Intent createSettingsIntent() {
        // Opens the system's details page for this app, addressed with a "package:" URI built from
        // the package name.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
    }

    /**
     * Converts dp to whole pixels using the display density, rounded to the nearest integer. For
     * example, at density 2.75, dp(24) is 66 px and dp(6) is 16.5, which rounds to 17.
     */
    public final int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /** Las negritas salen además con el color del título. */
    public final Spanned fromHtml(String html) {
        // Replaces the text literally, so only lowercase "<b>" and "</b>" are restyled. Masking
        // with 0xFFFFFF drops the alpha byte so that %06X always gives six hex digits; for
        // example, 0xFF1A2B3C becomes "1A2B3C". The font tag is closed before </b>, so the tags
        // stay properly nested.
        return Html.fromHtml(html.replace("<b>",
                        "<b><font color='#" + String.format("%06X", theme.textPrimary & 0xFFFFFF) + "'>")
                .replace("</b>", "</font></b>"), Html.FROM_HTML_MODE_COMPACT);
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Built before any step check or view, since every later colour reads it.
        theme = new Theme(ThemeProvider.isDark(this));
        String que = getIntent().getStringExtra("que");
        if (que == null || que.isEmpty()) que = "todo";
        todoMode = "todo".equals(que);
        // Each check adds a step only if the mode covers it and the step is still missing, so a
        // granted step never gets a screen.
        if ((todoMode || UBICACION.equals(que)) && !LocationPermissions.hasLocation(this)) {
            pending.add(UBICACION);
        }
        // Background location is only queued when supportsBackgroundLocation returns true for this
        // device.
        if ((todoMode || SEGUNDO_PLANO.equals(que))
                && LocationPermissions.supportsBackgroundLocation(this)
                && !LocationPermissions.hasBackgroundLocation(this)) {
            pending.add(SEGUNDO_PLANO);
        }
        if ((todoMode || BURBUJA.equals(que)) && !Settings.canDrawOverlays(this)) {
            pending.add(BURBUJA);
        }
        if ((todoMode || AVISOS.equals(que))
                && !new NotificationHelper(this).manager.areNotificationsEnabled()) {
            pending.add(AVISOS);
        }
        if ((todoMode || PANTALLA_COMPLETA.equals(que))
                && !LocationPermissions.canUseFullScreenIntent(this)) {
            pending.add(PANTALLA_COMPLETA);
        }
        if (BATERIA.equals(que) && !LocationPermissions.isIgnoringBatteryOptimizations(this)) {
            pending.add(BATERIA);
        }
        // With nothing to ask, the activity finishes before drawing anything. The return is
        // required, because showPermissionScreen would call pending.get(0) on an empty list.
        if (pending.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Both bars take the screen background, so the UI reaches the edges without a visible
        // band.
        getWindow().setStatusBarColor(theme.background);
        getWindow().setNavigationBarColor(theme.background);
        // Iconos de las barras del sistema oscuros sobre fondo claro y claros sobre fondo oscuro.
        Window window = getWindow();
        getWindow().getDecorView();
        // Picks a controller by SDK: 35 and above, 30 to 34, or below 30. Light-bar styling is
        // requested only when the theme is not dark.
        int sdk = Build.VERSION.SDK_INT;
        (sdk >= 35 ? new Api35WindowController(window)
                : sdk >= 30 ? new Api30WindowController(window)
                : new LegacyWindowController(window)).setLightStatusBars(!theme.dark);
        // The same three-way selection, repeated for the navigation bar icons.
        Window navWindow = getWindow();
        getWindow().getDecorView();
        int navSdk = Build.VERSION.SDK_INT;
        (navSdk >= 35 ? new Api35WindowController(navWindow)
                : navSdk >= 30 ? new Api30WindowController(navWindow)
                : new LegacyWindowController(navWindow)).setLightNavigationBars(!theme.dark);
        // Shows the first pending step, at index 0.
        showPermissionScreen();
    }

    @Override
    public final void onDestroy() {
        for (ValueAnimator pulse : pulses) pulse.cancel();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------
    // Flujo
    // ---------------------------------------------------------------------------------

    public final void advance() {
        // A double tap sends two requests, and the second answer can come after the last step.
        if (isFinishing()) return;
        // Si la ubicación sigue sin concederse, se vuelve a su pantalla (que manda a los
        // ajustes si Android ya no pregunta).
        if (UBICACION.equals(pending.get(index)) && !LocationPermissions.hasLocation(this)) {
            showPermissionScreen();
            return;
        }
        // Example: pending is [ubicacion, burbuja, avisos] and location is now granted. If
        // overlays were also granted in the meantime, index goes 1, then 2, and the avisos screen
        // is shown. If everything is granted, index reaches 3 and the activity finishes.
        index++;
        while (index < pending.size() && isGranted(pending.get(index))) index++;
        // RESULT_OK is set even when some optional steps were skipped rather than granted.
        if (index >= pending.size()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showPermissionScreen();
        }
    }

    /** Lo mismo que pide cada pantalla, para saltar las que ya están concedidas. */
    public final boolean isGranted(String permiso) {
        // Mirrors the checks onCreate uses, so a step granted while another screen was open is
        // skipped.
        switch (permiso) {
            case PANTALLA_COMPLETA:
                return LocationPermissions.canUseFullScreenIntent(this);
            case SEGUNDO_PLANO:
                // Background location also counts as done when foreground location is missing, so
                // its screen is passed over in that case.
                return LocationPermissions.hasBackgroundLocation(this)
                        || !LocationPermissions.hasLocation(this);
            case UBICACION:
                return LocationPermissions.hasLocation(this);
            case BATERIA:
                return LocationPermissions.isIgnoringBatteryOptimizations(this);
            case BURBUJA:
                return Settings.canDrawOverlays(this);
            // Covers AVISOS and any string not listed above.
            default: // AVISOS
                return new NotificationHelper(this).manager.areNotificationsEnabled();
        }
    }

    /** Ya se preguntó por la ubicación y Android no mostraría la explicación: ya no vuelve a preguntar. */
    public final boolean isLocationDeniedForever() {
        // Stays false unless location was asked for before. Android also reports no rationale
        // before the very first request, and the stored flag keeps that case from looking like a
        // permanent denial.
        boolean deniedForever = false;
        if (getSharedPreferences(SEGUIMIENTO, MODE_PRIVATE).getBoolean(K_UBIC_PREGUNTADA, false)) {
            int sdk = Build.VERSION.SDK_INT;
            boolean rationale;
            // From 32 onward, the activity's own rationale check is used directly.
            if (sdk >= 32) {
                rationale = shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
            } else if (sdk == 31) {
                // En Android 12 se pregunta al PackageManager por reflexión.
                try {
                    PackageManager packageManager = getApplication().getPackageManager();
                    Class<?>[] paramTypes = {String.class};
                    // On 31 the method is looked up on PackageManager and invoked with the
                    // fine-location permission. Any of the three caught exceptions falls back to
                    // the activity's check.
                    rationale = (Boolean) PackageManager.class
                            .getMethod("shouldShowRequestPermissionRationale", paramTypes)
                            .invoke(packageManager, "android.permission.ACCESS_FINE_LOCATION");
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    rationale = shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
                }
            } else {
                rationale = shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
            }
            // Asked before, and Android would not explain again, means it will not show the dialog
            // at all.
            if (!rationale) {
                deniedForever = true;
            }
        }
        return deniedForever;
    }

    public final void showPermissionScreen() {
        // Requires index to be below pending.size(). advance guarantees this, and onCreate only
        // calls this method when the list is not empty.
        String permiso = pending.get(index);
        for (ValueAnimator pulse : pulses) pulse.cancel();
        pulses.clear();

        // Si ha dicho «No» dos veces, Android ya no vuelve a preguntar: se manda al conductor a
        // los ajustes y se le enseña qué opción elegir.
        if (UBICACION.equals(permiso) && isLocationDeniedForever()) {
            // Human-readable app label, inserted into the texts so they match what the settings
            // screen shows.
            String app = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(theme.background);

            // outer stacks the scrolling content above the actions that addPrimaryAction appends,
            // keeping the buttons at the bottom while the content scrolls.
            LinearLayout outer = new LinearLayout(this);
            outer.setOrientation(LinearLayout.VERTICAL);
            outer.setPadding(dp(24), dp(56), dp(24), dp(24));
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(content);
            // Height 0 with weight 1 gives the scroll all the height the actions leave free.
            outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // ── El icono de navegar con un candado encima ──
            FrameLayout stack = new FrameLayout(this);
            ImageView navView = new ImageView(this);
            navView.setImageResource(R.drawable.ic_navegar);
            navView.setColorFilter(theme.accent);
            navView.setPadding(dp(20), dp(20), dp(20), dp(20));
            // A soft square with 22 dp corners behind the navigation icon, tinted differently for
            // dark and light themes.
            navView.setBackground(pill(theme.dark ? 0xFF14213D : 0xFFEAF1FD, 22));
            stack.addView(navView, new FrameLayout.LayoutParams(dp(72), dp(72)));

            ImageView lock = new ImageView(this);
            lock.setImageResource(R.drawable.ic_candado);
            lock.setColorFilter(theme.dark ? theme.background : 0xFFFFFFFF);
            lock.setPadding(dp(10), dp(10), dp(10), dp(10));
            GradientDrawable lockBg = new GradientDrawable();
            lockBg.setShape(GradientDrawable.OVAL);
            lockBg.setColor(theme.dark ? theme.textPrimary : 0xFF08090A);
            // The stroke uses the background colour, cutting a gap ring between the lock and the
            // icon beneath it.
            lockBg.setStroke(dp(3), theme.background);
            lock.setBackground(lockBg);
            FrameLayout.LayoutParams lockLp = new FrameLayout.LayoutParams(dp(36), dp(36));
            // At 40,40 inside the 80 dp stack, the 36 dp lock ends at 76. It overlaps the
            // lower-right corner of the 72 dp icon while staying inside the stack.
            lockLp.leftMargin = dp(40);
            lockLp.topMargin = dp(40);
            stack.addView(lock, lockLp);
            LinearLayout.LayoutParams stacklp = new LinearLayout.LayoutParams(dp(80), dp(80));
            stacklp.topMargin = dp(4);
            content.addView(stack, stacklp);

            // ── Título ──
            TextView tit = txt(theme.textPrimary, 32, "Actívala en los ajustes", true);
            tit.setLetterSpacing(-0.025f);
            tit.setLineSpacing(0, 1.0f);
            LinearLayout.LayoutParams titLp = matchW();
            titLp.topMargin = dp(16);
            content.addView(tit, titLp);

            TextView desc = txt(theme.textSecondary, 16, "", false);
            // The bolded phrase gets the title colour through fromHtml.
            desc.setText(fromHtml("Has dicho «No» dos veces y Android ya no vuelve a preguntar. "
                    + "Sin la ubicación no podemos marcar <b>«En el punto»</b> ni avisar al paciente."));
            LinearLayout.LayoutParams descLp = matchW();
            descLp.topMargin = dp(12);
            content.addView(desc, descLp);

            TextView intro = txt(theme.textPrimary, 14,
                    "Al pulsar el botón se abren los ajustes de " + app + ". Entra en:", true);
            LinearLayout.LayoutParams introLp = matchW();
            introLp.topMargin = dp(18);
            content.addView(intro, introLp);

            // ── Maqueta de la pantalla de ajustes, con la opción que hay que elegir marcada ──
            LinearLayout mock = new LinearLayout(this);
            mock.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable mockBg = pill(theme.background, 18);
            mockBg.setStroke(dp(1), theme.dark ? 0xFF2A2E35 : 0xFFE6E8EB);
            mock.setBackground(mockBg);
            // Clips the children to the rounded background, so the header strip follows the top
            // corners.
            mock.setClipToOutline(true);

            TextView ruta = txt(theme.textSecondary, 13, "", true);
            ruta.setText(fromHtml("<b>Permisos</b>  ›  <b>Ubicación</b>"));
            ruta.setPadding(dp(16), dp(12), dp(16), dp(12));
            GradientDrawable rutaBg = new GradientDrawable();
            rutaBg.setColor(theme.surface);
            // Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left;
            // only the two top corners are rounded, to match the card.
            rutaBg.setCornerRadii(new float[] {dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
            ruta.setBackground(rutaBg);
            mock.addView(ruta);

            LinearLayout opciones = new LinearLayout(this);
            opciones.setOrientation(LinearLayout.VERTICAL);
            opciones.setPadding(dp(16), dp(6), dp(16), dp(10));
            String[] textos = {"Permitir todo el tiempo", "Mientras se usa la app", "Preguntar siempre", "No permitir"};
            // Four rows, one per entry in textos. Only index 1, «Mientras se usa la app», is
            // marked, with a 5 dp accent ring instead of a 2 dp grey one, plus bold
            // primary-coloured text.
            for (int i = 0; i < 4; i++) {
                boolean elegida = i == 1;
                LinearLayout fila = new LinearLayout(this);
                fila.setGravity(Gravity.CENTER_VERTICAL);
                View radio = new View(this);
                GradientDrawable rd = new GradientDrawable();
                rd.setShape(GradientDrawable.OVAL);
                rd.setStroke(dp(elegida ? 5 : 2),
                        elegida ? theme.accent : theme.dark ? 0xFF4A5059 : 0xFFC4C9D0);
                radio.setBackground(rd);
                LinearLayout.LayoutParams radioLp = new LinearLayout.LayoutParams(dp(18), dp(18));
                radioLp.rightMargin = dp(12);
                fila.addView(radio, radioLp);
                fila.addView(txt(elegida ? theme.textPrimary : theme.textSecondary, 15, textos[i], elegida));
                // Each row is a fixed 40 dp tall and spans the full width.
                opciones.addView(fila, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
            }
            mock.addView(opciones);
            LinearLayout.LayoutParams mockLp = matchW();
            mockLp.topMargin = dp(18);
            content.addView(mock, mockLp);

            // The instruction is passed as camino, so it appears under the button as guidance.
            addPrimaryAction(outer, "Abrir los ajustes",
                    "Elige «Mientras se usa la app» y vuelve atrás.", "Ahora no");
            // The return keeps the general layout below from running and replacing this screen.
            showWithEntrance(root, outer, tit);
            return;
        }

        // App label, used in several of the camino texts below.
        String app = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));

        String titulo;
        String cuerpo;
        String camino;
        // Defaults that most cases keep. Every case assigns titulo, cuerpo, camino and explicador,
        // so none is left unset after the switch.
        String btn = "Abrir los ajustes";
        String saltar = "Ahora no";

        // Icono que se ve en la ficha (y en el anillo pulsante).
        int icono = R.drawable.ic_navegar;
        // Filas del explicador: {icono ("escudo" o "reloj"), frase en negrita, resto del texto}.
        String[][] explicador;
        boolean mostrarLuna = false;
        switch (permiso) {
            case PANTALLA_COMPLETA:
                explicador = new String[][] {
                        {"reloj", "Solo lo urgente.",
                                "Servicios asignados y «¿Puedes cogerlo?». El resto, como un aviso normal."},
                };
                camino = "Android abrirá «Notificaciones a pantalla completa». Activa " + app
                        + " y vuelve atrás.";
                titulo = "Los avisos urgentes, a pantalla completa";
                cuerpo = "Si te asignan un servicio o un compañero no llega, te avisamos <b>como una "
                        + "llamada</b>, aunque el móvil esté bloqueado.";
                icono = R.drawable.ic_campana;
                saltar = "Ahora no (opcional)";
                break;
            case SEGUNDO_PLANO: {
                explicador = new String[][] {
                        {"reloj", "Fuera de servicio, nada.",
                                "Solo se usa mientras haces un servicio. Al terminarlo, la app deja de mandar tu posición."},
                };
                // Desde Android 11 «Permitir todo el tiempo» solo se elige en los ajustes.
                boolean aPartirDe11 = Build.VERSION.SDK_INT >= 30;
                // Below API 30 the choice appears in the system dialog itself, so the button only
                // continues rather than promising the settings page.
                if (!aPartirDe11) {
                    btn = "Continuar";
                }
                camino = aPartirDe11 ? "En Ubicación, elige «Permitir todo el tiempo» y vuelve atrás."
                        : "Elige «Permitir todo el tiempo».";
                titulo = "Que no se corte con la pantalla apagada";
                cuerpo = "Si Android cierra la app mientras navegas, así sigue marcando <b>«En el punto»</b> "
                        + "y el final del servicio.";
                saltar = "Ahora no (opcional)";
                mostrarLuna = true;
                break;
            }
            case UBICACION:
                explicador = new String[][] {
                        {"escudo", "Te protege a ti.",
                                "Si un cliente dice que llegaste tarde, el registro demuestra a qué hora estabas en la puerta."},
                        {"reloj", "Fuera de servicio, nada.",
                                "Al terminar el servicio la app deja de mandar tu posición."},
                };
                cuerpo = "La empresa y el cliente ven dónde estás <b>solo mientras haces un servicio</b>: "
                        + "desde que sales a recoger hasta que lo terminas.";
                btn = "Permitir la ubicación";
                titulo = "Activa tu ubicación";
                camino = "Android te preguntará «Mientras se usa la app». Elige esa opción.";
                break;
            case BATERIA:
                explicador = new String[][] {
                        {"reloj", "Fuera de servicio, nada.", "La app solo manda tu posición mientras haces un servicio."},
                };
                // The wording depends on the SDK: from 31 it names the app's Battery page, and
                // below that the optimization list.
                camino = Build.VERSION.SDK_INT >= 31
                        ? "Android abrirá los ajustes de " + app + ". Entra en Batería y elige «Sin restricciones»."
                        : "Android abrirá la optimización de batería. Busca " + app + " y elige «No optimizar».";
                icono = R.drawable.ic_bateria;
                cuerpo = "Android puede dormir la app para ahorrar batería y tu ubicación "
                        + "<b>deja de llegar a mitad del servicio</b>.";
                btn = "Quitar el ahorro de batería";
                titulo = "Quita el ahorro de batería";
                break;
            case BURBUJA:
                explicador = new String[][] {
                        {"escudo", "Solo durante el servicio.",
                                "Desaparece sola al terminar. La puedes mover o esconder cuando quieras."},
                };
                camino = "Android abrirá «Mostrar sobre otras apps». Activa " + app + " y vuelve atrás.";
                icono = R.drawable.ic_burbuja;
                titulo = "La burbuja encima del navegador";
                cuerpo = "Mientras navegas con Google Maps o Waze verás <b>la hora de recogida y los "
                        + "minutos que faltan</b>, y podrás marcar «Recogido» sin cambiar de app.";
                btn = "Activar la burbuja";
                saltar = "Ahora no (opcional)";
                break;
            default: // AVISOS
                explicador = new String[][] {
                        {"reloj", "También con el móvil bloqueado.", "El aviso del servicio se ve en la pantalla de bloqueo."},
                };
                titulo = "Activa los avisos";
                cuerpo = "Te avisamos al llegar al punto y al terminar, con botones para marcar "
                        + "<b>«Recogido»</b> sin abrir la app.";
                btn = "Permitir los avisos";
                icono = R.drawable.ic_campana;
                // An empty camino makes addPrimaryAction leave out the guidance line.
                camino = "";
                saltar = "Ahora no (opcional)";
                break;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(theme.background);

        // ── Fondo: un halo suave y difuso arriba a la izquierda ──
        {
            // The 520 dp square is offset by -120 and -160, so its centre sits 140 dp right of and
            // 100 dp below the root's corner. The gradient radius is 260 × 0.65 = 169 dp.
            final View halo = new View(this);
            GradientDrawable hg = new GradientDrawable();
            hg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            hg.setGradientRadius(dp(260) * 0.65f);
            hg.setColors(new int[] {0x1A2F6FE4, 0x002F6FE4}); // azul suave ≈10 % a transparente
            hg.setShape(GradientDrawable.OVAL);
            halo.setBackground(hg);
            FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(dp(520), dp(520));
            hlp.leftMargin = -dp(120); hlp.topMargin = -dp(160);
            root.addView(halo, hlp);
        }

        int keyPos = PERMISSION_KEYS.indexOf(permiso);
        if (todoMode && keyPos >= 0) {
            // ── Barra de progreso: muestra que es UNA secuencia, no caprichos sueltos ──
            // Cada paso es una píldora; la actual, más ancha.
            LinearLayout bar = new LinearLayout(this);
            bar.setGravity(Gravity.CENTER_HORIZONTAL);
            // For burbuja, keyPos is 2, so the description reads "Paso 3 de 4".
            bar.setContentDescription("Paso " + (keyPos + 1) + " de " + PERMISSION_KEYS.size());
            for (int i = 0; i < PERMISSION_KEYS.size(); i++) {
                View seg = new View(this);
                // The current step uses the title colour, earlier steps the secondary colour, and
                // later steps a neutral grey.
                seg.setBackground(pill(i == keyPos ? theme.textPrimary : i < keyPos ? theme.textSecondary
                        : (theme.dark ? 0xFF3A3F47 : 0xFFD5D9DE), 3));
                // The current pill is 22 dp wide and the others 6 dp. With three 6 dp gaps, the
                // bar is 22 + 18 + 18 = 58 dp wide.
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                        dp(i == keyPos ? 22 : 6), dp(6));
                sp.leftMargin = (i == 0) ? 0 : dp(6);
                bar.addView(seg, sp);
            }
            FrameLayout.LayoutParams barlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // 28 dp from the top; outer's 64 dp top padding keeps the content below the bar.
            barlp.topMargin = dp(28);
            root.addView(bar, barlp);
        }

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        // 64 dp of top padding, compared with 56 on the denied-location screen, leaves room for
        // the progress bar.
        outer.setPadding(dp(24), dp(64), dp(24), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── La ficha: dos anillos animados y el icono del permiso dentro ──
        FrameLayout stack = new FrameLayout(this);
        {
            // Two 180 dp rings run the same 2400 ms animation. The second starts 1200 ms later, so
            // the two stay half a cycle apart, and both repeat until the screen is replaced or the
            // activity is destroyed.
            for (int i = 0; i < 2; i++) {
                View ring = new View(this);
                GradientDrawable rd = new GradientDrawable();
                rd.setShape(GradientDrawable.OVAL);
                rd.setStroke(dp(2), theme.accent);
                ring.setBackground(rd);
                stack.addView(ring, new FrameLayout.LayoutParams(dp(180), dp(180)));
                ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
                pulse.setDuration(2400);
                pulse.setStartDelay(i * 1200L);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.addUpdateListener(new PulseUpdateListener(ring, (byte) 1));
                pulse.start();
                pulses.add(pulse);
            }
        }

        // La ficha en sí.
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icono);
        // The glyph is white in the light theme and takes the background colour in the dark theme,
        // contrasting with the accent circle.
        iconView.setColorFilter(theme.dark ? theme.background : 0xFFFFFFFF);
        iconView.setPadding(dp(26), dp(26), dp(26), dp(26));
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(theme.accent);
        iconView.setBackground(iconBg);
        iconView.setElevation(dp(10));
        // Sombra de la ficha (API 28+).
        if (Build.VERSION.SDK_INT >= 28) {
            ViewEffects.setAmbientShadow(iconView);
            ViewEffects.setSpotShadow(iconView);
        }
        // The 92 dp circle is centred in the 180 dp stack, covering 44 to 136 dp on each axis.
        stack.addView(iconView, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));

        // La luna en la esquina: sigue funcionando con la pantalla apagada.
        if (mostrarLuna) {
            ImageView moon = new ImageView(this);
            moon.setImageResource(R.drawable.ic_luna);
            moon.setColorFilter(theme.dark ? theme.background : 0xFFFFFFFF);
            moon.setPadding(dp(10), dp(10), dp(10), dp(10));
            GradientDrawable mb = new GradientDrawable();
            mb.setShape(GradientDrawable.OVAL);
            mb.setColor(theme.dark ? theme.textPrimary : 0xFF08090A);
            mb.setStroke(dp(3), theme.background);
            moon.setBackground(mb);
            moon.setElevation(dp(12));
            FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(dp(36), dp(36),
                    Gravity.TOP | Gravity.START);
            // At 104,104 the 36 dp moon spans 104 to 140, overlapping the lower-right edge of the
            // icon, which ends at 136.
            mlp.leftMargin = dp(104);
            mlp.topMargin = dp(104);
            stack.addView(moon, mlp);
        }
        // Same size as the rings, centred horizontally, so the rings and the icon share a centre.
        LinearLayout.LayoutParams stacklp = new LinearLayout.LayoutParams(dp(180), dp(180));
        stacklp.gravity = Gravity.CENTER_HORIZONTAL;
        stacklp.topMargin = dp(30);
        content.addView(stack, stacklp);

        // ── Título ──
        TextView tit = txt(theme.textPrimary, 32, titulo, true);
        tit.setLetterSpacing(-0.025f);
        tit.setLineSpacing(0, 1.0f);
        LinearLayout.LayoutParams titLp = matchW();
        titLp.topMargin = dp(40);
        content.addView(tit, titLp);

        TextView desc = txt(theme.textSecondary, 16, "", false);
        desc.setText(fromHtml(cuerpo));
        LinearLayout.LayoutParams descLp = matchW();
        descLp.topMargin = dp(12);
        content.addView(desc, descLp);

        // One bordered block per explicador row. The first sits 22 dp below the text and later
        // ones 12 dp apart.
        for (int row = 0; row < explicador.length; row++) {
            String[] trio = explicador[row];
            LinearLayout bloque = new LinearLayout(this);
            bloque.setOrientation(LinearLayout.HORIZONTAL);
            bloque.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable bg = pill(theme.surface, 14);
            bg.setStroke(dp(1), theme.outline);
            bloque.setBackground(bg);

            ImageView pic = new ImageView(this);
            // Only "escudo" picks the shield in the secondary accent; any other value falls back
            // to the clock in the main accent.
            pic.setImageResource("escudo".equals(trio[0]) ? R.drawable.ic_escudo : R.drawable.ic_reloj);
            pic.setColorFilter("escudo".equals(trio[0]) ? theme.accentSecondary : theme.accent);
            LinearLayout.LayoutParams picLp = new LinearLayout.LayoutParams(dp(20), dp(20));
            picLp.rightMargin = dp(12);
            bloque.addView(pic, picLp);

            TextView t = txt(theme.textSecondary, 14, "", false);
            // The first string is bold in the title colour, followed by the rest of the sentence.
            t.setText(fromHtml("<b>" + trio[1] + "</b> " + trio[2]));
            // Width 0 with weight 1 lets the text take whatever space the icon leaves and wrap
            // inside it.
            bloque.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams bloqueLp = matchW();
            bloqueLp.topMargin = dp(row == 0 ? 22 : 12);
            content.addView(bloque, bloqueLp);
        }

        // Added to outer after the scroll view, so the actions stay below the scrolling content.
        addPrimaryAction(outer, btn, camino, saltar);

        showWithEntrance(root, outer, tit);
    }

    /**
     * Solid-colour rounded rectangle with the radius given in dp; it is used for pills, cards and
     * buttons.
     */
    public final GradientDrawable pill(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /** Botón principal, el camino a seguir (si lo hay) y «Ahora no», al pie de la pantalla. */
    public final void addPrimaryAction(LinearLayout layout, String btn, String camino, String saltar) {
        // The button inverts the theme: a dark fill with white text in the light theme, and the
        // title colour with background-coloured text in the dark theme.
        TextView btnView = txt(theme.dark ? theme.background : 0xFFFFFFFF, 17, btn, true);
        btnView.setGravity(Gravity.CENTER);
        GradientDrawable btnBg = pill(theme.dark ? theme.textPrimary : 0xFF08090A, 16);
        btnView.setBackground(btnBg);
        // The raised shadow is only added in the light theme.
        if (!theme.dark) btnView.setElevation(dp(6));
        // The button and the skip link each get their own ClickListener, distinguished by the byte
        // argument; what each click does is decided there.
        btnView.setOnClickListener(new ClickListener(this, (byte) 0));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        btnLp.topMargin = dp(16);
        layout.addView(btnView, btnLp);

        // The guidance line only appears when camino has text; for the avisos step it is empty.
        if (!camino.isEmpty()) {
            TextView guia = txt(theme.textTertiary, 13, camino, false);
            guia.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams guiaLp = matchW();
            guiaLp.topMargin = dp(12);
            layout.addView(guia, guiaLp);
        }

        TextView skip = txt(theme.textTertiary, 14, saltar, true);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(0, dp(8), 0, dp(8));
        skip.setOnClickListener(new ClickListener(this, (byte) 1));
        LinearLayout.LayoutParams skipLp = matchW();
        skipLp.topMargin = dp(10);
        layout.addView(skip, skipLp);
    }

    /** Muestra la pantalla y hace subir el título al entrar. */
    public final void showWithEntrance(FrameLayout root, LinearLayout outer, TextView title) {
        // Added last, so it is drawn above the halo and the progress bar inside the FrameLayout.
        root.addView(outer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ScreenCallbacks insetsListener = new ScreenCallbacks((byte) 25);
        // The insets listener is attached to root before the view becomes the content.
        WindowInsetsListenerUtil.setupCompatInsets(root, insetsListener);
        // Each call replaces the whole view hierarchy, so showing a step again rebuilds it from
        // scratch.
        setContentView(root);
        // The title starts 12 dp lower and fully transparent, then rises into place and fades in
        // over 500 ms.
        title.setTranslationY(dp(12));
        title.setAlpha(0f);
        title.animate().translationY(0f).alpha(1f).setDuration(500).start();
    }

    public final TextView txt(int color, int sizeSp, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        // setTextSize with a single float argument takes the value in sp, so sizeSp follows the
        // user's font scale.
        view.setTextSize(sizeSp);
        if (bold) {
            // Bold text uses sans-serif bold; other text keeps the default typeface.
            view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return view;
    }
}
