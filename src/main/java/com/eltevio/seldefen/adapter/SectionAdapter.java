/*
 * Backs the channel list with an optional leading centre row. When showCenter is on, the count
 * gains one and each channel's list index is its position minus offset(); for example, position 3
 * maps to index 2. The rows depend on three pieces of state: showCenter, remind (the centre row's
 * dot, read from pd_new), and deletePosition (the list index whose delete button is shown, or -1).
 * Every setter redraws the list. A delete tells the fragment first, removes the channel from the
 * list, redraws, and then calls saveToNet.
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

import com.eltevio.seldefen.PublicSectionActivity;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SectionMainActivity;
import com.eltevio.seldefen.activity.life.LifeActivity;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.fragment.SectionFragment;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.bitmap.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import selnotia.seldefen.R;

/**
 * The 社区 tab's list of the user's channels (SectionFragment): a row per channel with its head
 * picture, name, latest post and new post count; a long press shows its delete button. Above
 * them, when the server's settings allow it, the centre row to local life (with a dot when
 * pd_new says there is news); the footer button opens the channel discovery.
 */
public class SectionAdapter extends BaseAdapter {
    /**
     * View types must run from 0 to getViewTypeCount() - 1, and ListView relies on that to recycle
     * views.
     */
    private static final int TYPE_CENTER = 0;
    private static final int TYPE_CHANNEL = 1;

    private SectionFragment fragment;
    private Context context;
    /**
     * The list starts empty, so getCount and getView work before setData is called.
     */
    private List<PindaoInfo> list = new ArrayList<>();
    private BitmapUtils bitmapUtils;
    private boolean showCenter = true;
    private boolean remind = false;
    /**
     * This is a list index, not a view position: the centre row's offset is already taken off.
     */
    private int deletePosition = -1;

