/*
 * Light or dark follows the system night mode of the given context's configuration.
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
}
