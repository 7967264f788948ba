/*
 * Lists ChartUser entries in friend_item2 rows with a head image, the name and the message text,
 * and hides the distance view. addData appends to the list, creating it if the adapter was built
 * with null. Tapping a head image opens PersonalMainActivity with that user's uid as the "user_id"
 * extra.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.entity.ChartUser;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天群用户
 *
 */
public class ChartUserAdapter extends BaseAdapter {

    private Context context;
    private List<ChartUser> chartUsers;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;

    public ChartUserAdapter(Context context, List<ChartUser> chartUsers) {
        this.context = context;
        this.chartUsers = chartUsers;
        inflater = LayoutInflater.from(context);
        bitmapUtils = new BitmapUtils(context);
    }

    /**
     * Null or empty input is ignored. When the list is null a new ArrayList is created so later
     * appends work. This method does not call notifyDataSetChanged, so the caller has to.
     */
    public void addData(List<ChartUser> chartUsers) {
        if (chartUsers != null && chartUsers.size() > 0) {
            if (this.chartUsers == null) {
                this.chartUsers = new ArrayList<ChartUser>();
            }
            this.chartUsers.addAll(chartUsers);
        }
    }

    @Override
    public int getCount() {
        return chartUsers != null ? chartUsers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return chartUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friend_item2, null);
        }

        // The entry is final so the click listener below can capture it.
        final ChartUser chartUser = chartUsers.get(position);
        ImageView headImg = (ImageView) convertView.findViewById(R.id.imageView_item);

        // A null tx_id or "0" is treated as no image; the drawable is cleared so a recycled row
        // does not keep the previous user's picture.
        if (chartUser.getTx_id() != null && !chartUser.getTx_id().equals("0")) {
            String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, chartUser.getTx_id());
            bitmapUtils.display(headImg, url);
        } else {
            headImg.setImageDrawable(null);
        }

        // The listener is replaced on every bind, so it opens the profile of the user shown now.
        headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("user_id", chartUser.getUid());
                intent.setClass(context, PersonalMainActivity.class);
                context.startActivity(intent);
            }
        });

        View locationView = convertView.findViewById(R.id.loc_distance);
        // The distance view is hidden on every bind in this list.
        locationView.setVisibility(View.GONE);

        TextView nameText = (TextView) convertView.findViewById(R.id.name_item);
        nameText.setText(chartUser.getName());

        TextView uidText = (TextView) convertView.findViewById(R.id.id_item);
        // The id_item view shows the user's message text, not the uid.
        uidText.setText(chartUser.getMsg());

        // The row's tag is reset to its current entry each time it is bound.
        convertView.setTag(chartUser);
        return convertView;
    }
}
