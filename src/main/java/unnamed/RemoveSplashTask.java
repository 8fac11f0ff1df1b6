/* Runs at the end of the splash's fade: the faded splash is taken off the screen. */
package unnamed;

import android.view.ViewGroup;

public final class RemoveSplashTask implements Runnable {
    public final SplashView splash;
    public final byte action;

    public RemoveSplashTask(SplashView splash, byte action) {
        this.splash = splash;
        this.action = action;
    }

    @Override
    public final void run() {
        if (splash.getParent() instanceof ViewGroup) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
    }
}
