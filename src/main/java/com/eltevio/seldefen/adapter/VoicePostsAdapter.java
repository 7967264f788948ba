/*
 * Lists voice posts, each with a subject, like and comment counts, and an inline audio player.
 * clearData replaces the list and addData appends to it. Both refresh the view, but only when
 * given a non-empty list. Tapping a row opens the post view in its audio page mode.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.AudioInfo;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.ArrayList;
import java.util.List;

public class VoicePostsAdapter extends BaseAdapter  {

	private Context mContext;
	private List<AudioInfo> list;
	private BitmapUtils bitmapUtils;

	public VoicePostsAdapter(Context ctx) {
		mContext = ctx;
		list = new ArrayList<>();
		bitmapUtils = new BitmapUtils(mContext);
	}

	/**
	 * A null or empty argument leaves the current items in place rather than clearing them.
	 */
	public void clearData(List<AudioInfo> data) {
		if (data != null && data.size() > 0) {
			list.clear();
			list.addAll(data);
			this.notifyDataSetChanged();
		}
	}

	public void addData(List<AudioInfo> data) {
		if (data != null && data.size() > 0) {
			list.addAll(data);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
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
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A recycled view is reused only if its tag is this adapter's ViewHolder. Any other view
		// is inflated again.
		if (view == null || !(view.getTag() instanceof ViewHolder)) {
			view = LayoutInflater.from(mContext).inflate(R.layout.voice_posts_item, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.audioPlayLayout = (AudioPlayLayout)view.findViewById(R.id.audio_play_layout);
			viewHolder.subjectTv = (TextView) view.findViewById(R.id.voice_posts_item_subject_tv);
			viewHolder.zanNumTv = (TextView) view.findViewById(R.id.voice_item_zan_tv);
			viewHolder.commentNumTv = (TextView) view.findViewById(R.id.voice_item_comment_tv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.subjectTv.setText("" + list.get(i).getSubject());
		viewHolder.commentNumTv.setText("评论" + list.get(i).getReply_num());
		viewHolder.zanNumTv.setText("赞" + list.get(i).getPraise_num());
		
		// audio_len is multiplied by 1000 before it is passed to the player, so 5 becomes 5000.
		viewHolder.audioPlayLayout.setAudioInfo(list.get(i).getAudio_id(),list.get(i).getAudio_len() * 1000);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The item is read again at click time by its captured position. If the list
				// changes before the click, the current item at that index is opened.
				AudioInfo audioInfo = list.get(i);
				Intent intent = new Intent();
				intent.setClass(mContext, LbbsPostViewActivity.class);
				
				intent.putExtra("post_id", audioInfo.getPost_id());
				intent.putExtra("audioInfo", audioInfo);
				intent.putExtra("page", "audio_page");
				mContext.startActivity(intent);
			}
		});
		
		return view;
	}

	class ViewHolder {
		AudioPlayLayout audioPlayLayout;
		TextView subjectTv;  // voice_posts_item_subject_tv
		TextView zanNumTv;
		TextView commentNumTv; 
	}
}
