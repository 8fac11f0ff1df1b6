/*
 * Browser-side callbacks of MainActivity's WebView. Page progress drives the thin loading bar.
 * A file input opens the system picker through fileChooserLauncher, with the camera offered
 * alongside for image inputs; ActivityCallbacks byte 0 hands the picked files back. A page asking
 * for the position gets it at once when the app already holds location permission; otherwise
 * the request waits in the activity while geolocationPermissionLauncher asks Android, and
 * ActivityCallbacks byte 1 answers it. Origins other than the portal's never get the position.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvoro.app.MainActivity;

import java.util.ArrayList;

public final class AppChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.loadingBar.setProgress(newProgress);
        activity.loadingBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // A chooser still open is cancelled, so its page is not left waiting for ever.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;
        activity.cameraImageUri = null;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        // accept="image/*,.pdf" may come as one entry or several; each part is a MIME type or an
        // extension.
        ArrayList<String> tokens = new ArrayList<>();
        String[] types = fileChooserParams.getAcceptTypes();
        for (String type : types != null ? types : new String[0]) {
            for (String t : type.split(",")) {
                if (!t.trim().isEmpty()) tokens.add(t.trim());
            }
        }
        boolean images = true;
        boolean mimeOnly = !tokens.isEmpty();
        for (String t : tokens) {
            images &= t.startsWith("image/");
            mimeOnly &= t.contains("/");
        }
        // Extensions such as ".pdf" cannot be given to the picker, which then shows any file.
        pick.setType(mimeOnly && tokens.size() == 1 ? tokens.get(0) : "*/*");
        if (mimeOnly && tokens.size() > 1) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, tokens.toArray(new String[0]));
        }
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent launch = pick;
        // The camera writes into a new MediaStore entry, which needs no storage permission from
        // Android 10; ActivityCallbacks deletes it again when nothing was taken.
        if (images && Build.VERSION.SDK_INT >= 29) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "foto_" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (photo != null) {
                    activity.cameraImageUri = photo;
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, photo)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    launch = Intent.createChooser(pick, null)
                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
                }
            } catch (RuntimeException noMediaStore) {
                // the picker alone is offered
            }
        }
        try {
            activity.fileChooserLauncher.launch(launch);
        } catch (RuntimeException noPicker) {
            activity.fileChooserCallback = null;
            if (activity.cameraImageUri != null) {
                activity.getContentResolver().delete(activity.cameraImageUri, null, null);
                activity.cameraImageUri = null;
            }
            MainActivity.showMessage(activity, "No hay ninguna app para abrir esto");
            return false;
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The WebView names the page by its origin alone (no path), so the portal's origin is
        // what is checked here.
        if (origin == null || !HttpClient.isPortalOrigin(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        // Not retained, so the page asks again next time and follows the current system answer.
        if (LocationPermissions.hasLocation(activity)) {
            callback.invoke(origin, true, false);
            return;
        }
        activity.geolocationOrigin = origin;
        activity.geolocationCallback = callback;
        activity.geolocationRetain = false;
        activity.geolocationPermissionLauncher.launch(new String[] {
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        activity.geolocationCallback = null;
        activity.geolocationOrigin = null;
    }
}
