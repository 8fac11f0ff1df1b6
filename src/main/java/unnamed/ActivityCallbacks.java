/*
 * MainActivity's answers, told apart by the byte. As ResultCallback: 0 takes the file picker's
 * ActivityResult and hands the picked files to the page's file input (null when cancelled); 1 takes
 * the location permission result (a map of permission to granted) and answers the page's waiting
 * geolocation request; 2 takes the save dialog's ActivityResult and writes the pending download
 * there. As the refresh layout's callbacks: 3 says the WebView can still scroll up (so a pull
 * scrolls the page), 4 reloads the page on a pull.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import com.jalvoro.app.MainActivity;

import java.util.Map;

public final class ActivityCallbacks implements ResultCallback, RefreshLayout.OnChildScrollUpCallback,
        RefreshLayout.OnRefreshListener {
    public final MainActivity activity;
    public final byte kind;

    public ActivityCallbacks(MainActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(Object result) {
        switch (kind) {
            case 0: {
                ValueCallback callback = activity.fileChooserCallback;
                Uri camera = activity.cameraImageUri;
                activity.fileChooserCallback = null;
                activity.cameraImageUri = null;
                Uri[] picked = pickedFiles(result, camera);
                // An unused camera entry would stay behind as an empty picture.
                if (camera != null && (picked == null || !camera.equals(picked[0]))) {
                    try {
                        activity.getContentResolver().delete(camera, null, null);
                    } catch (RuntimeException gone) {
                        // nothing to remove
                    }
                }
                if (callback != null) {
                    callback.onReceiveValue(picked);
                }
                break;
            }
            case 1: {
                GeolocationPermissions.Callback callback = activity.geolocationCallback;
                String origin = activity.geolocationOrigin;
                boolean retain = activity.geolocationRetain;
                activity.geolocationCallback = null;
                activity.geolocationOrigin = null;
                // Either precise or approximate location is enough for the page.
                boolean granted = false;
                if (result instanceof Map) {
                    for (Object value : ((Map<?, ?>) result).values()) {
                        granted |= Boolean.TRUE.equals(value);
                    }
                }
                if (callback != null) {
                    callback.invoke(origin, granted, retain);
                }
                break;
            }
            case 2: {
                ActivityResult r = (ActivityResult) result;
                AppDownloadListener.save(activity,
                        r != null && r.resultCode == Activity.RESULT_OK && r.data != null ? r.data.getData() : null);
                break;
            }
            default:
                break;
        }
    }

    /** The file picker's answer: null when cancelled, else the chosen files or the new photo. */
    private static Uri[] pickedFiles(Object result, Uri camera) {
        ActivityResult r = (ActivityResult) result;
        if (r == null || r.resultCode != Activity.RESULT_OK) {
            return null;
        }
        Intent data = r.data;
        ClipData clip = data != null ? data.getClipData() : null;
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        if (data != null && data.getData() != null) {
            return new Uri[] {data.getData()};
        }
        // The camera returns no data; its photo is in the entry handed to it.
        return camera != null ? new Uri[] {camera} : null;
    }

    @Override
    public boolean canChildScrollUp(RefreshLayout parent, View child) {
        // kind 3: the WebView's own scroll position, since page content scrolls inside it.
        return activity.webView.getScrollY() > 0;
    }

    @Override
    public void onRefresh() {
        // kind 4
        activity.webView.reload();
    }
}
