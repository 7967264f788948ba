/*
 * Shows a conversation between users as chat bubbles, using one layout for the owner's messages
 * and another for the other party's. The constructor sorts the given list in place by time, oldest
 * first. getView reuses a recycled row only when needNewView finds that the row was built for the
 * same side, and then fills in the avatar, the text or voice duration, and the time.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.UserMsgInfo;
import com.eltevio.seldefen.util.TimeTool;
import com.eltevio.seldefen.widget.FaceTextView;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @ClassName: UserMsgAdapter
 * @Description: 用户间消息的数据适配器
 */
public class UserMsgAdapter extends BaseAdapter
{
	Context context = null;
	private List<UserMsgInfo> msgList;
	private LayoutInflater layoutInflater;
	private BitmapUtils bitmapUtils;

	public UserMsgAdapter(Context _context, List<UserMsgInfo> _msgList)
	{
		this.context = _context;
		msgList = _msgList;
		// 对消息按时间进行排序
		Collections.sort(msgList, new UserComparator());
		layoutInflater = LayoutInflater.from(_context);
		bitmapUtils = new BitmapUtils(_context);
	}

	@Override
	public int getCount()
	{
		if (msgList == null)
		{
			return 0;
		}
		else
		{
			return msgList.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * A row can be reused only if it contains the marker view for the wanted side: user_msg_item2
	 * for the other party, user_msg_item3 for the owner. A null view, or a row built for the other
	 * side, needs a new view.
	 */
	boolean needNewView(View v, boolean isLeft)
	{
		boolean bNeed = true;
		if (v != null)
		{
			if (isLeft && v.findViewById(R.id.user_msg_item2) != null)
			{
				bNeed = false;
			}
			else if (!isLeft && v.findViewById(R.id.user_msg_item3) != null)
			{
				bNeed = false;
			}
		}
		return bNeed;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// 单项消息
		UserMsgInfo userMsg = msgList.get(position);

		// isLeft is passed as the opposite of bIsOwner, so the owner's messages ask for the
		// owner-side marker.
		if (needNewView(convertView, !userMsg.bIsOwner))
		{
			// 按照消息状态选择左右图（一左一右）
			if (userMsg.bIsOwner)
			{
				convertView = layoutInflater.inflate(R.layout.user_msg_item1, null);
			}
			else
			{
				convertView = layoutInflater.inflate(R.layout.user_msg_item2, null);
			}

			// 保存到tag中
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.msgText = (FaceTextView) convertView.findViewById(R.id.msg);
			viewHolder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
			viewHolder.txView = (ImageView) convertView.findViewById(R.id.touxiang);
			viewHolder.msgView = convertView.findViewById(R.id.msg_area);
			viewHolder.voicePlayView = convertView.findViewById(R.id.voice_play);
			viewHolder.voiceArea = convertView.findViewById(R.id.voice_area);
			viewHolder.voiceTime = (TextView) convertView.findViewById(R.id.voice_time);
			convertView.setTag(viewHolder);
		}

		// 取ViewHolder进行显示
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Clears any avatar left from a recycled row before choosing a source.
		holder.txView.setImageDrawable(null);
		// Avatar sources are tried in order: a server image id (not empty and not "0"), then
		// getTx, then getNmBmp. The last two are set as the background, not as the image.
		if (userMsg.getTx_id() != null && !userMsg.getTx_id().equals("") && !userMsg.getTx_id().equals("0"))
		{
			String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, userMsg.getTx_id());
			bitmapUtils.display(holder.txView, url);
		}
		else if (userMsg.getTx() != null)
		{
			holder.txView.setBackgroundDrawable(userMsg.getTx());
		}
		else if (userMsg.getNmBmp() != null)
		{
			holder.txView.setBackgroundDrawable(userMsg.getNmBmp());
		}

		if (userMsg.getXkind() != null && userMsg.getXkind().equals("audio") && userMsg.getXlen() > 0)
		{
			holder.voiceArea.setVisibility(View.VISIBLE);
			String secStr = "?";

			if(userMsg.getXlen() > 0)
			{
				// Milliseconds are rounded up to whole seconds, so 2500 becomes 3 and is shown as
				// 3 followed by a double quote mark.
				secStr = (long)Math.ceil(userMsg.getXlen()/1000.0) + "\"";
			}
			holder.msgText.setVisibility(View.GONE);
			holder.voiceTime.setText(secStr);
		}
		else
		{
			holder.voiceArea.setVisibility(View.GONE);
			holder.voiceTime.setVisibility(View.GONE);
			holder.msgText.setVisibility(View.VISIBLE);
		}
		

		// The text is set even when the text view is hidden for a voice message.
		holder.msgText.setText(userMsg.getMsg());
		holder.sendTime.setText(TimeTool.getFriedlyTimeStr(userMsg.getTime() * 1000L));
		return convertView;
	}

	class UserComparator implements Comparator<UserMsgInfo>
	{
		@Override
		public int compare(UserMsgInfo msg_left, UserMsgInfo msg_right)
		{
			// Orders messages by time, oldest first. Equal times compare as 0, so Collections.sort
			// keeps their original order.
			return msg_left.getTime() > msg_right.getTime() ? 1 : msg_left.getTime() == msg_right.getTime() ? 0 : -1;
		}
	}

	private class ViewHolder
	{
		FaceTextView msgText;
		ImageView txView;
		TextView voiceTime;

		View msgView = null;
		View voicePlayView = null;
		View voiceArea = null;

		TextView sendTime = null;
	}
}
