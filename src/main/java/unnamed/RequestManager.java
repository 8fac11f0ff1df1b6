/*
 * One registered request of a BaseActivity: launch sends the permission request or starts the
 * activity under this manager's request code, and BaseActivity hands the system's answer back
 * through deliver, which turns it into the result type of the LaunchOptions and calls the
 * callback.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;

public final class RequestManager {
    public final BaseActivity activity;
    public final ResultCallback callback;
    public final LaunchOptions options;
    public final int requestCode;

    public RequestManager(BaseActivity activity, ResultCallback callback, LaunchOptions options,
            int requestCode) {
        this.activity = activity;
        this.callback = callback;
        this.options = options;
        this.requestCode = requestCode;
    }

    public void launch(Object input) {
        if (options.kind == 2) {
            activity.startActivityForResult((Intent) input, requestCode);
        } else {
            String[] permissions = input instanceof String
                    ? new String[] {(String) input} : (String[]) input;
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public void submit(RequestArgs args, int attempt, boolean restore) {
        launch(args.input);
    }

    public void deliverPermissions(String[] permissions, int[] grantResults) {
        if (options.kind == 1) {
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        LinkedHashMap<String, Boolean> granted = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        callback.onResult(granted);
    }

    public void deliverResult(int resultCode, Intent data) {
        callback.onResult(new ActivityResult(resultCode, data));
    }
}
