/*
 * Light or dark follows the system night mode of the given context's configuration. The callers
 * ask under several names; every one gives the same answer.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeProvider {
    private ThemeProvider() {
    }

    public static boolean isDark(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkTheme(Context context) {
        return isDark(context);
    }

    public static boolean current(Context context) {
        return isDark(context);
    }

    public static boolean resolve(Context context) {
        return isDark(context);
    }

    public static boolean themeFor(Context context) {
        return isDark(context);
    }
}
