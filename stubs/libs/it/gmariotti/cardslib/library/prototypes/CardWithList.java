/*
 * Stand-in for cardslib's CardWithList (cardslib is served by no registry), written from the app's
 * calls: init() builds the header, the rows and the card; the card's view is the header above one row
 * per child, each inflated from getChildLayoutId(), filled by setupChildView and passing its clicks
 * to the child's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> children;

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract List<ListObject> initChildren();

    protected abstract void initCard();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View view, ViewGroup parent);

    /** Builds the header, the children and the card, in that order. */
    public void init() {
        header = initCardHeader();
        children = initChildren();
        initCard();
    }

    @Override
    public View createView(ViewGroup parent) {
        LinearLayout content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (header != null) content.addView(header.createView(content));
        final LinearListView list = new LinearListView(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; children != null && i < children.size(); i++) {
            final int position = i;
            final ListObject child = children.get(i);
            final View row = setupChildView(i, child, inflater.inflate(getChildLayoutId(), list, false), list);
            row.setOnClickListener(v -> {
                if (child instanceof DefaultListObject && ((DefaultListObject) child).listener != null) {
                    ((DefaultListObject) child).listener.onItemClick(list, row, position, child);
                }
            });
            list.addView(row);
        }
        content.addView(list);
        return content;
    }
}
