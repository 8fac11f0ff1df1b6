package unnamed;

import android.view.View;

/** Open button of the alert screen: runs the screen's open action (0 alarm, 1 assignment). */
public class OpenClickListener implements View.OnClickListener {
    private final Runnable open;
    private final byte kind;

    public OpenClickListener(Runnable open, byte kind) {
        this.open = open;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: // alarm layout
            case 1: // assignment layout
                open.run();
                break;
            default:
                break;
        }
    }
}
