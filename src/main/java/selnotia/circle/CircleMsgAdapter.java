/*
 * Binds CircleMsgInfo messages to circle_msg_item rows showing sender name, a friendly send time,
 * text, avatar and an audio player, reusing recycled views through a ViewHolder kept in the view's
 * tag. Every row property is set on each bind, because a recycled row still carries the previous
 * message's state. When the context is a CircleMsgActivity, tapping the avatar or name goes to
 * that activity's MsgItemLisenter for the message.
 */
package selnotia.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;

import java.util.List;

public class CircleMsgAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater = null;
	
	private List<CircleMsgInfo> circleMsgInfoList = null;
	
	Context context = null;

	/**
	 * The list is kept by reference, so the caller's later changes show after
	 * notifyDataSetChanged.
	 */
	public CircleMsgAdapter(Context context, List<CircleMsgInfo> cbmList) {
		circleMsgInfoList = cbmList;
		this.layoutInflater =LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return circleMsgInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return circleMsgInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircleMsgInfo info = (CircleMsgInfo)circleMsgInfoList.get(position);
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.circle_msg_item, null);
			viewHolder = new ViewHolder();
			
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.name);
			viewHolder.timeText = (TextView)convertView.findViewById(R.id.send_time);
			viewHolder.msgText = (TextView)convertView.findViewById(R.id.msg);
			viewHolder.tx = (ImageView)convertView.findViewById(R.id.tx);
			viewHolder.audioPlay = (AudioPlayLayout)convertView.findViewById(R.id.audio_play);
			viewHolder.audioPlay.setVisibility(View.GONE);
		
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// send_time holds seconds and is converted to milliseconds for TimeTool.
		viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr(info.send_time * 1000L));
		viewHolder.nameText.setText(info.name);
		viewHolder.msgText.setText(info.msg);
		
		// The avatar falls back from tx to nmBmp to the built-in nm image.
		if (info.tx != null) {
			viewHolder.tx.setBackgroundDrawable(info.tx);
		} else if (info.nmBmp != null) {
			viewHolder.tx.setBackgroundDrawable(info.nmBmp);
		} else {
			viewHolder.tx.setBackgroundResource(R.drawable.nm);
		}
		
		viewHolder.audioPlay.setAudioInfo(info.xid, info.xlen);
		// The player is shown only if isInit reports true after setAudioInfo.
		if (viewHolder.audioPlay.isInit()) {
			viewHolder.audioPlay.setVisibility(View.VISIBLE);
		} else {
			viewHolder.audioPlay.setVisibility(View.GONE);
		}
		
		// The text view is hidden for a null or empty msg.
		if (info.msg == null || info.msg.equals("")) {
			viewHolder.msgText.setVisibility(View.GONE);
		} else {
			viewHolder.msgText.setVisibility(View.VISIBLE);
		}
		
		if (context instanceof CircleMsgActivity) {
			CircleMsgActivity msgActivity = (CircleMsgActivity)context;
			View.OnClickListener lisenter = msgActivity.new MsgItemLisenter(info);
			viewHolder.tx.setOnClickListener(lisenter);
			viewHolder.nameText.setOnClickListener(lisenter);
		}
		return convertView;
	}
	
	/**
	 * Cache for View for performance
	 */
	private class ViewHolder{
		TextView nameText;
		TextView timeText;
		TextView msgText;
		ImageView tx;
		AudioPlayLayout audioPlay;
	}

}
