/*
 * Decides whether a page is one of the app's own portal pages, which alone may use the WebView's
 * native bridges. The allow list itself lives in HttpClient, so both sides share one rule.
 */
package unnamed;

import android.net.Uri;

public final class UrlPolicy {
    private UrlPolicy() {
    }

    /** True for the app's own portal pages (the same rule HttpClient applies to its requests). */
    public static boolean isTrusted(Uri uri) {
        return HttpClient.isAllowedUrl(uri);
    }
}
