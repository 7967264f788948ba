/*
 * Lists tagged posts by subject. Tapping a row starts LbbsPostViewActivity with three extras:
 * "page" set to "simpleInfo_page", the whole entity as "simpleInfo", and its post id as "post_id".
 * For putExtra to accept the entity, PostsSimpleInfo has to be Serializable or Parcelable.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.api.PostsSimpleInfo;

import java.util.List;

import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;

/**
 * The tagged posts in a channel page's head (new_channel_tag_url): their subjects; a tap opens
 * the post.
 */
public class PostsTagAdapter extends BaseAdapter {
    private Context context;
    private List<PostsSimpleInfo> list;

    public PostsTagAdapter(Context context, List<PostsSimpleInfo> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_posts_tag, parent, false);
        }
        final PostsSimpleInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.posts_tag_subject)).setText(info.getSubject());
        // The listener is replaced on every bind and captures the post of this row, so recycled
        // rows open the right post.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LbbsPostViewActivity.class);
                intent.putExtra("page", "simpleInfo_page");
                intent.putExtra("simpleInfo", info);
                intent.putExtra("post_id", info.getPost_id());
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
