/*
 * Switch-dispatch runnable. 0: an alarm's 60 s timeout in the Avisos service, re-posting the
 * alarm notification for its tag through Avisos.sendAlarmNotification. 1: the splash step at
 * 520 ms, bringing in the splash backdrop with the given interpolator. 10: the callback of the
 * app_salir request, running the exit action on the activity's UI thread whatever the reply.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.content.ContextWrapper;

import com.jalvoro.app.Avisos;
import com.jalvoro.app.MainActivity;

public final class ResponseCallback implements Runnable {
    public final Object target;
    public final Object arg;
    public final byte kind;
    /** The portal's reply when used as a RequestTask callback; null if none came. */
    public volatile HttpResponse response;

    public ResponseCallback(Object target, Object arg, byte kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Avisos.sendAlarmNotification((ContextWrapper) target, (String) arg);
                break;
            case 1: {
                SplashView splash = (SplashView) target;
                splash.backdrop.setAlpha(0f);
                splash.backdrop.animate().alpha(1f).setDuration(400L)
                        .setInterpolator((TimeInterpolator) arg).start();
                break;
            }
            case 10:
                ((MainActivity) target).runOnUiThread((Runnable) arg);
                break;
            default:
                break;
        }
    }
}