    public SectionAdapter(SectionFragment fragment, Context context, View footerBtn) {
        this.fragment = fragment;
        this.context = context;
        bitmapUtils = new BitmapUtils(context);
        // The list field is read when the footer is tapped, so the copy reflects later setData
        // calls. The ArrayList copy goes in as a Serializable extra.
        footerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the discovery screens read the channels already followed from "pin_dao_list"
                SectionAdapter.this.context.startActivity(new Intent(SectionAdapter.this.context, PublicSectionActivity.class)
                        .putExtra("pin_dao_list", new ArrayList<PindaoInfo>(list)));
            }
        });
    }

    public void setData(List<PindaoInfo> data) {
        // A non-null list is kept by reference, not copied, so the delete button's remove also
        // changes the caller's list.
        list = data != null ? data : new ArrayList<PindaoInfo>();
        // The open delete button is cleared because its index belonged to the old list.
        deletePosition = -1;
        notifyDataSetChanged();
    }

    /** Puts back the delete button shown by a long press (the list is scrolled). */
    public void showDeleView() {
        // The list is redrawn only when a delete button was actually open.
        if (deletePosition != -1) {
            deletePosition = -1;
            notifyDataSetChanged();
        }
    }

    public void setShowCenterLL(boolean showCenter) {
        this.showCenter = showCenter;
        notifyDataSetChanged();
    }

    /** Copies each channel's news (keyed by channel id) into the stored channel and shows it. */
    public void notifyNewsData(HashMap<String, PindaoInfo> newsMap) {
        // Channels with no entry under their id are left unchanged. Each updated channel is also
        // passed to fragment.updatePindao, and the list is redrawn once at the end. newsMap must
        // not be null.
        for (PindaoInfo info : list) {
            PindaoInfo news = newsMap.get(info.getId());
            if (news == null) {
                continue;
            }
            info.setKind(news.getKind());
            info.setTitle(news.getTitle());
            info.setImg_id(news.getImg_id());
            info.setDesc(news.getDesc());
            info.setUser_num(news.getUser_num());
            info.setPost_num(news.getPost_num());
            info.setCur_post_num(news.getCur_post_num());
            info.setCan_post(news.isCan_post());
            info.setLast_post(news.getLast_post());
            fragment.updatePindao(info);
        }
        notifyDataSetChanged();
    }

    /** Reads pd_new (set by the badge poll) for the dot of the centre row. */
    public void setRemind() {
        String pdNew = SharedPrefUtils.getInstance().getPdNew();
        try {
            // A null, non-numeric, zero or negative value gives no dot; for example, "3" shows it
            // and "0" or "abc" hides it.
            remind = pdNew != null && Integer.parseInt(pdNew) > 0;
        } catch (NumberFormatException e) {
            remind = false;
        }
        notifyDataSetChanged();
    }

    private int offset() {
        // Returns 1 when the centre row occupies position 0 and 0 when it does not; every
        // position-to-index conversion subtracts this value.
        return showCenter ? 1 : 0;
    }

    @Override
    public int getCount() {
        return list.size() + offset();
    }

    @Override
    public Object getItem(int position) {
        // The centre row has no channel behind it, so it returns null.
        return getItemViewType(position) == TYPE_CENTER ? null : list.get(position - offset());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, a recycled view never crosses between the centre layout and the
        // channel layout, so each branch of getView can reuse its convertView as-is.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the centre row, and only while it is shown.
        return showCenter && position == 0 ? TYPE_CENTER : TYPE_CHANNEL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_CENTER) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_section_center, parent, false);
                // The centre listener is set once, when the view is inflated, because it does not
                // depend on position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, LifeActivity.class));
                    }
                });
            }
            // The dot's visibility is updated on every bind, so a change made by setRemind shows
            // after the redraw.
            convertView.findViewById(R.id.section_center_remind).setVisibility(remind ? View.VISIBLE : View.GONE);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_section_channel, parent, false);
        }
        final int index = position - offset();
        final PindaoInfo info = list.get(index);
        ImageView image = (ImageView) convertView.findViewById(R.id.section_channel_img);
        // An image id of "0" counts as no picture. The explicit default in the else branch keeps a
        // recycled row from showing the previous channel's picture.
        if (info.getImg_id() != null && !info.getImg_id().equals("0")) {
            bitmapUtils.display(image, UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getImg_id()));
        } else {
            image.setImageResource(R.drawable.default_head);
        }
        // An empty or null title falls back to the kind.
        String name = info.getTitle() == null || info.getTitle().length() == 0 ? info.getKind() : info.getTitle();
        ((TextView) convertView.findViewById(R.id.section_channel_name)).setText(name);
        // The text is the latest post if there is one, otherwise the description, otherwise an
        // empty string.
        String last = info.getLast_post() != null && info.getLast_post().length() > 0 ? info.getLast_post() : info.getDesc();
        ((TextView) convertView.findViewById(R.id.section_channel_news)).setText(last == null ? "" : last);
        TextView count = (TextView) convertView.findViewById(R.id.section_channel_count);
        // The badge shows only for a non-null, non-empty count that is not "0".
        boolean hasNew = info.getCur_post_num() != null && !info.getCur_post_num().equals("0") && info.getCur_post_num().length() > 0;
        count.setVisibility(hasNew ? View.VISIBLE : View.GONE);
        count.setText(hasNew ? info.getCur_post_num() : "");
        View deleteBtn = convertView.findViewById(R.id.section_channel_delete);
        // deletePosition is compared with the list index, so the centre row never affects which
        // delete button shows.
        deleteBtn.setVisibility(index == deletePosition ? View.VISIBLE : View.GONE);
        // The channel is removed by object rather than by index, so the listener captured at an
        // earlier bind still removes the right channel. saveToNet runs last, after the removal and
        // the redraw.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.deletePindao(info);
                list.remove(info);
                deletePosition = -1;
                notifyDataSetChanged();
                fragment.saveToNet();
            }
        });
        // A long press records this row's index. Returning true consumes the gesture, so no click
        // follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deletePosition = index;
                notifyDataSetChanged();
                return true;
            }
        });
        // The extras carry "from" as "_section_fragment", the channel id as "kind_id", and the
        // whole channel as "data".
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SectionMainActivity.class);
                intent.putExtra("from", "_section_fragment");
                intent.putExtra("kind_id", info.getId());
                intent.putExtra("data", info);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
