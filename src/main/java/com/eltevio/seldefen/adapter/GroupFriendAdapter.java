/*
 * Two-level list over GroupFriend entries. A group row shows the group name and the count from
 * getChildSize. A child row shows a head picture, a name and a description. The head picture is
 * loaded through BitmapUtils from the UrlApi image URL when tx_id is set and not "0"; otherwise
 * the default drawable is shown. Tapping a child starts PersonalMainActivity with the friend's uid
 * as "user_id". The list is kept by reference, so changes made to it appear after a notify.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.entity.FriendInfo;
import com.eltevio.seldefen.entity.GroupFriend;
import com.ixmerel.tools.bitmap.BitmapUtils;

import java.util.List;

import selnotia.seldefen.R;

/**
 * The friends hub's grouped list: a group row (name and count) and a row per friend (head,
 * nick or name, description); a tap on a friend opens the friend's home page.
 */
public class GroupFriendAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<GroupFriend> group;
    private BitmapUtils bitmapUtils;

    public GroupFriendAdapter(Context context, List<GroupFriend> group) {
        this.context = context;
        this.group = group;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getGroupCount() {
        // A null list gives no groups. The other methods assume a non-null list, because they are
        // only called for positions that exist.
        return group == null ? 0 : group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The same getChildSize value is shown as the count in the group row.
        return group.get(groupPosition).getChildSize();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return group.get(groupPosition).getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within their group, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_friend_group, parent, false);
        }
        GroupFriend g = group.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.friend_group_name)).setText(g.getGroupName());
        ((TextView) convertView.findViewById(R.id.friend_group_count)).setText("" + g.getChildSize());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_friend_child, parent, false);
        }
        final FriendInfo info = group.get(groupPosition).getChild(childPosition);
        ImageView head = (ImageView) convertView.findViewById(R.id.friend_child_head);
        // A tx_id of "0" counts as no picture, the same as null.
        if (info.getTx_id() != null && !info.getTx_id().equals("0")) {
            bitmapUtils.display(head, UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id()));
        } else {
            // The default is set explicitly so that a recycled row does not keep the previous
            // friend's head picture.
            head.setImageResource(R.drawable.default_head);
        }
        // An empty or null nick falls back to the name.
        String nick = info.getNick() != null && info.getNick().length() > 0 ? info.getNick() : info.getName();
        ((TextView) convertView.findViewById(R.id.friend_child_name)).setText(nick);
        ((TextView) convertView.findViewById(R.id.friend_child_desc)).setText(info.getDesc() == null ? "" : info.getDesc());
        // A new listener is set on every bind. It captures this row's friend and replaces the
        // listener from the row's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalMainActivity.class);
                intent.putExtra("user_id", info.getUid());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
