/*
 * Shows the app's web interface in a full-screen WebView built in code, placed under a
 * pull-to-refresh layout with a thin progress bar and a hidden offline overlay stacked above it.
 * onCreate builds the views and shows an animated splash only on a cold start. It then configures
 * the WebView and its two JavaScript bridges, registers lifecycle-bound back handling, and either
 * restores saved WebView state or loads the start URL with an optional token header. The static
 * fields activeInstance and resumed let code outside this activity reach the live instance.
 * onResume and onPause notify the Seguimiento service when it exists and may restart it from saved
 * preferences.
 */
package com.jalvoro.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.txofi.conductor.R;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ActivityCallbacks;
import unnamed.AppChromeClient;
import unnamed.AppDownloadListener;
import unnamed.AppWebViewClient;
import unnamed.BackCallbackLink;
import unnamed.BackDispatcher;
import unnamed.BackEventHandler;
import unnamed.BackHandler;
import unnamed.BackLifecycleObserver;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.ClickAction;
import unnamed.DispatcherState;
import unnamed.HandlerRegistry;
import unnamed.HttpClient;
import unnamed.LaunchOptions;
import unnamed.LifecycleState;
import unnamed.LifecycleTracker;
import unnamed.LocationPermissions;
import unnamed.NativeAppInterface;
import unnamed.RefreshLayout;
import unnamed.RequestManager;
import unnamed.ResponseCallback;
import unnamed.ScreenCallbacks;
import unnamed.SplashTask;
import unnamed.SplashView;
import unnamed.ThemeProvider;
import unnamed.TrackingTask;
import unnamed.UiTask;
import unnamed.WebAppBridge;
import unnamed.WindowInsetsListenerUtil;

/**
 * Actividad principal: una WebView a pantalla completa con la web de la app, una capa
 * de "sin conexión" y los puentes nativos expuestos a JavaScript.
 */
public class MainActivity extends BaseActivity {
    /**
     * Set true in onResume and false in onPause; volatile because showMessage reads it from
     * whatever thread calls it.
     */
    public static volatile boolean resumed;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so a newer instance
     * created before the old one is destroyed is not wiped out.
     */
    public static volatile MainActivity activeInstance;

    public TextView offlineTitle;
    public TextView offlineMessage;
    public TextView retryButton;
    public TextView offlineServiceLabel;
    public ImageView offlineIcon;

    public SplashView splashView;

    public GeolocationPermissions.Callback geolocationCallback;
    public boolean geolocationRetain;
    public String geolocationOrigin;
    public ValueCallback fileChooserCallback;
    public Uri cameraImageUri;

    public WebView webView;
    public boolean skipStateSave;
    public RefreshLayout swipeRefresh;
    public ProgressBar loadingBar;
    public FrameLayout offlineContainer;

    // URL vigente de la webview.
    public volatile String currentUrl = "";

    /**
     * These four launchers are created as field initializers, so they exist before onCreate runs.
     */
    public final RequestManager fileChooserLauncher = registerForResult(
            new ActivityCallbacks(this, (byte) 0),
            new LaunchOptions((byte) 2));
    public final RequestManager notificationPermissionLauncher = registerForResult(
            new ScreenCallbacks((byte) 21),
            new LaunchOptions((byte) 1));
    public final RequestManager geolocationPermissionLauncher = registerForResult(
            new ActivityCallbacks(this, (byte) 1),
            new LaunchOptions((byte) 0));
    public final RequestManager downloadPermissionLauncher = registerForResult(
            new ActivityCallbacks(this, (byte) 2),
            new LaunchOptions((byte) 2));

    // Avisa a la web de un evento nativo mediante un CustomEvent 'txofi-nativo'.
    public static void dispatchNativeEvent(String type, JSONObject service) {
        // Read once into a local so a concurrent onDestroy clearing the static field cannot turn
        // it null between the check and the use.
        MainActivity activity = activeInstance;
        if (activity != null && activity.webView != null) {
            String script;
            try {
                // The JSONObject's string form is pasted in as a JavaScript object literal with
                // keys tipo, servicio and permisos; the surrounding JS try/catch keeps a page
                // without listeners or a failing handler from raising a script error.
                script = "try{window.dispatchEvent(new CustomEvent('txofi-nativo',{detail:"
                        + new JSONObject().put("tipo", type).put("servicio", service)
                                .put("permisos", LocationPermissions.permissionState(activity))
                        + "}))}catch(e){}";
            } catch (Exception e) {
                // If building the JSON throws, the event is dropped silently and nothing is
                // posted.
                return;
            }
            // The script is handed to a UiTask run on the UI thread, since this static method may
            // be called from other threads.
            activity.runOnUiThread(new UiTask(activity, script, (byte) 1));
        }
    }

