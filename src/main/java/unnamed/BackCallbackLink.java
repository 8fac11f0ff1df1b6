/*
 * What a back press does in MainActivity: it goes back in the WebView's history while there is
 * one; otherwise it is not taken, and the activity leaves.
 */
package unnamed;

import com.jalvoro.app.MainActivity;

public final class BackCallbackLink {
    public final BackHandler handler;
    public final MainActivity activity;

    public BackCallbackLink(BackHandler handler, MainActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    public boolean handleBack() {
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
            return true;
        }
        return false;
    }
}
