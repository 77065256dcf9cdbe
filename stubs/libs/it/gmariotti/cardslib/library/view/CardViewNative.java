/*
 * Stand-in for cardslib's CardViewNative (cardslib is served by no registry), written from the app's
 * calls: a CardView that shows the view of the card it is given.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends CardView {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        addView(card.createView(this));
    }

    /** Replaces the card shown with another one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
