package unnamed;

import com.jalvoro.app.AlertaActivity;
import com.jalvoro.app.Avisos;

/**
 * Closes the alert screen. 0: the later button; an alarm is re-posted without its sound loop and
 * full-screen intent, so it stays in the shade for later. 1: the 60-second timeout of an alarm.
 */
public class DismissAction implements Runnable {
    private final AlertaActivity activity;
    private final byte kind;

    public DismissAction(AlertaActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (activity.alarmId != null) {
                    Avisos.sendAlarmNotification(activity, activity.alarmId);
                }
                activity.finish();
                break;
            case 1:
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }
}
