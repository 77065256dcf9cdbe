/*
 * Stand-in for cardslib's Card (cardslib is served by no registry), written from the app's calls:
 * a card holds its context and builds the view that CardViewNative shows.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The card's content, built inside parent; a plain card has none. */
    public View createView(ViewGroup parent) {
        return new View(parent.getContext());
    }
}
