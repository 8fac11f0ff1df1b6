/*
 * Work MainActivity posts to its UI thread: byte 0 shows a message over the resumed activity,
 * byte 1 runs a script in its WebView.
 */
package unnamed;

import android.widget.Toast;

import com.jalvoro.app.MainActivity;

public final class UiTask implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final byte action;

    public UiTask(MainActivity activity, String text, byte action) {
        this.activity = activity;
        this.text = text;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                break;
            default:
                if (activity.webView != null) {
                    activity.webView.evaluateJavascript(text, null);
                }
                break;
        }
    }
}
