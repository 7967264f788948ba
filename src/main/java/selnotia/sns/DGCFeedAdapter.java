/*
 * Binds a list of UserFeedInfo entries to feed rows and reuses row views through a ViewHolder
 * stored as each row's tag. Each row shows the title without newlines, a friendly time built from
 * save_time, the user name and an avatar drawable. Tapping a row passes the item's cs string to
 * the shared GlobalEmojiParser manager, which picks a CSProcessor whose Intent is then launched.
 */
package selnotia.sns;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;
import selnotia.util.TimeTool;

import java.util.List;

public class DGCFeedAdapter extends BaseAdapter {

	public String tag = "UserNetFriendAdapter-TAG";
	Context context = null;

	private List<UserFeedInfo> list;
	private LayoutInflater layoutInflater;

	public DGCFeedAdapter(Context context, List<UserFeedInfo> list) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}


	public int getCount() {
		// A null list gives zero rows, so the ListView shows nothing instead of failing.
		return list != null ? list.size() : 0; 
	}

	public Object getItem(int position) {
		return list.get(position);

	}

	public long getItemId(int position) {
		return position;

	}

	/**
	 * Holds the child views found once per inflated row, so a recycled row skips the findViewById
	 * calls.
	 */
	private class ViewHolder{
		ImageView txView = null;
		TextView nameText = null;
		TextView timeText = null; 
		TextView csText = null;
		TextView msgText;
		View unreadView;
	}


	// 使用 ViewHolder 优化 listview 性能

	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserFeedInfo info = list.get(position);
		

		ViewHolder holder;
		if (convertView == null) {
			// Only brand-new rows are inflated; a recycled convertView already carries its holder
			// in the tag set below.
			convertView = layoutInflater.inflate(R.layout.dgc_feed_item, null);
			holder = new ViewHolder(); 
			holder.txView = (ImageView)convertView.findViewById(R.id.touxiang);
			holder.nameText = (TextView)convertView.findViewById(R.id.name);
			holder.msgText = (TextView)convertView.findViewById(R.id.msg);
			holder.timeText = (TextView)convertView.findViewById(R.id.time);
			holder.unreadView = convertView.findViewById(R.id.unread);
			holder.csText = (TextView)convertView.findViewById(R.id.cs);
			convertView.setTag(holder);

		}else{
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		// The unread marker is hidden for every row, whatever the item's state.
		holder.unreadView.setVisibility(View.GONE);
		String s = info.title == null ? "" : info.title.replace("\n", "");
		
		holder.msgText.setText(s);
		// A fresh listener is made on each bind, so a tap always acts on this position's item and
		// not on the one a recycled row showed before.
		CsClickListener csClick = new CsClickListener(info, holder);
		convertView.setOnClickListener(csClick);
		
		// save_time is in seconds and the time tool takes milliseconds, so 1,500,000 s becomes
		// 1,500,000,000 ms.
		holder.timeText.setText("" + TimeTool.getFriedlyTimeStr2(1000L * info.save_time));
		// When any item is read, context must be a UserFeedsActivity, or this cast throws
		// ClassCastException.
		if(info.readed) holder.timeText.setOnClickListener(
				((UserFeedsActivity)context).new TimeClickLisenter(info));
		else {
			// Clearing the listener drops the one a recycled row may still hold; setting null does
			// not turn clickability off, so that is done explicitly.
			holder.timeText.setOnClickListener(null);
			holder.timeText.setClickable(false);
		}

		holder.nameText.setText(info.userName);
		// The avatar is cleared when there is none, so a recycled row never shows the previous
		// user's picture.
		if(info.tx != null) holder.txView.setBackgroundDrawable(info.tx);
		else holder.txView.setBackgroundDrawable(null);
		

		return convertView;
	}
	/**
	 * Opens the target of a feed item's cs string when its row is clicked.
	 */
	public class CsClickListener implements View.OnClickListener {

		UserFeedInfo info = null;
		ViewHolder holder = null; 

		public CsClickListener(UserFeedInfo feedInfo, ViewHolder v){
			info = feedInfo;
			this.holder = v;
		}

		public void onClick(View v) {
			if(info == null) return;
			if(holder == null) return;

			// Initializes the shared parser on first use, because csManager is read right below.
			if(GlobalEmojiParser.csManager == null){
				GlobalEmojiParser.initParser(context);
			}

			// Writes back into the item: real newlines become the two characters backslash and n,
			// and null becomes empty; the result holds no newlines, so later clicks leave it
			// unchanged.
			info.cs = info.cs != null ? info.cs.replace("\n", "\\n") : "";
			CSProcessor csProc = GlobalEmojiParser.csManager.getFirstCSProcessor(holder.csText
					, info.cs);
			// No processor matched the cs string, so the user is told the portal is unknown.
			if(csProc == null){
				Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent i = csProc.getIntent();
			if(i != null){
				context.startActivity(i);
			}else{
				Toast.makeText(context, "无法打开传送门", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
