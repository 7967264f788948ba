/*
 * Binds Category entries to cells treated as a two-column grid. Each cell gets its name,
 * description and thumbnail, and its divider lines are toggled by position. Data enters through
 * addData or clearAddData, neither of which calls notifyDataSetChanged, so the caller must notify
 * the view afterwards.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldefen.app.bean.Category;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class HotCategoryAdapter extends BaseAdapter {
    private List<Category> categories;
    private Context context;
    private BitmapUtils bitmapUtils;

    public HotCategoryAdapter(Context c) {
        categories = new ArrayList<Category>();
        context = c;
        bitmapUtils = new BitmapUtils(c);
    }

    /**
     * A null list throws NullPointerException from addAll, and the same holds for clearAddData.
     */
    public void addData(List<Category> cList) {
        categories.addAll(cList);
    }

    public void clearAddData(List<Category> cList) {
        categories.clear();
        categories.addAll(cList);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HotCategoryViewHolder viewHolder;
        if(convertView == null) {
            viewHolder = new HotCategoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_main_hot_category_item, parent, false);

            viewHolder.name = (TextView) convertView.findViewById(R.id.hot_category_name);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.hot_category_desc);
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.hot_category_thumb);
            viewHolder.bottomLine = convertView.findViewById(R.id.hot_category_bottom_line);
            viewHolder.rightLine = convertView.findViewById(R.id.hot_category_right_line);
            viewHolder.topLine = convertView.findViewById(R.id.hot_category_top_line);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (HotCategoryViewHolder) convertView.getTag();
        }

        Category c = categories.get(position);
        viewHolder.name.setText(c.name);
        viewHolder.desc.setText(c.description);

        // Only URLs beginning with http, which includes https, are loaded. Null, empty or other
        // values fall back to a fixed default thumbnail URL.
        if(c.thumbUrl != null && c.thumbUrl.length() > 0 && c.thumbUrl.startsWith("http")){
            bitmapUtils.display(viewHolder.thumb, c.thumbUrl);
        }else {
            bitmapUtils.display(viewHolder.thumb, "http://res.shop-assets.example/" +
                    "default_category_thumb.jpg");
        }

        // Odd positions form the right column, so their right divider is hidden. Position 3 hides
        // it and position 2 shows it.
        if(position % 2 == 1){
            viewHolder.rightLine.setVisibility(View.GONE);
        }else {
            viewHolder.rightLine.setVisibility(View.VISIBLE);
        }

        // Only positions 0 and 1, the first row, draw the top divider, so position 3 hides it.
        if(position > 1){
            viewHolder.topLine.setVisibility(View.GONE);
        }else {
            viewHolder.topLine.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the cell's looked-up views so recycled cells skip findViewById. rightLine and topLine
     * are reset on every bind.
     */
    public class HotCategoryViewHolder{
        public TextView name;
        public TextView desc;
        public ImageView thumb;
        public View bottomLine;
        public View rightLine;
        public View topLine;
    }
}
