/*
 * The activity the app's screens extend. It tracks its own lifecycle state, owns the back
 * dispatcher that MainActivity registers its handler with, and lets subclasses register request
 * managers from field initializers: each gets its own request code, and the permission and
 * activity results that come back with that code go to its callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.function.Supplier;

public abstract class BaseActivity extends Activity {
    public final LifecycleTracker lifecycleRegistry = new LifecycleTracker();
    public final BackDispatcher backDispatcher = new BackDispatcher();
    public final Supplier<BackDispatcher> backDispatcherHolder = () -> backDispatcher;
    /**
     * Each manager's position in this list is its request code minus 0x100, so managers may only
     * be appended, never removed or reordered.
     */
    public final ArrayList<RequestManager> requestManagers = new ArrayList<>();

    public final RequestManager registerForResult(ResultCallback callback, LaunchOptions options) {
        // Codes start at 0x100 and go up by one per registration: the first gets 256, the second
        // 257. A result delivered to a recreated activity reaches the right callback only if
        // registration order stays the same.
        RequestManager manager = new RequestManager(this, callback, options,
                0x100 + requestManagers.size());
        requestManagers.add(manager);
        return manager;
    }

    public final RequestManager managerFor(int requestCode) {
        // Codes below 256 or past the last manager fall outside the list and give null; for
        // example, code 300 with two managers gives index 44.
        int index = requestCode - 0x100;
        return index >= 0 && index < requestManagers.size() ? requestManagers.get(index) : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RequestManager manager = managerFor(requestCode);
        if (manager != null) {
            manager.deliverPermissions(permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RequestManager manager = managerFor(requestCode);
        if (manager != null) {
            manager.deliverResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // False means no enabled handler took the press, so Activity's default, leaving the
        // screen, runs.
        if (!backDispatcher.dispatch()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.moveTo(LifecycleState.CREATED);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reaching STARTED enables the back handler through BackLifecycleObserver, which takes
        // presses at STARTED or later.
        lifecycleRegistry.moveTo(LifecycleState.STARTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.moveTo(LifecycleState.RESUMED);
    }

    @Override
    public void onPause() {
        // On the way down the state moves before super, mirroring onResume, where it moves after
        // super.
        lifecycleRegistry.moveTo(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleRegistry.moveTo(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // DESTROYED makes BackLifecycleObserver close the back handler, which unregisters it from
        // the dispatcher for good.
        lifecycleRegistry.moveTo(LifecycleState.DESTROYED);
        super.onDestroy();
    }
}
