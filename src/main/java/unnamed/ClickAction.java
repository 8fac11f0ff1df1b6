/* Clicks on MainActivity's views; byte 2 is the offline overlay's retry button. */
package unnamed;

import android.view.View;

import com.jalvoro.app.MainActivity;

public final class ClickAction implements View.OnClickListener {
    public final MainActivity activity;
    public final byte action;

    public ClickAction(MainActivity activity, byte action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (action == 2) {
            // The overlay goes away and the failed page is loaded again; a new failure shows it
            // again.
            activity.offlineContainer.setVisibility(View.GONE);
            activity.webView.reload();
        }
    }
}
