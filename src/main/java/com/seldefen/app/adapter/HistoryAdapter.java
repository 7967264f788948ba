/*
 * Binds a list of HistoryInfo to rows inflated from history_item, reusing recycled rows. Each row
 * shows the title, two spaces, and the price from StringUtils.formatPrice with 2 as its second
 * argument. Under that it shows the view time as formatted by TimeTool.getFriedlyTimeStr3.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldefen.app.bean.HistoryInfo;
import com.seldefen.app.common.StringUtils;
import com.eltevio.seldefen.util.TimeTool;

import java.util.List;

import selnotia.seldefen.R;

/**
 * The viewed goods, newest first; each row's tag is its goods id (decimal) for HistoryActivity.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<HistoryInfo> list;

    public HistoryAdapter(Context context, List<HistoryInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position; the goods id is kept in the row's tag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again in full below, so no old text or tag remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
        }
        HistoryInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.history_text)).setText(info.getTitle() + "  " + StringUtils.formatPrice(info.getPrice(), 2));
        ((TextView) convertView.findViewById(R.id.history_time)).setText(TimeTool.getFriedlyTimeStr3(info.getViewTime().getTime()));
        // Example: goods id 1234 is tagged with the String "1234", not a Long.
        convertView.setTag(Long.toString(info.getGoodsId()));
        return convertView;
    }
}
