/*
 * Shows a page of an emoji grid: one cell per drawable resource id in the array. getItem returns
 * the id itself, boxed.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import selnotia.seldefen.R;

/**
 * One page of the emoji keyboard: a cell per emoji drawable, tagged with its resource id (the
 * click handlers turn it into "[f001]").
 */
public class EmojiGridAdapter extends BaseAdapter {
    private int[] resIds;
    private LayoutInflater inflater;
    private Context context;

    public EmojiGridAdapter(Context context, int[] resIds) {
        this.context = context;
        this.resIds = resIds;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return resIds.length;
    }

    @Override
    public Object getItem(int pos) {
        return resIds[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cell is inflated with a null parent, so the layout parameters on the item's root
            // element are not applied.
            convertView = inflater.inflate(R.layout.emjo_grid_item, null);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.emjo_item);
        // The emoji is set as the cell's background, not as its image source.
        img.setBackgroundDrawable(context.getResources().getDrawable(resIds[pos]));
        // The tag is set again on every bind, so a recycled cell carries the id of the emoji it
        // now shows.
        convertView.setTag(resIds[pos]);
        return convertView;
    }
}
