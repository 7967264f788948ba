/*
 * Shows a chat thread in which every row inflates the same msg_layout, which holds two halves. rl1
 * is for other users' messages and rl2 for the current user's own, chosen by comparing the message
 * uid with the id from SharedPrefUtils. Binding fills the chosen half with either text or an audio
 * player, plus the avatar, the time and an avatar tap that opens PersonalMainActivity, and then
 * hides the other half. The constructor sorts the list in place by ascending numeric msg_id. The
 * list form of addData sorts its batch and inserts it before the current items, while the single
 * form appends.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.entity.FriendMsgInfo;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;
import selnotia.widget.CommTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FriendNewMsgAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;
	private List<FriendMsgInfo> infos;
	private Context context;
	/**
	 * The id is read once, when the adapter is created.
	 */
	private String uid = SharedPrefUtils.getInstance().getsUdid();

	public FriendNewMsgAdapter(Context context, List<FriendMsgInfo> infos){
		this.context = context;
		this.infos = infos;
		if(this.infos != null){
			Comparator comparator = new ComparatorListSort();
			Collections.sort(this.infos, comparator);
		}
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
	}
	
	/**
	 * Only the batch is sorted, not the merged list, so the result stays in order only if every
	 * batch id is below the current first id. For example, existing [5, 6] plus batch [4, 2] gives
	 * [2, 4, 5, 6], but batch [7] gives [7, 5, 6].
	 */
	public void addData(List<FriendMsgInfo> infos){
		if(infos != null && infos.size() > 0){
			Comparator comparator = new ComparatorListSort();
			Collections.sort(infos, comparator);
			if(this.infos == null){
				this.infos = new LinkedList<FriendMsgInfo>();
			}
			this.infos.addAll(0, infos);
			LogUtils.e("消息数量："+this.infos.size());	
		}
	}
	/**
	 * The item is appended at the end with no sorting.
	 */
	public void addData(FriendMsgInfo info){
		if(info != null){
			if(this.infos == null){
				this.infos = new LinkedList<FriendMsgInfo>();
				this.infos.add(info);
			}else{
				this.infos.add(info);
			}
			LogUtils.e("消息数量："+this.infos.size());	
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
	public View getView(int position, View view, ViewGroup parent) {
		FriendMsgInfo info = infos.get(position);
		boolean flag = info.getUid().equals(uid);
		ViewHolder viewHolder;
		if(view == null){
			// A single layout serves both senders, so no view type override is needed. Recycled
			// rows are corrected by the visibility calls at the end of each branch.
			view = inflater.inflate(R.layout.msg_layout, null);
			viewHolder = new ViewHolder();

			viewHolder.rl1 = (RelativeLayout) view.findViewById(R.id.msg_top_rl1);
			viewHolder.msgText1 = (CommTextView) view.findViewById(R.id.msg1);
			viewHolder.sendTime1 = (TextView) view.findViewById(R.id.send_time1);
			viewHolder.txView1 = (CircleImageView) view.findViewById(R.id.touxiang1);
			viewHolder.voiceArea1 = view.findViewById(R.id.voice_area1);
			viewHolder.playLayout1 = (AudioPlayLayout) view.findViewById(R.id.audio_play1);
			
			viewHolder.rl2 = (RelativeLayout) view.findViewById(R.id.msg_top_rl2);
			viewHolder.msgText2 = (TextView) view.findViewById(R.id.msg2);
			viewHolder.sendTime2 = (TextView) view.findViewById(R.id.send_time2);
			viewHolder.txView2 = (CircleImageView) view.findViewById(R.id.touxiang2);
			viewHolder.voiceArea2 = view.findViewById(R.id.voice_area2);
			viewHolder.playLayout2 = (AudioPlayLayout) view.findViewById(R.id.audio_play2);
			
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		// Another user's message is bound to half 1, and the current user's own message to half 2.
		if(!flag){
			viewHolder.msgText1.setText(""+info.getMsg());
			String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id());
			bitmapUtils.display(viewHolder.txView1, url);
			
			// The audio player is shown only for xking "audio" with a positive xlen. Both views
			// are set either way, because the row may be recycled.
			if(info.getXking()!= null && info.getXking().equals("audio") && info.getXlen() > 0){
				viewHolder.voiceArea1.setVisibility(View.VISIBLE);
				viewHolder.msgText1.setVisibility(View.GONE);
				viewHolder.playLayout1.setAudioInfo(info.getxId(), info.getXlen());	
			}else{
				viewHolder.voiceArea1.setVisibility(View.GONE);
				viewHolder.msgText1.setVisibility(View.VISIBLE);
			}
			
			viewHolder.sendTime1.setText(TimeTool.getFriedlyTimeStr(info.getTime() * 1000L));
			viewHolder.txView1.setOnClickListener(new PersonMainOnClick(info));
			
			// This half is shown and the other hidden, since a recycled row may last have
			// displayed the other sender.
			viewHolder.rl1.setVisibility(View.VISIBLE);
			viewHolder.rl2.setVisibility(View.GONE);
		}else{
			viewHolder.msgText2.setText(""+info.getMsg());
			String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id());
			bitmapUtils.display(viewHolder.txView2, url);
			
			if(info.getXking()!= null && info.getXking().equals("audio") && info.getXlen() > 0){
				viewHolder.voiceArea2.setVisibility(View.VISIBLE);
				viewHolder.msgText2.setVisibility(View.GONE);
				viewHolder.playLayout2.setAudioInfo(info.getxId(), info.getXlen());	
			}else{
				viewHolder.voiceArea2.setVisibility(View.GONE);
				viewHolder.msgText2.setVisibility(View.VISIBLE);
			}
			
			// The 1000L factor keeps the multiplication in long arithmetic.
			viewHolder.sendTime2.setText(TimeTool.getFriedlyTimeStr(info.getTime() * 1000L));
			viewHolder.txView2.setOnClickListener(new PersonMainOnClick(info));
			
			viewHolder.rl2.setVisibility(View.VISIBLE);
			viewHolder.rl1.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Holds two parallel sets of views: suffix 1 for the other-user half and suffix 2 for the own
	 * half.
	 */
	private class ViewHolder{
		RelativeLayout rl1;
		CircleImageView txView1;
		View voiceArea1 = null;
		TextView msgText1;
		AudioPlayLayout playLayout1;
		TextView sendTime1 = null;
		
		RelativeLayout rl2;
		CircleImageView txView2;
		View voiceArea2 = null;
		TextView msgText2;
		AudioPlayLayout playLayout2;
		TextView sendTime2 = null;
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
			// Sorts ascending by msg_id parsed as an int. A null or non-decimal id throws
			// NumberFormatException and aborts the sort.
			return Integer.parseInt(lhs.getMsg_id()) > Integer.parseInt(rhs.getMsg_id()) ? 1 : Integer.parseInt(lhs.getMsg_id()) < Integer.parseInt(rhs.getMsg_id()) ? -1 : 0;
		}
		
	}

}
