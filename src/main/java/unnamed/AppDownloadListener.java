/*
 * Downloads started by MainActivity's WebView (receipts, invoices). The driver picks where to save
 * the file in the system's save dialog (ACTION_CREATE_DOCUMENT, started through
 * downloadPermissionLauncher), which needs no storage permission; ActivityCallbacks byte 2 then
 * calls save, which fetches the file into the chosen document off the UI thread. http(s) downloads
 * carry the WebView's cookies, and the app token when the URL is the app's own; data: URLs are
 * decoded directly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.jalvoro.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public final class AppDownloadListener implements DownloadListener {
    /**
     * The download waiting for the save dialog's answer; one at a time, a newer one replaces it.
     * Static, so it outlives a recreated activity.
     */
    public static volatile String pendingUrl;
    public static volatile String pendingUserAgent;

    public final MainActivity activity;

    public AppDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        String scheme = url != null ? Uri.parse(url).getScheme() : null;
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)
                && !"data".equalsIgnoreCase(scheme)) {
            // blob: and other in-page URLs cannot be fetched from outside the page.
            MainActivity.showMessage(activity, "No se puede descargar este archivo");
            return;
        }
        String type = mimetype == null || mimetype.isEmpty() ? "application/octet-stream" : mimetype;
        String name = "data".equalsIgnoreCase(scheme)
                ? "descarga" : URLUtil.guessFileName(url, contentDisposition, mimetype);
        pendingUrl = url;
        pendingUserAgent = userAgent;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            activity.downloadPermissionLauncher.launch(save);
        } catch (RuntimeException noDocumentsApp) {
            pendingUrl = null;
            MainActivity.showMessage(activity, "No hay ninguna app para abrir esto");
        }
    }

    /** Writes the pending download into target, on HttpClient.executor; null target cancels it. */
    public static void save(Context context, Uri target) {
        final String url = pendingUrl;
        final String userAgent = pendingUserAgent;
        pendingUrl = null;
        pendingUserAgent = null;
        if (url == null || target == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        HttpClient.executor.execute(() -> {
            boolean ok;
            try (OutputStream out = app.getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException("no output");
                copy(app, url, userAgent, out);
                ok = true;
            } catch (IOException | RuntimeException failed) {
                ok = false;
            }
            if (!ok) {
                // A half-written document is removed rather than left looking complete.
                try {
                    android.provider.DocumentsContract.deleteDocument(app.getContentResolver(), target);
                } catch (Exception notDeletable) {
                    // left as it is
                }
            }
            MainActivity.showMessage(app, ok ? "Descarga completada" : "No se pudo descargar el archivo");
        });
    }

    private static void copy(Context context, String url, String userAgent, OutputStream out) throws IOException {
        if (url.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = url.indexOf(',');
            if (comma < 0) throw new IOException("bad data url");
            String meta = url.substring(5, comma);
            String payload = url.substring(comma + 1);
            out.write(meta.endsWith(";base64")
                    ? Base64.decode(payload, Base64.DEFAULT)
                    : URLDecoder.decode(payload, "UTF-8").getBytes("UTF-8"));
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) conn.setRequestProperty("Cookie", cookies);
            String token = HttpClient.isAllowedUrl(Uri.parse(url)) ? HttpClient.readToken(context) : null;
            if (token != null) conn.setRequestProperty("X-RA-App-Token", token);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
