/*
 * Shows one row per history entry: its subject and a relative time built by TimeTool. The row
 * view's tag is set to the entry's comm_id.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.HistoryInfo;
import com.eltevio.seldefen.util.TimeTool;

import java.util.List;

import selnotia.seldefen.R;

/**
 * The posts read (HistoryActivity): subject and when; each row is tagged with its post id.
 */
public class HistoryAdapter extends BaseAdapter {
    private Context context;
    private List<HistoryInfo> list;

    public HistoryAdapter(Context context, List<HistoryInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return list == null ? 0 : list.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
        }
        HistoryInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.history_subject)).setText(info.getSubject());
        ((TextView) convertView.findViewById(R.id.history_time)).setText(TimeTool.getFriedlyTimeStr(info.getSave_time() * 1000L));
        // The tag is reset on each bind, so a recycled row reports the id of the entry it now
        // shows.
        convertView.setTag(info.getComm_id());
        return convertView;
    }
}
