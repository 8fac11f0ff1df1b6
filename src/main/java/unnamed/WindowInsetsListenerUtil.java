/*
 * Routes a view's window insets to listeners kept in view tags, which are the only state the two
 * methods share. applyInsetsFromTag forwards insets to the listener stored under the
 * animation-callback tag. setupCompatInsets wraps a handler in a platform listener, records the
 * wrapper under its own tag below API 30, and installs it unless the view carries the
 * compat-dispatch tag. With no handler, the animation-callback listener becomes the installed
 * listener.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.txofi.conductor.R;

public abstract class WindowInsetsListenerUtil {
    /**
     * Passes the window insets to the listener stored in the view's animation callback tag, if any.
     *
     * @param windowInsets The window insets to apply.
     * @param view The view holding the tag.
     */
    public static void applyInsetsFromTag(WindowInsets windowInsets, View view) {
        View.OnApplyWindowInsetsListener applyWindowInsetsListener =
                (View.OnApplyWindowInsetsListener)
                        view.getTag(R.id.tag_window_insets_animation_callback);
        // With no listener in the tag, the insets are not forwarded anywhere.
        if (applyWindowInsetsListener != null) {
            applyWindowInsetsListener.onApplyWindowInsets(view, windowInsets);
        }
    }

    /**
     * Installs a platform insets listener on the view that forwards to the given handler. Below
     * API 30 the wrapper is also stored as a view tag. With a null handler, the listener stored in
     * the animation callback tag is installed instead.
     *
     * @param view the view whose insets are observed.
     * @param insetsHandler the handler to call, or null.
     */
    public static void setupCompatInsets(View view, InsetsHandler insetsHandler) {
        // If we have an insetsCallback, create a new per-view listener for inset dispatch and
        // associate it with the view. If we don't have one, set it to null (which clears the old
        // one, if one had previously been created).
        InsetsListenerWrapper insetsListenerWrapper =
                insetsHandler != null ? new InsetsListenerWrapper(view, insetsHandler) : null;
        // Below API 30 a null handler also clears this tag; from API 30 on the tag is left as it
        // was.
        if (Build.VERSION.SDK_INT < 30) {
            view.setTag(R.id.tag_on_apply_window_listener, insetsListenerWrapper);
        }
        // The tag is checked only after the API-30 tag update, so marked views still get that tag
        // set or cleared.
        if (view.getTag(R.id.tag_compat_insets_dispatch) != null) {
            // Views marked for compat dispatch keep their current platform listener
            return;
        }
        if (insetsListenerWrapper != null) {
            view.setOnApplyWindowInsetsListener(insetsListenerWrapper);
        } else {
            // The tag may hold null, in which case the view's platform listener is removed.
            view.setOnApplyWindowInsetsListener(
                    (View.OnApplyWindowInsetsListener)
                            view.getTag(R.id.tag_window_insets_animation_callback));
        }
    }

}
