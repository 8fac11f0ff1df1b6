/*
 * Switch-dispatch runnable for AppWebViewClient. 0: the exit action after p=salir: the stored
 * session token is cleared and the WebView loads the start page again.
 */
package unnamed;

import com.jalvoro.app.MainActivity;

public final class ClientRunnable implements Runnable {
    public final AppWebViewClient client;
    public final byte kind;

    public ClientRunnable(AppWebViewClient client, byte kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = client.activity;
                HttpClient.saveToken(activity, null);
                activity.webView.loadUrl(MainActivity.resolveStartUrl(null));
                break;
            }
            default:
                break;
        }
    }
}
