/*
 * Round outline of the 62 dp card disc, so the card's elevation casts a circular shadow.
 */
package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class CardOutlineProvider extends ViewOutlineProvider {
    public final ServiceCardView card;

    public CardOutlineProvider(ServiceCardView card) {
        this.card = card;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        int size = Math.round(62.0f * card.getResources().getDisplayMetrics().density);
        outline.setOval(0, 0, size, size);
    }
}