    // Con la actividad en primer plano el aviso lo muestra ella; si no, un Toast.
    public static void showMessage(Context context, String message) {
        // Without a live, resumed activity the message falls through to a Toast.
        MainActivity activity = activeInstance;
        if (activity != null && resumed) {
            activity.runOnUiThread(new UiTask(activity, message, (byte) 0));
            return;
        }
        // The application context is used so the Toast does not keep a possibly finished activity
        // referenced.
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    // Vista inicial de la app.
    public static String resolveStartUrl(Intent intent) {
        // A null intent or a missing "url" extra both yield the home page URL.
        String deep = intent != null ? intent.getStringExtra("url") : null;
        if (deep == null) return HttpClient.portalBase();
        Uri parsed = Uri.parse(deep);
        // URLs accepted by HttpClient.isAllowedUrl are returned unchanged.
        if (HttpClient.isAllowedUrl(parsed)) return deep;
        // Una ruta suelta (p. ej. /app/?pant=…) se monta sobre /app/.
        String query = parsed.getEncodedQuery();
        // The path must be exactly "/app" or "/app/"; for example "/app?pant=mapa" yields the home
        // URL followed by "?pant=mapa", with the query kept in its encoded form.
        if (query != null && parsed.getPath() != null && parsed.getPath().matches("/app/?")) {
            return (HttpClient.portalBase() + "?").concat(query);
        }
        // Anything else, such as a disallowed host or another path, falls back to the home page.
        return HttpClient.portalBase();
    }

    // Los enlaces que no son de la web (p. ej. tel: o intent:) se abren con la app
    // que corresponda de Android.
    public final void openExternalUri(Uri uri) {
        try {
            // An intent: URI is parsed into a full Intent; every other scheme becomes a plain
            // ACTION_VIEW intent.
            Intent i = "intent".equals(uri.getScheme())
                    ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // Adding the browsable category and clearing the component and selector means a parsed
            // intent: link cannot name a specific target and only resolves to activities that
            // accept browsable links.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null); i.setSelector(null);
            startActivity(i);
        } catch (ActivityNotFoundException | URISyntaxException ex) {
            // Raised when no activity can handle the link or the intent: URI cannot be parsed.
            showMessage(this, "No hay ninguna app para abrir esto");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        Avisos.createNotificationChannels(this);

        // Contenedor raíz: la webview llena la pantalla; el overlay de sin-conexión se
        // muestra/oculta encima.
        FrameLayout root = new FrameLayout(this);
        // The root background matches the WebView's, so no differing colour shows while the page
        // loads.
        root.setBackgroundColor(getColor(R.color.tinta));

        // Tirar hacia abajo recarga la página.
        swipeRefresh = new RefreshLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.tinta));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The WebView is the only child of the refresh layout, so a pull gesture is judged against
        // its scroll position.
        swipeRefresh.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(swipeRefresh, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Barra de carga: línea fina arriba de la webview.
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setMax(100);
        loadingBar.setProgressTintList(ColorStateList.valueOf(0xFF6AA9FF));
        loadingBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        // Children are drawn in the order added, so the progress bar sits over the page and the
        // offline overlay, added last, covers both; the bar is 3dp tall, converted with the screen
        // density.
        root.addView(loadingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(3 * getResources().getDisplayMetrics().density), Gravity.TOP));

        // Overlay de "sin conexión", armado por código.
        float d = getResources().getDisplayMetrics().density;
        offlineContainer = new FrameLayout(this);
        offlineContainer.setVisibility(View.GONE);
        offlineContainer.setClickable(true); // no filtrar toques a la webview de atrás

        LinearLayout offlineBox = new LinearLayout(this);
        offlineBox.setOrientation(LinearLayout.VERTICAL);
        offlineBox.setGravity(Gravity.CENTER);
        // Only horizontal padding is set; the vertical centring comes from the gravity.
        offlineBox.setPadding(Math.round(32 * d), 0, Math.round(32 * d), 0);

        offlineIcon = new ImageView(this);
        offlineIcon.setImageResource(R.drawable.ic_wifi_no);
        offlineIcon.setPadding(Math.round(21 * d), Math.round(21 * d),
                Math.round(21 * d), Math.round(21 * d));
        offlineBox.addView(offlineIcon, new LinearLayout.LayoutParams(
                Math.round(76 * d), Math.round(76 * d)));

        offlineTitle = new TextView(this);
        offlineTitle.setText(R.string.sin_conexion);
        offlineTitle.setTextSize(30f);
        offlineTitle.setLetterSpacing(-0.03f);
        offlineTitle.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        offlineTitle.setGravity(Gravity.CENTER);
        offlineTitle.setPadding(0, Math.round(22 * d), 0, 0);

        offlineMessage = new TextView(this);
        offlineMessage.setText(R.string.sin_conexion_texto);
        offlineMessage.setTextSize(16f);

        offlineMessage.setGravity(Gravity.CENTER);
        offlineMessage.setPadding(0, Math.round(10 * d), 0, Math.round(28 * d));

        retryButton = new TextView(this);
        retryButton.setText(R.string.reintentar);
        retryButton.setTextSize(16f);
        retryButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setClickable(true);
        retryButton.setOnClickListener(new ClickAction(this, (byte) 2));
        offlineBox.addView(offlineTitle);
        offlineBox.addView(offlineMessage);
        offlineContainer.addView(offlineBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the box went into the container, but still appended last, so the box order
        // is icon, title, message, button.
        offlineBox.addView(retryButton, new LinearLayout.LayoutParams(
                Math.round(220 * d), Math.round(56 * d)));

        // Etiqueta anclada abajo, hermana del box y a todo el ancho.
        offlineServiceLabel = new TextView(this);
        offlineServiceLabel.setText(R.string.sin_conexion_servicio);
        offlineServiceLabel.setTextSize(13f);
        offlineServiceLabel.setGravity(Gravity.CENTER);
        offlineServiceLabel.setVisibility(View.VISIBLE);
        // A separate sibling of the centred box with bottom gravity, so it stays at the bottom
        // edge whatever the box's height.
        ViewGroup.MarginLayoutParams labelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        labelLp.setMargins(Math.round(32 * d), 0, Math.round(32 * d), Math.round(32 * d));
        offlineContainer.addView(offlineServiceLabel, labelLp);

        root.addView(offlineContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Pantalla de inicio encima de todo, solo en el arranque en frío (`s == null`).
        if (s == null) {
            // Added to the window's decor view rather than to root, so it also covers any area
            // root leaves for insets.
            splashView = new SplashView(this, ThemeProvider.isDark(this));
            ((ViewGroup) getWindow().getDecorView()).addView(splashView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            SplashView splash = splashView;
            PathInterpolator interpolator = new PathInterpolator(0.2f, 0.8f, 0.2f, 1f);
            View logo = splash.brand;
            logo.setAlpha(0f);
            logo.setScaleX(0.92f);
            logo.setScaleY(0.92f);
            View caption = splash.footerText;
            caption.setAlpha(0f);
            // The logo fades in and grows from 92% to full size over 260ms, while the caption
            // fades to 70% opacity after a 120ms delay.
            logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260L)
                    .setInterpolator(interpolator).start();
            caption.animate().alpha(0.7f).setStartDelay(120L).setDuration(260L).start();
            // Two further steps are queued on the splash itself, one at 520ms and one at 3000ms
            // after creation.
            splash.postDelayed(new ResponseCallback(splash, interpolator, (byte) 1), 520L);
            splash.postDelayed(new SplashTask(splash, (byte) 0), 3000L);
        }

        WindowInsetsListenerUtil.setupCompatInsets(root, new ScreenCallbacks((byte) 22));

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        // File and content URI access are turned off, and insecure subresources are never loaded
        // into secure pages.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The default user agent is passed to HttpClient.buildUserAgent, which returns the string
        // the WebView uses.
        ws.setUserAgentString(HttpClient.buildUserAgent(ws.getUserAgentString()));

        CookieManager.getInstance().setAcceptCookie(true);
        // Puentes JS: `window.RAApp` y `window.TxofiNativo`.
        webView.addJavascriptInterface(new NativeAppInterface(this), "RAApp");
        webView.addJavascriptInterface(new WebAppBridge(this), "TxofiNativo");

        // Published only after the WebView is set up, so dispatchNativeEvent does not find a
        // half-configured instance.
        activeInstance = this;

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setDownloadListener(new AppDownloadListener(this));
        swipeRefresh.setColorSchemeColors(Color.WHITE);
        swipeRefresh.setProgressBackgroundColorSchemeColor(0xFF1B1F25);
        // The same ActivityCallbacks type serves as the child-scroll check and the refresh
        // listener, told apart by the byte tag.
        swipeRefresh.setOnChildScrollUpCallback(new ActivityCallbacks(this, (byte) 3));
        swipeRefresh.setOnRefreshListener(new ActivityCallbacks(this, (byte) 4));

        // Manejo del botón atrás, atado al ciclo de vida de la actividad.
        BackDispatcher backDispatcher = backDispatcherHolder.get();
        BackHandler backHandler = new BackHandler(this);
        LifecycleTracker lifecycle = this.lifecycleRegistry;
        // Registration is skipped entirely if the lifecycle has already reached DESTROYED.
        if (lifecycle.state != LifecycleState.DESTROYED) {
            BackCallbackLink link = new BackCallbackLink(backHandler, this);
            BackEventHandler handler = new BackEventHandler(backHandler, link);
            backHandler.handlers.add(handler);
            // The handler starts disabled, so it only intercepts back presses once something
            // enables it.
            handler.setEnabled(false);
            DispatcherState state = backDispatcher.host().state;
            // The set rejects duplicates, so a handler already registered with this state is not
            // stacked twice.
            if (state.registeredHandlers.add(handler)) {
                HandlerRegistry registry = state.registry;
                // A handler bound to another dispatcher is refused with an
                // IllegalArgumentException rather than being moved.
                if (handler.dispatcher != null) {
                    throw new IllegalArgumentException("Handler '" + handler + "' is already registered with a dispatcher");
                }
                // Pushed to the front of the stack so it is consulted before handlers registered
                // earlier; refresh then runs with the new stack.
                registry.handlerStack.addFirst(handler);
                handler.dispatcher = state;
                registry.refresh();
            }
            BackLifecycleObserver observer = new BackLifecycleObserver(handler, backDispatcher, lifecycle);
            lifecycle.addObserver(observer);
            AutoCloseable closeable = () -> lifecycle.removeObserver(observer);
            // Storing the removal as a closeable lets the back handler detach its lifecycle
            // observer when it is closed.
            backHandler.closeables.add(closeable);
        }

        // The runtime notification permission exists only from API 33; below that no request is
        // made.
        if (Build.VERSION.SDK_INT >= 33
                && LocationPermissions.checkPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }

        if (s != null) {
            // On recreation the WebView's own saved history and state are restored instead of
            // loading the start URL.
            webView.restoreState(s);
        } else {
            String url = resolveStartUrl(getIntent());
            // The overlay is hidden before loading so a fresh load starts with the page visible.
            offlineContainer.setVisibility(View.GONE);
            HashMap<String, String> headers = new HashMap<>();
            String token = HttpClient.readToken(this);
            // The token header is sent only when HttpClient.readToken returns a value; with null
            // the URL loads with no extra headers.
            if (token != null) {
                headers.put("X-RA-App-Token", token);
            }
            webView.loadUrl(url, headers);
        }
    }

    @Override
    public final void onDestroy() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    // Abre el enlace recibido si la app ya estaba corriendo (salvo que sea la portada).
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = resolveStartUrl(intent);
        // The home page result is ignored, so relaunching without a usable link keeps the current
        // page instead of reloading it; unrecognised links fall back to home and are ignored the
        // same way.
        if (!url.equals(HttpClient.portalBase())) {
            offlineContainer.setVisibility(View.GONE);
            HashMap<String, String> headers = new HashMap<>();
            String token = HttpClient.readToken(this);
            if (token != null) {
                headers.put("X-RA-App-Token", token);
            }
            webView.loadUrl(url, headers);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // When skipStateSave is set, no WebView state goes into the bundle that onCreate later
        // restores from.
        if (!skipStateSave) webView.saveState(out);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        Seguimiento tracking = Seguimiento.instancia;
        // The tracking service is notified on its own main handler, once here and again in
        // onPause.
        if (tracking != null) tracking.manejador.post(new TrackingTask(tracking, (byte) 0));
        // Si el seguimiento quedó activo pero su servicio no corre, se reanuda.
        if (Seguimiento.instancia == null
                && getSharedPreferences("seguimiento", MODE_PRIVATE).getBoolean("activo", false)
                && LocationPermissions.hasLocation(this)) {
            try {
                // The "reanudar" action is sent with startForegroundService, and any
                // RuntimeException from the start is caught so the activity keeps running.
                startForegroundService(new Intent(this, Seguimiento.class)
                        .setAction("reanudar"));
            } catch (RuntimeException ignorado) {
                // El sistema puede negar el arranque en primer plano; no se tumba la actividad.
            }
        }
        // Checked again after the possible restart; if the instance is still null, a
        // BackgroundTask runs on a new thread with the application context, so it does not hold
        // this activity.
        if (Seguimiento.instancia == null) {
            new Thread(new BackgroundTask(getApplicationContext(), (byte) 2)).start();
        }
    }

    @Override
    public final void onPause() {
        // Cleared before super.onPause, so showMessage switches to Toasts from this point on.
        resumed = false;
        Seguimiento tracking = Seguimiento.instancia;
        if (tracking != null) tracking.manejador.post(new TrackingTask(tracking, (byte) 0));
        super.onPause();
    }
}
