/*
 * As a deferred action, resubmits a request through its state's manager one step further on. As an
 * insets handler, pads a layout by the stored number on both sides, and by fixed dp amounts plus
 * system insets at the top and bottom.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.jalvoro.app.AlertaActivity;

// Serves two callbacks; the stored objects and the number mean different things in each.
public final class PaddingInsetsListener implements InsetsHandler, DeferredAction {
    public final int value;
    public final Object first;
    public final Object second;

    public PaddingInsetsListener(int i, Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
        this.value = i;
    }

    @Override // unnamed.DeferredAction
    public final Object run() {
        RequestState requestState = (RequestState) this.first;
        RequestArgs requestArgs = (RequestArgs) this.second;
        ((RequestManager) requestState.manager).submit(requestArgs, this.value + 1, false);
        return null;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        AlertaActivity alertaActivity = (AlertaActivity) this.first;
        LinearLayout linearLayout =
                (LinearLayout) this.second;
        InsetsValue insets = windowInsets.mImpl.getInsets(InsetsTypeMapper.SYSTEM_BARS);
        // The top padding is dp(28) when the activity has an alarm id and dp(40) otherwise, plus
        // the top inset, so content clears the status area.
        int top = alertaActivity.dp(alertaActivity.alarmId != null ? 28 : 40) + insets.top;
        int bottom = alertaActivity.dp(24) + insets.bottom;
        // The same stored value is used for the left and right padding, so the horizontal padding
        // does not follow the insets.
        linearLayout.setPadding(this.value, top, this.value, bottom);
        // Reports the insets as fully consumed to the caller.
        return WindowInsetsCompat.CONSUMED;
    }
}
