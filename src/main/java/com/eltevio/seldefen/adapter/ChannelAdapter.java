/*
 * Renders RecommendInfo entries as channel_item rows showing a head image, the kind as the channel
 * name, the user count, the distance and the address. Views are found with findViewById on every
 * bind instead of through a holder. Both the row and its follow layout carry the current entry as
 * their tag. Tapping the follow layout only logs a message and shows a toast with the channel's
 * kind.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private List<RecommendInfo> channelList;
    private LayoutInflater inflater;

    BitmapUtils bitmapUtils;

    public ChannelAdapter(Context context, List<RecommendInfo> channelList) {
        this.context = context;
        this.channelList = channelList;
        inflater = LayoutInflater.from(context);
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows; getItem and getView expect it to be non-null.
        return channelList != null ? channelList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return channelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendInfo info = channelList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.channel_item, null);
        }
        // The tag is overwritten on each bind, so a recycled row always points to the entry it
        // shows now.
        convertView.setTag(info);
        ImageView channelImage = ((ImageView) convertView.findViewById(R.id.channel_head_view));

        // The image URL comes from the comm_cut_img_url template and the entry's img_id.
        String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getImg_id());
        bitmapUtils.display(channelImage, url);

        TextView channelName = (TextView) convertView
                .findViewById(R.id.channel_name);
        channelName.setText(info.getKind());
        TextView channelNum1 = (TextView) convertView
                .findViewById(R.id.channel_num1);
        // Concatenating with "" gives setText a string; an int passed directly would be read as a
        // string resource id.
        channelNum1.setText("" + info.getUser_num());
        TextView channelNum2 = (TextView) convertView
                .findViewById(R.id.channel_num2);
        TextView channelDistance = (TextView) convertView
                .findViewById(R.id.channel_distance);
        // Same string conversion as the user count above.
        channelDistance.setText("" + info.getDistance());
        TextView channelAddr = (TextView) convertView
                .findViewById(R.id.channel_addr);
        channelAddr.setText(info.getAddress());
        LinearLayout gzBtn = (LinearLayout) convertView
                .findViewById(R.id.channel_gz_ly);
        // The entry goes on the clicked view's tag, so the shared listener reads the channel from
        // the view it gets rather than from a captured variable.
        gzBtn.setTag(info);
        gzBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendInfo info = (RecommendInfo) v.getTag();
                Log.e("关注", "关注: " + info.getKind() + " 频道");
                Toast.makeText(context, "关注: " + info.getKind() + " 频道", Toast.LENGTH_SHORT).show();
            }
        });
        ImageView gzImage = (ImageView) convertView
                .findViewById(R.id.gz_btn);
        TextView gzText = (TextView) convertView.findViewById(R.id.gz_text);

        return convertView;
    }

    public void gz() {

    }
}
