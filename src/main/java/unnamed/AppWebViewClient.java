/*
 * Handles navigation and page state for the activity's WebView. App URLs stay in the WebView: a
 * p=salir link calls Seguimiento.requestStop and runs a ClientRunnable, after an app_salir request
 * when a token exists, and main-frame GETs are reloaded with the token header. Non-HTTPS URLs and
 * HTTPS hosts outside the allow list go to the activity to open externally. Page start, finish and
 * main-frame errors update the activity's current URL, refresh spinner, splash view and offline
 * panel. A crashed renderer makes the activity rebuild itself.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvoro.app.MainActivity;
import com.jalvoro.app.Seguimiento;

import java.util.HashMap;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        Uri url = webResourceRequest.getUrl();
        if (HttpClient.isAllowedUrl(url)) {
            // With no token, the ClientRunnable runs at once. Otherwise it goes into a
            // ResponseCallback for an app_salir request run on HttpClient.executor. Either way the
            // WebView loads nothing.
            if ("salir".equals(url.getQueryParameter("p"))) {
                Seguimiento.requestStop(mainActivity, 0);
                ClientRunnable exitAction = new ClientRunnable(this, (byte) 0);
                if (HttpClient.readToken(mainActivity) == null) {
                    exitAction.run();
                } else {
                    ResponseCallback callback = new ResponseCallback(mainActivity, exitAction, (byte) 10);
                    String token = HttpClient.readToken(mainActivity.getApplicationContext());
                    HttpClient.executor.execute(new RequestTask("app_salir", token, "{}", callback));
                }
                return true;
            } else if (webResourceRequest.isForMainFrame() && "GET".equalsIgnoreCase(webResourceRequest.getMethod()) && HttpClient.readToken(mainActivity) != null) {
                String urlString = url.toString();
                HashMap<String, String> hashMap = new HashMap<>();
                String token = HttpClient.readToken(mainActivity);
                // The token is read again, so the header is added only if it is still present.
                if (token != null) {
                    hashMap.put("X-RA-App-Token", token);
                }
                webView.loadUrl(urlString, hashMap);
                return true;
            }
        } else if (url == null || url.getHost() == null || !"https".equalsIgnoreCase(url.getScheme())) {
            mainActivity.openExternalUri(url);
            return true;
        } else {
            // Comma-separated allow list compared case-insensitively with the exact host. With
            // this single entry only that host itself stays in the WebView, not its subdomains.
            for (String host : "connect.stripe.com".split(",")) {
                if (!host.isEmpty() && host.equalsIgnoreCase(url.getHost())) {
                    return false;
                }
            }
            mainActivity.openExternalUri(url);
            return true;
        }
        // App URLs that are neither p=salir nor a token-bearing main-frame GET load normally.
        return false;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        String pageUrl;
        MainActivity mainActivity = this.activity;
        if (url != null) {
            pageUrl = url;
        } else {
            pageUrl = "";
        }
        // A null URL is stored as an empty string, so currentUrl is not set to null here.
        mainActivity.currentUrl = pageUrl;
        mainActivity.swipeRefresh.setEnabled(true);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        // The first finished load marks the splash as initialized and fades it out only if it was
        // already dismissed. It then drops the reference, so later pages skip this block.
        if (mainActivity.splashView != null) {
            mainActivity.splashView.initialized = true;
            if (mainActivity.splashView.dismissed) {
                mainActivity.splashView.fadeOut();
            }
            mainActivity.splashView = null;
        }
        mainActivity.swipeRefresh.setRefreshing(false);
        // Writes cookies to persistent storage after each page, so the session survives the
        // process ending.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures show the offline panel. Failed subresources such as images
        // leave the page as it is.
        if (webResourceRequest.isForMainFrame()) {
            MainActivity mainActivity = this.activity;
            mainActivity.swipeRefresh.setRefreshing(false);
            boolean isDarkTheme = ThemeProvider.isDark(mainActivity);
            int backgroundColor = isDarkTheme ? 0xFF0F1114 : 0xFFFFFFFF;
            int primaryColor = isDarkTheme ? 0xFFF4F5F6 : 0xFF08090A;
            int secondaryColor = isDarkTheme ? 0xFF9AA1AB : 0xFF5C636C;
            int labelColor = isDarkTheme ? 0xFF7B828C : 0xFF8A919B;
            // Corner radii are in dp and scaled to pixels, e.g. 24 dp at density 2.0 gives 48 px
            // for the icon and 16 dp gives 32 px for the button.
            float density = mainActivity.getResources().getDisplayMetrics().density;
            mainActivity.offlineContainer.setBackgroundColor(backgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(isDarkTheme ? 0xFF24282E : 0xFFF1F3F5);
            gradientDrawable.setCornerRadius(24.0f * density);
            mainActivity.offlineIcon.setBackground(gradientDrawable);
            mainActivity.offlineIcon.setColorFilter(primaryColor);
            mainActivity.offlineTitle.setTextColor(primaryColor);
            mainActivity.offlineMessage.setTextColor(secondaryColor);
            GradientDrawable retryBackground = new GradientDrawable();
            retryBackground.setColor(isDarkTheme ? primaryColor : 0xFF08090A);
            retryBackground.setCornerRadius(density * 16.0f);
            mainActivity.retryButton.setBackground(retryBackground);
            mainActivity.retryButton.setTextColor(isDarkTheme ? backgroundColor : 0xFFFFFFFF);
            mainActivity.offlineServiceLabel.setTextColor(labelColor);
            // Shows the offline panel over the failed page.
            mainActivity.offlineContainer.setVisibility(View.VISIBLE);
            // Same splash handling as onPageFinished, so the splash does not stay up when the
            // first load fails.
            if (mainActivity.splashView != null) {
                mainActivity.splashView.initialized = true;
                if (mainActivity.splashView.dismissed) {
                    mainActivity.splashView.fadeOut();
                }
                mainActivity.splashView = null;
            }
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        MainActivity mainActivity = this.activity;
        // The WebView is detached and destroyed before recreate because its renderer is gone.
        // Returning true tells the system the crash was handled, so the app process is not killed.
        mainActivity.skipStateSave = true;
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        mainActivity.recreate();
        return true;
    }
}
