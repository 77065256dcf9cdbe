/*
 * Stand-in for cardslib's CardHeader (cardslib is served by no registry), written from the app's
 * calls: a header inflates its inner layout and lets the subclass fill it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    /** The title that setTitle(String) set; subclasses show it. */
    protected String mTitle;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inflated inner layout; the plain header leaves it as inflated. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(innerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
