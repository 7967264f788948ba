/*
 * Binds a list of UserFeedInfo entries to forum feed rows and reuses inflated rows through a
 * ViewHolder kept in each row's tag. Each getView call rebinds every field and attaches fresh
 * click handlers. A click on the title or the row opens the entry's portal through the global CS
 * manager. A click on the name or avatar opens the user's own home or another user's home,
 * depending on a stored id. A read entry's time opens a handler supplied by the host activity. The
 * code casts the context to UserFeedsActivity and the text views to CommTextView, so the host and
 * the layout must provide those types.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;
import selnotia.sns.UserFeedInfo;
import selnotia.sns.UserFeedsActivity;
import selnotia.util.TimeTool;
import selnotia.widget.CommTextView;

import java.util.List;

/**
 * 论坛动态列表的适配器
 */
public class BbsFeedAdapter extends BaseAdapter {
	public String tag = "UserNetFriendAdapter-TAG";
	Context context = null;
	private List<UserFeedInfo> list;
	private LayoutInflater layoutInflater;
 
	public BbsFeedAdapter(Context context, List<UserFeedInfo> list) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView index the list directly.
		return list != null ? list.size() : 0;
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
		final UserFeedInfo info = list.get(position);
		ViewHolder viewHolder = null;
		// Only a new row is inflated and has its children looked up; a recycled row takes its
		// holder from the tag set below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.bbs_feed_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txView = (ImageView) convertView.findViewById(R.id.touxiang);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
			viewHolder.contentText = (TextView) convertView.findViewById(R.id.content);
			viewHolder.msgText = (TextView) convertView.findViewById(R.id.msg);
			viewHolder.locAddrText = (TextView) convertView.findViewById(R.id.loc_addr);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
			viewHolder.unreadView = (View) convertView.findViewById(R.id.unread);
			viewHolder.csText = (TextView) convertView.findViewById(R.id.cs);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.unreadView.setVisibility(View.GONE);
		
		// Newlines are stripped and a null title shows as empty, so "a\nb" becomes "ab".
		String title = info.title==null?"":info.title.replace("\n","");
		viewHolder.titleText.setText(title);
		
		TextPaint tp = viewHolder.titleText.getPaint(); 
		// Fake bold is reset on every bind, so a reused row never shows bold left over from an
		// earlier one.
		tp.setFakeBoldText(false);

		viewHolder.contentText.setText(info.content);
		viewHolder.msgText.setText(info.msg);
		// msg must be non-null here; an empty message hides its view.
		viewHolder.msgText.setVisibility(
				info.msg.equals("") ? View.GONE : View.VISIBLE);
		
		// A new listener is made per bind so that it holds this row's info and holder, not those
		// of an earlier use of the row.
		View.OnClickListener xx = new CsClickListener(info,viewHolder);
		viewHolder.titleText.setOnClickListener(xx);
		convertView.setOnClickListener(xx);
		
		View.OnClickListener userClikLisenter
		=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent userHome;
				// The stored id is read on each click. A match means the feed author is the
				// current user, who gets UserHomeActivity instead of the other-user home.
				String ibg_udid = new SelnotiaDb(context).queryOnlyValue("ibg_udid");

				if (info.uid.equals(ibg_udid))
                    userHome = new Intent(context, UserHomeActivity.class);
                else 
                    userHome = new Intent(context, LbbsUserHomeActivity.class);
				
				userHome
						.putExtra("uid", info.uid)
						.putExtra("name", info.userName)
						.putExtra("tx_id", info.tx_id);
				context.startActivity(userHome);
			}
		};
		
		viewHolder.nameText.setOnClickListener(userClikLisenter);
		viewHolder.txView.setOnClickListener(userClikLisenter);
		
		// save_time is in seconds and is widened to long before the multiply; for example,
		// 1500000000 * 1000 would overflow an int.
		viewHolder.timeText.setText(""
				+ TimeTool.getFriedlyTimeStr2(info.save_time * (long) 1000));
		// Only read entries get this listener, and it requires the context to be a
		// UserFeedsActivity.
		if (info.readed)
			viewHolder.timeText
					.setOnClickListener(((UserFeedsActivity) context)
							.new TimeClickLisenter(info));
		viewHolder.nameText.setText(info.userName);
		if (info.tx != null)
			viewHolder.txView.setBackgroundDrawable(info.tx);
		else
			viewHolder.txView.setBackgroundDrawable(null);

		// Null or the literal text "null" becomes a placeholder address, which is written back
		// into info.
		info.loc_addr = (info.loc_addr == null || info.loc_addr.equals("null")) ? "未知地址"
				: info.loc_addr;
		viewHolder.locAddrText.setText("" + info.loc_addr);
		
		// A null portal becomes empty and is written back, so the label and the click handler see
		// a string.
		info.cs = (info.cs == null)?"":info.cs;
		viewHolder.csText.setText("-传送门："+info.cs);
		
		//need hide image;
        if(info.hideImg == true){
            ((CommTextView)viewHolder.contentText).hideTextImg();
            ((CommTextView)viewHolder.msgText).hideTextImg();
		}
        

		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView txView = null;
		TextView nameText = null;
		TextView titleText;
		TextView contentText;
		TextView msgText;
		TextView locAddrText;
		TextView timeText;
		TextView csText;
		View unreadView = null;
	}
	
	/**
	 * Resolves the entry's portal text to a CSProcessor when clicked and starts its Intent,
	 * showing a toast when there is no processor or no Intent.
	 */
	public class CsClickListener implements View.OnClickListener{
    	UserFeedInfo info = null;
    	ViewHolder holder = null;
    	public CsClickListener(UserFeedInfo info,ViewHolder v){
    		this.info = info;
    		this.holder = v;
    	}

		@Override
		public void onClick(View v) {
			if(info == null || holder == null) return ;
			// Initializes the shared parser the first time it is needed.
			if(GlobalEmojiParser.csManager == null)
				 GlobalEmojiParser.initParser(context);
			
			// Newlines are escaped to a literal backslash-n before matching and saved back into
			// info. Repeat clicks are unaffected because no raw newline remains.
			info.cs = (info.cs != null)?info.cs.replace("\n","\\n"):"";
			
			CSProcessor p = GlobalEmojiParser.csManager.getFirstCSProcessor(holder.csText, info.cs);

			if(p == null){
				Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
			}else{
				Intent i = p.getIntent();
				if( i != null ) 
					context.startActivity(i);
				else
					Toast.makeText(context, "无法打开传送门", Toast.LENGTH_SHORT).show();
			}
		}
    	
    }
}
