/*
 * The app's link to the drivers' portal. The portal base URL is the system property
 * conductor.portal (default https://portal.empresa.example/app/), read on every use. Holds the one
 * stored session token (SharedPreferences "sesion", key "token"), decides which URLs belong to the
 * portal's app area, marks the WebView's user agent and sends JSON requests to base + "?" + query
 * on a single background executor.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpClient {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private HttpClient() {
    }

    public static String portalBase() {
        return System.getProperty("conductor.portal", "https://portal.empresa.example/app/");
    }

    /** URLs of the portal's app area: the portal's origin, path /app or below. */
    public static boolean isAllowedUrl(Uri url) {
        if (!isPortalOrigin(url)) {
            return false;
        }
        Uri base = Uri.parse(portalBase());
        String root = base.getPath() == null ? "" : base.getPath().replaceAll("/+$", "");
        String path = url.getPath() == null ? "" : url.getPath();
        return path.equals(root) || path.startsWith(root + "/");
    }

    /** True when the URL has the portal base's scheme, host and port, whatever its path. */
    public static boolean isPortalOrigin(Uri url) {
        if (url == null || url.getHost() == null) {
            return false;
        }
        Uri base = Uri.parse(portalBase());
        return base.getScheme().equalsIgnoreCase(url.getScheme())
                && base.getHost().equalsIgnoreCase(url.getHost())
                && base.getPort() == url.getPort();
    }

    public static String buildUserAgent(String defaultAgent) {
        return (defaultAgent == null ? "" : defaultAgent + " ") + "RAApp/1";
    }

    /** The stored session token, or null when there is no session. */
    public static String readToken(Context ctx) {
        return ctx.getSharedPreferences("sesion", Context.MODE_PRIVATE).getString("token", null);
    }

    /** Stores the session token; null or empty ends the session. */
    public static void saveToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) {
            ctx.getSharedPreferences("sesion", Context.MODE_PRIVATE).edit().remove("token").commit();
        } else {
            ctx.getSharedPreferences("sesion", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        }
    }

    public static HttpResponse request(Context ctx, String method, String query, String body, String csrf)
            throws Exception {
        return send(method, query, body, readToken(ctx), csrf);
    }

    /** Sends one JSON request with the given session token; error replies are read too. */
    public static HttpResponse send(String method, String query, String body, String token, String csrf)
            throws Exception {
        String address = portalBase() + "?" + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("X-RA-App-Token", token);
            }
            if (csrf != null) {
                conn.setRequestProperty("X-CSRF-Token", csrf);
            }
            String cookies = null;
            try {
                cookies = CookieManager.getInstance().getCookie(address);
            } catch (RuntimeException sinWebView) {
                // no WebView available: the request goes without the page's cookies
            }
            if (cookies != null) {
                conn.setRequestProperty("Cookie", cookies);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = s.read(chunk)) > 0; ) {
                        buf.write(chunk, 0, n);
                    }
                }
            }
            return new HttpResponse(code, buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
