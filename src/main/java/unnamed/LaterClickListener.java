package unnamed;

import android.view.View;

/** Later button of the alert screen: runs the screen's dismiss action (0 alarm, 1 assignment). */
public class LaterClickListener implements View.OnClickListener {
    private final Runnable later;
    private final byte kind;

    public LaterClickListener(Runnable later, byte kind) {
        this.later = later;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: // alarm layout
            case 1: // assignment layout
                later.run();
                break;
            default:
                break;
        }
    }
}
