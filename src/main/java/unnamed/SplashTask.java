/*
 * The splash's 3-second step: it marks the splash dismissed and fades it out if the first page
 * has already finished; otherwise the page's finish fades it.
 */
package unnamed;

public final class SplashTask implements Runnable {
    public final SplashView splash;
    public final byte action;

    public SplashTask(SplashView splash, byte action) {
        this.splash = splash;
        this.action = action;
    }

    @Override
    public final void run() {
        splash.dismissed = true;
        if (splash.initialized) {
            splash.fadeOut();
        }
    }
}
