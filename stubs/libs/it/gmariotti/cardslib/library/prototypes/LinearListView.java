/*
 * Stand-in for cardslib's LinearListView (cardslib is served by no registry): the vertical column
 * that holds a CardWithList's rows.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
