/*
 * The page's window.RAApp bridge: a trusted portal page hands the app its session token
 * (setToken, empty or null to end the session) and can ask whether one is stored.
 */
package unnamed;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.jalvoro.app.MainActivity;

public final class NativeAppInterface {
    public final MainActivity activity;

    public NativeAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    private boolean trusted() {
        return HttpClient.isAllowedUrl(Uri.parse(activity.currentUrl));
    }

    @JavascriptInterface
    public void setToken(String token) {
        if (trusted()) {
            HttpClient.saveToken(activity, token);
        }
    }

    @JavascriptInterface
    public boolean hasToken() {
        return trusted() && HttpClient.readToken(activity) != null;
    }
}
