/*
 * Backs a list of chat messages with two row layouts, one for messages whose bIsOwner flag is true
 * and one for the rest. A recycled row is reused only when it came from the matching layout.
 * getView fills a cached ViewHolder with either the text or an audio clip's length, an avatar and
 * a friendly timestamp. It then attaches click listeners built as inner classes of
 * UserMsgActivity, so the context passed in must be that activity. addData appends later pages to
 * the same list.
 */
package selnotia.sns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.LinkedList;
import java.util.List;

public class UserMsgAdapter2 extends BaseAdapter{
	public String tag = "UserMsgAdapter-TAG";
	
	/**
	 * Held by reference, so the caller's list and this adapter see the same rows; it may be null,
	 * and getCount then reports zero rows.
	 */
	private List<UserMsgInfo> msgList;
	private LayoutInflater layoutInflater;
	Context context = null;

	public UserMsgAdapter2(Context context, List<UserMsgInfo> list){
		this.msgList = list;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Null or empty input is ignored. This method does not notify observers, so the caller must
	 * call notifyDataSetChanged for new rows to appear.
	 */
	public void addData( List<UserMsgInfo> list ){
		if( list != null && list.size() > 0 ){
			if( msgList == null ){
				msgList = new LinkedList<UserMsgInfo>();
				msgList.addAll(list);
			}else {
				msgList.addAll(list);
			}
		}
	}

	public int getCount(){
		return (msgList!=null)?msgList.size():0;
	}

	public Object getItem(int position){
		return msgList.get(position);
	}

	/**
	 * The id is just the position, so it does not stay with a message if rows are inserted before
	 * it.
	 */
	public long getItemId(int position){
		return (long) position;
	}

	// A recycled view can only be reused if it was inflated from the layout matching the owner flag
	boolean needNewView( View v, boolean isOwner ){
		boolean need = true;
		if( v != null ){
			if( isOwner ){
				if( v.findViewById(R.id.user_msg_item2)!=null )
					need = false;
			}else{
				if( v.findViewById(R.id.user_msg_item3)!=null )
					need = false;
			}
		}
		return need;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = null;
		View view = null;

		UserMsgInfo info = msgList.get(position);

		// Example: an owner message offered a convertView inflated from user_msg_item3 finds no
		// user_msg_item2 inside it, so a fresh owner row is inflated instead of reusing the wrong
		// layout.
		if( needNewView(convertView,info.bIsOwner) ){
			if( info.bIsOwner )
				view = layoutInflater.inflate(R.layout.user_msg_item2,null);
			else
				view = layoutInflater.inflate(R.layout.user_msg_item3,null);

			holder = new ViewHolder();

			holder.msgText = (TextView)view.findViewById(R.id.msg);
			holder.sendTime = (TextView)view.findViewById(R.id.send_time);
			holder.txView = (ImageView)view.findViewById(R.id.touxiang);
			holder.msgView = view.findViewById(R.id.msg_area);

			holder.voicePlayView = view.findViewById(R.id.voice_play);
			holder.voiceArea = view.findViewById(R.id.voice_area);
			holder.voiceTime = (TextView)view.findViewById(R.id.voice_time);

			// The holder is stored on the view so the reuse branch below can recover the lookups
			// without repeating findViewById.
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		holder.msgText.setText(""+info.msg);

		// The loaded avatar takes priority over the shared default drawable.
		if( info.tx != null ){
			holder.txView.setBackgroundDrawable(info.tx);
		}else if( info.nmBmp != null ){
			holder.txView.setBackgroundDrawable(info.nmBmp);
		}

		// A row is shown as audio only when its kind is "audio" and it has a positive length; any
		// other message shows its text.
		if( info.xkind!=null && info.xkind.equals("audio") && info.xlen > 0 ){
				holder.voiceArea.setVisibility(View.VISIBLE);

				String secStr = "?";
				if( info.xlen > 0 ){
					// xlen is divided by 1000 and rounded up, so 1500 gives ceil(1.5) = 2 and the
					// label reads 2".
					long sec = (long) Math.ceil( info.xlen/1000.0);
					secStr = sec + "\"";
				}

				holder.msgText.setVisibility(View.GONE);
				holder.voiceTime.setVisibility(View.VISIBLE);
				holder.voiceTime.setText(secStr);

				// A new listener is built on every bind so it refers to this row's current message
				// and play view, not to one left from a recycled row.
				UserMsgActivity.AudioPlayClkListener audioPlayClkListener = ((UserMsgActivity) context).new AudioPlayClkListener(
						info, holder.voicePlayView );

				holder.voiceArea.setOnClickListener( audioPlayClkListener );
			} else {
				// Rows are recycled between audio and text messages, so every visibility set in
				// the audio branch must be reset here.
				holder.voiceArea.setVisibility(View.GONE);
				holder.voiceTime.setVisibility(View.GONE);
				holder.msgText.setVisibility(View.VISIBLE);
			}


		// The stored time is multiplied by 1000 before formatting, so it is held in seconds and
		// passed on in milliseconds.
		String time = TimeTool.getFriedlyTimeStr(info.time*1000);
		holder.sendTime.setText( time );

		UserMsgActivity.TxClkListener txClkListener = ((UserMsgActivity) context).new TxClkListener(info);
		UserMsgActivity.MsgClkListener msgClkListener = ((UserMsgActivity) context).new MsgClkListener(info);

		holder.txView.setOnClickListener(txClkListener);
		holder.msgView.setOnClickListener(msgClkListener);
		// The whole row, the message area and the avatar all get listeners, so a tap anywhere on
		// the row is handled.
		view.setOnClickListener(((UserMsgActivity) context).new MsgClkListener(info));

		return view;
	}

	private class ViewHolder{
		TextView msgText;
		TextView voiceTime;
		ImageView txView;

		View msgView = null;
		View voicePlayView = null;
		View voiceArea = null;
		TextView sendTime = null;
	}
}
