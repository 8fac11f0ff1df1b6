/*
 * Turns message 1 into an availability check of Google Play services against
 * PlayServicesVersion.CODE. For status 1, 2, 3 or 9 it shows an error notification carrying a
 * resolution PendingIntent when one exists, and any other message is logged and ignored.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GoogleApiErrorHandler extends LooperHandler {
    public final Context appContext;
    public final PlayServicesChecker googleApi;

    public GoogleApiErrorHandler(PlayServicesChecker checker, Context context) {
        // Without a looper on the constructing thread, messages are handled on the main thread
        // instead.
        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }
        super(myLooper, (byte) 0);
        this.googleApi = checker;
        // The application context is kept rather than the given one, so the handler does not hold
        // a shorter-lived context such as an activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
            return;
        }
        int versionCode = PlayServicesVersion.CODE;
        PlayServicesChecker api = this.googleApi;
        Context context = this.appContext;
        int status = api.checkAvailability(context, versionCode);
        AtomicBoolean notificationCanceled = PlayServicesFlags.notificationCanceled;
        if (status == 1 || status == 2 || status == 3 || status == 9) {
            Intent intent = api.errorResolutionIntent(status, context, "n");
            // With no resolution intent the notification is still shown, with a null
            // PendingIntent.
            PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(context, 0, intent, 201326592);
            api.showErrorNotification(context, status, pendingIntent);
        }
    }
}
