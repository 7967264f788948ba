/*
 * Backs a grid of tab entities whose cells can be rearranged by dragging. Each cell shows a tab
 * name. The two DragGridBaseAdapter hooks, setHideItem and reorderItems, change the adapter's
 * state and then redraw the grid: one blanks the dragged cell, the other moves its entity. The
 * list passed in is kept by reference, so a reorder also changes the caller's list. Taps are wired
 * in the constructor and go to the fragment's itemClick with the flag of the entity now at that
 * position.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.ScrollTabsEntity;
import com.eltevio.seldefen.fragment.HomeFragment;
import com.ixmerel.tools.widget.draggridview.DragGridBaseAdapter;
import com.ixmerel.tools.widget.draggridview.DragGridView;

import java.util.Collections;
import java.util.List;

import selnotia.seldefen.R;

/**
 * The home tabs in a grid that can be reordered by dragging; a tap goes to that tab.
 */
public class DragAdapter extends BaseAdapter implements DragGridBaseAdapter {
    private Context context;
    private List<ScrollTabsEntity> list;
    /**
     * Index of the cell drawn invisible; -1 means no cell is hidden.
     */
    private int hidePosition = -1;

    public DragAdapter(Context context, List<ScrollTabsEntity> list, final HomeFragment fragment, DragGridView gridView) {
        this.context = context;
        this.list = list;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is read at tap time, so after a reorder the tap reports the tab now at
                // that position, not the one first placed there.
                fragment.itemClick(DragAdapter.this.list.get(position).getFlag());
            }
        });
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_drag_tab, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.drag_tab_name)).setText(list.get(position).getTab_name());
        // Visibility is set on every bind, both ways, because a recycled view may still be
        // INVISIBLE from the position it showed before.
        convertView.setVisibility(position == hidePosition ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // newPosition is applied to the list after the removal. For example, [A,B,C,D] with
        // reorder(0,2) becomes [B,C,D] and then [B,C,A,D].
        ScrollTabsEntity moved = list.remove(originalPosition);
        list.add(newPosition, moved);
        notifyDataSetChanged();
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.hidePosition = hidePosition;
        notifyDataSetChanged();
    }
}
