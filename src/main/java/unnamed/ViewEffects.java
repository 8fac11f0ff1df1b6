/*
 * API 28+ outline shadow colours: the view's shadows take the fill colour of its background
 * shape, so an elevated coloured disc casts a glow of its own colour instead of a grey shadow.
 * Views without a solid shape fill keep the default shadow colours.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class ViewEffects {
    private ViewEffects() {
    }

    public static void setAmbientShadow(View view) {
        ColorStateList fill = fillColor(view);
        if (fill != null) {
            view.setOutlineAmbientShadowColor(fill.getDefaultColor());
        }
    }

    public static void setSpotShadow(View view) {
        ColorStateList fill = fillColor(view);
        if (fill != null) {
            view.setOutlineSpotShadowColor(fill.getDefaultColor());
        }
    }

    private static ColorStateList fillColor(View view) {
        Drawable background = view.getBackground();
        return background instanceof GradientDrawable ? ((GradientDrawable) background).getColor() : null;
    }
}
