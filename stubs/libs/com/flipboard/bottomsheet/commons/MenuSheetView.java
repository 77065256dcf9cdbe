/*
 * Stand-in for the menu sheet view that the item list shows in its bottom sheet (the library it
 * comes from is served by no registry), written from the app's calls: inflateMenu(menu, hiddenIds)
 * shows the menu's visible items, less the hidden ids, one row each, and passes a tapped row's item on.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

public class MenuSheetView extends LinearLayout {
    /** How the items are laid out. */
    public enum MenuType { LIST }

    /** Told of the item a row stands for when the row is tapped. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final int textColor;
    private final Menu menu;

    public MenuSheetView(Context context, MenuType type, CharSequence title, OnMenuItemClickListener listener, boolean isDarkTheme) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.textColor = isDarkTheme ? Color.WHITE : Color.BLACK;
        this.menu = new MenuBuilder(context);
        if (title != null) addView(row(title));
    }

    /** Inflates menuRes and shows its visible items whose ids are not in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(textColor);
        row.setText(text);
        return row;
    }
}
