/*
 * Shows a chat thread as a ListView, picking one of two row layouts by whether a message's uid
 * equals the current user's id read from SharedPrefUtils. Messages are kept in ascending numeric
 * msg_id order: the constructor sorts the given list in place, and the list form of addData sorts
 * again after appending. Each row shows either the text or an audio player, along with the avatar
 * and a formatted time. Tapping the avatar opens PersonalMainActivity for that message's sender.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.entity.FriendMsgInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.FaceTextView;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FriendMsgAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;
	private List<FriendMsgInfo> infos;
	private Context context;
	/**
	 * The id is read once, when the adapter is created.
	 */
	private String uid = SharedPrefUtils.getInstance().getsUdid();

	public FriendMsgAdapter(Context context, List<FriendMsgInfo> infos){
		this.context = context;
		this.infos = infos;
		if(this.infos != null){
			Comparator comparator = new ComparatorListSort();
			// Collections.sort reorders the caller's own list, since infos holds that same
			// reference.
			Collections.sort(this.infos, comparator);
		}
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
	}
	
	/**
	 * Null or empty input is ignored. Otherwise the whole list is sorted again, so a batch may
	 * arrive in any order.
	 */
	public void addData(List<FriendMsgInfo> infos){
		if(infos != null && infos.size() > 0){
			if(this.infos == null){
				this.infos = new LinkedList<FriendMsgInfo>();
			}
			this.infos.addAll(infos);
			Comparator comparator = new ComparatorListSort();
			Collections.sort(this.infos, comparator);
			
		}
	}
	/**
	 * The item is appended without sorting, so it stays last until a later call to the list form
	 * of addData sorts everything.
	 */
	public void addData(FriendMsgInfo info){
		if(info != null){
			if(this.infos == null){
				this.infos = new LinkedList<FriendMsgInfo>();
				this.infos.add(info);
			}else{
				this.infos.add(info);
			}
			
		}
	}
	
	@Override
	public int getCount() {
		return infos != null ? infos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// own and others' messages use different layouts
	@Override
	public int getItemViewType(int position) {
		// getView reuses convertView without checking which layout it holds, so this mapping must
		// match the inflate choice there. ListView only hands back rows of the same type.
		return infos.get(position).getUid().equals(uid) ? 0 : 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		FriendMsgInfo info = infos.get(position);
		boolean flag = info.getUid().equals(uid);
		ViewHolder viewHolder;
		if(view == null){
			if(flag){
				view = inflater.inflate(R.layout.user_msg_item1, null);
				
			}else{
				view = inflater.inflate(R.layout.user_msg_item2, null);
			}
			viewHolder = new ViewHolder();
			
			viewHolder.msgText = (FaceTextView) view.findViewById(R.id.msg);
			viewHolder.sendTime = (TextView) view.findViewById(R.id.send_time);
			viewHolder.txView = (CircleImageView) view.findViewById(R.id.touxiang);
			viewHolder.msgView = view.findViewById(R.id.msg_area);
			viewHolder.playLayout = (AudioPlayLayout) view.findViewById(R.id.audio_play);
			viewHolder.voiceArea = view.findViewById(R.id.voice_area);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.msgText.setText(""+info.getMsg());
		String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id());
		bitmapUtils.display(viewHolder.txView, url);
		
		// The audio player is shown only when xking is "audio" and xlen is above 0; otherwise the
		// text is shown. Both branches set both views, because a recycled row may hold the other
		// state.
		if(info.getXking()!= null && info.getXking().equals("audio") && info.getXlen() > 0){
			viewHolder.voiceArea.setVisibility(View.VISIBLE);
			viewHolder.msgText.setVisibility(View.GONE);
			Log.e("friend_msg:", "info.getxId():"+info.getxId()+"\ninfo.getXlen():"+info.getXlen());
			viewHolder.playLayout.setAudioInfo(info.getxId(), info.getXlen());	
		}else{
			viewHolder.voiceArea.setVisibility(View.GONE);
			viewHolder.msgText.setVisibility(View.VISIBLE);
		}
		
		// The 1000L factor makes the multiplication long arithmetic before TimeTool formats the
		// value.
		viewHolder.sendTime.setText(TimeTool.getFriedlyTimeStr(info.getTime() * 1000L));
		// This replaces the listener from an earlier bind, so a tap opens the sender of the
		// message the row shows now.
		viewHolder.txView.setOnClickListener(new PersonMainOnClick(info));
		return view;
	}
	
	private class ViewHolder{
		CircleImageView txView;
		View msgView = null;
		FaceTextView msgText;
		View voiceArea = null;
		AudioPlayLayout playLayout;
		TextView sendTime = null;
	}
	
	public class PersonMainOnClick implements View.OnClickListener{

		private FriendMsgInfo info;
		public PersonMainOnClick(FriendMsgInfo info){
			this.info = info;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, PersonalMainActivity.class);
			intent.putExtra("user_id", info.getUid());
			context.startActivity(intent);
		}
		
	}
	
	public class ComparatorListSort implements Comparator<FriendMsgInfo>{

		@Override
		public int compare(FriendMsgInfo lhs, FriendMsgInfo rhs) {
			// Sorts ascending by msg_id parsed as an int. Integer.parseInt throws
			// NumberFormatException for null or non-decimal ids, which aborts the whole sort.
			return Integer.parseInt(lhs.getMsg_id()) > Integer.parseInt(rhs.getMsg_id()) ? 1 : Integer.parseInt(lhs.getMsg_id()) < Integer.parseInt(rhs.getMsg_id()) ? -1 : 0;
		}
		
	}

}
