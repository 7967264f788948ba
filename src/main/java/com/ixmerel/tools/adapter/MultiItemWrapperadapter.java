/*
 * Groups the wrapped adapter's items into rows, so row n holds items n*columns to
 * n*columns+columns-1, laid out side by side in a horizontal LinearLayout with equal weights. The
 * observer registered in the constructor forwards the wrapped adapter's notices, so the row count
 * and the row views follow its data. getView reuses a recycled row and its children where it can,
 * and fills cells past the last item with invisible placeholder views.
 */
package com.ixmerel.tools.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows a one-column adapter in rows of columns items (for a ListView); the wrapped adapter keeps
 * the data, and its changes show through. spacing is the gap in pixels between two items.
 */
public class MultiItemWrapperadapter extends BaseAdapter {

    private final Context context;
    private final ListAdapter adapter;
    private final int columns;
    private final int spacing;

    public MultiItemWrapperadapter(Context context, ListAdapter adapter, int columns, int spacing) {
        this.context = context;
        this.adapter = adapter;
        // Values below 1 are raised to 1, so getCount never divides by zero and every row has at
        // least one cell.
        this.columns = Math.max(1, columns);
        this.spacing = spacing;
        // Forwarding both notices lets a ListView on this wrapper refresh whenever the wrapped
        // data changes or is invalidated.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // Ceiling division: 7 items in 3 columns give (7+2)/3 = 3 rows, the last holding one item,
        // and 0 items give 0 rows.
        return (adapter.getCount() + columns - 1) / columns;
    }

    /** The items of the row. */
    @Override
    public Object getItem(int position) {
        // The array always has columns entries, with null past the end: row 2 of 7 items in 3
        // columns is {item 6, null, null}.
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++) {
            int p = position * columns + i;
            row[i] = p < adapter.getCount() ? adapter.getItem(p) : null;
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        // The row index is the id, so ids shift when items are added or removed ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a LinearLayout is reused as a row, and any other convertView is ignored.
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
        }
        for (int i = 0; i < columns; i++) {
            int p = position * columns + i;
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View item;
            if (p < adapter.getCount()) {
                // A child of exact class View is a placeholder from an empty cell, so it is never
                // handed to the wrapped adapter to convert, while other children are offered back
                // for recycling.
                item = adapter.getView(p, old != null && old.getClass() != View.class ? old : null, row);
                item.setVisibility(View.VISIBLE);
            } else {
                // an empty cell (a plain View) keeps the last row's items at their width
                item = old != null && old.getClass() == View.class ? old : new View(context);
                item.setVisibility(View.INVISIBLE);
            }
            // Width 0 with weight 1 shares the row's width equally among all columns, with the
            // spacing taken out first.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.leftMargin = spacing;
            // A new view replaces the old child at the same index, and a view still attached to
            // another parent is detached first, because addView throws for a view that already has
            // a parent.
            if (item != old) {
                if (old != null) row.removeViewAt(i);
                if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
                row.addView(item, i, lp);
            } else {
                item.setLayoutParams(lp);
            }
        }
        while (row.getChildCount() > columns) row.removeViewAt(columns);
        return row;
    }
}
