/*
 * Shows one text row per ItemEntity, displaying the entity's item name.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.ItemEntity;

import java.util.List;

import selnotia.seldefen.R;

/**
 * The rows of a pop-up menu, one text each.
 */
public class ItemAdapter extends BaseAdapter {
    private Context context;
    private List<ItemEntity> list;

    public ItemAdapter(Context context, List<ItemEntity> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, because size is called on it directly.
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
            // The parent is passed with attachToRoot false, so the row gets layout parameters of
            // the parent's type without being added to it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_menu_text)).setText(list.get(position).getItemName());
        return convertView;
    }
}
