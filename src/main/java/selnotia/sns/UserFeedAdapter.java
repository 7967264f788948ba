/*
 * Binds a list of UserFeedInfo records to list rows, reusing inflated rows through a ViewHolder
 * kept in each row's tag. getView fills one row from one record and attaches click handlers. The
 * kind label opens a kind card list, and the avatar and name open the user's home page. The title
 * and the whole row resolve the record's cs text into an intent through the global emoji parser's
 * cs manager. For read records, the time label hands off to the hosting UserFeedsActivity. Binding
 * rewrites some record fields in place, so the shared list changes as rows are drawn.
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

import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.R;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.TimeTool;
import selnotia.widget.CommTextView;

import java.util.List;

public class UserFeedAdapter extends BaseAdapter{
	
	public String tag = "UserNetFriendAdapter-TAG";
	/**
	 * Used to start activities, show toasts and, for read records, cast to UserFeedsActivity.
	 */
	Context context=null;
	private LayoutInflater layoutInflater;
	private List<UserFeedInfo> list;
	public UserFeedAdapter(Context context, List<UserFeedInfo> list) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}
	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view asks for none.
		return list!=null?list.size():0;
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow a record when the list is reordered.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserFeedInfo info = list.get(position);
		ViewHolder viewHolder=null;
		// A fresh row is inflated and its views are looked up once. A recycled row gets its holder
		// back from the tag set below.
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.user_feed_item3, null);
			
			viewHolder = new ViewHolder();
			viewHolder.txView = (ImageView)convertView.findViewById(R.id.touxiang);
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.name);
			viewHolder.tipsText = (TextView)convertView.findViewById(R.id.tips);
			viewHolder.titleText = (TextView)convertView.findViewById(R.id.title);
			viewHolder.contentText = (TextView)convertView.findViewById(R.id.content);
			viewHolder.msgText = (TextView)convertView.findViewById(R.id.msg);
			viewHolder.kindText = (TextView)convertView.findViewById(R.id.kind);
			viewHolder.kindArea = convertView.findViewById(R.id.kind_area);
			viewHolder.locAddrText = (TextView)convertView.findViewById(R.id.loc_addr);
			viewHolder.timeText = (TextView)convertView.findViewById(R.id.time);
			viewHolder.unreadView = convertView.findViewById(R.id.unread);
			viewHolder.csText = (TextView)convertView.findViewById(R.id.cs);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Recycled rows may carry earlier state, so every view whose state varies is reset on each
		// bind.
		viewHolder.unreadView.setVisibility(View.GONE);
				
		// Newlines are dropped rather than replaced, so "Hi\nthere" shows as "Hithere".
		String title = info.title == null? "" : info.title.replace("\n", "");
		viewHolder.titleText.setText(title);
		viewHolder.titleText.getPaint().setFakeBoldText(false);
		viewHolder.contentText.setText(info.content);
		viewHolder.msgText.setText(info.msg);
		viewHolder.msgText.setVisibility(info.msg.equals("")? View.GONE : View.VISIBLE);
		
		if(info.bbsKind != null){
			viewHolder.kindText.setText("#" + info.bbsKind + "#");
			viewHolder.kindText.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context,LbbsMainCardListActivity.class);
					i.putExtra("kind_id", info.kind_id);
					i.putExtra("kind", info.bbsKind);
					context.startActivity(i);
				}
				
			});
		}
		viewHolder.kindArea.setVisibility( info.bbsKind != null ? View.VISIBLE : View.GONE );
		
		// clicking the title or the whole item opens the item's "cs" link
		CsClickListener csClick = new CsClickListener(info,viewHolder);
		// A new listener is built on each bind so that a recycled row opens the link of its
		// current record.
		viewHolder.titleText.setOnClickListener(csClick);
		convertView.setOnClickListener(csClick);
		
		// Shared by the name and avatar views. It passes the uid, name and tx_id to the user home
		// page.
		View.OnClickListener userClikLisenter = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				SelnotiaDb db = new SelnotiaDb(context);
				db.queryOnlyValue("ibg_udid");
				
				Intent i = new Intent(context,LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.userName);
				i.putExtra("tx_id", info.tx_id);
				context.startActivity(i);
			}
		
		};
		viewHolder.nameText.setOnClickListener(userClikLisenter);
		viewHolder.txView.setOnClickListener(userClikLisenter);
		
		// save_time is multiplied by 1000 before formatting, so it is read as seconds.
		viewHolder.timeText.setText(""+TimeTool.getFriedlyTimeStr2(info.save_time*1000));
		if(info.readed){	
			viewHolder.timeText.setOnClickListener(((UserFeedsActivity)context).new TimeClickLisenter(info));
		}else{
			// setOnClickListener makes a view clickable even when given null, so clickability is
			// turned off explicitly afterwards.
			viewHolder.timeText.setOnClickListener(null);
			viewHolder.timeText.setClickable(false);
		}
		
		viewHolder.nameText.setText(info.userName);
		if(info.tx != null){
			viewHolder.txView.setBackgroundDrawable(info.tx);
		}else{
			// Cleared when there is no avatar, so a recycled row does not keep the previous user's
			// picture.
			viewHolder.txView.setBackgroundDrawable(null);
		}
		
		// A null value or the literal text "null" becomes a fixed placeholder. The change is
		// stored on the record itself.
		info.loc_addr = (info.loc_addr == null || info.loc_addr.equals("null") ) ? "未知地址" : info.loc_addr;
		viewHolder.locAddrText.setText(""+info.loc_addr);
		
		// Normalized to "" on the record, then shown after a fixed prefix.
		info.cs = (info.cs == null)?"":info.cs;	
		viewHolder.csText.setText("-传送门：" + info.cs);
		viewHolder.tipsText.setVisibility(View.GONE);
		// Tips show only when non-empty and not "null" in any letter case. Otherwise the reset
		// above keeps them hidden.
		if( info.tips != null && info.tips.length() > 0 && !info.tips.equalsIgnoreCase("null") ){
			viewHolder.tipsText.setText(info.tips);
			viewHolder.tipsText.setVisibility(View.VISIBLE);
		}
		
		// contentText and msgText must be CommTextView instances for these casts to succeed.
		if(info.hideImg){
			((CommTextView)viewHolder.contentText).hideTextImg();
			((CommTextView)viewHolder.msgText).hideTextImg();	
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		ImageView txView = null;
		TextView nameText = null;
		TextView tipsText = null;
		View unreadView = null;
		View kindArea = null;
		TextView csText = null;
		TextView titleText = null;
		TextView contentText = null;
		TextView kindText = null;
		TextView msgText = null;
		TextView locAddrText = null;
		TextView timeText = null;
	}
	
	/**
	 * Turns a record's cs text into an intent and starts it. It shows a toast when no processor
	 * matches or the processor yields no intent.
	 */
	public class CsClickListener implements View.OnClickListener{

		UserFeedInfo info = null;
		ViewHolder holder = null;
		public CsClickListener(UserFeedInfo info, ViewHolder viewHolder) {
			this.info = info;
			holder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			if( info != null && holder != null ){
				// The shared parser is created lazily on the first click if it does not exist yet.
				if(GlobalEmojiParser.csManager == null)
					GlobalEmojiParser.initParser(context);

				// Real newlines become a backslash followed by n, so "a\nb" is rewritten as a,
				// backslash, n, b. The text stored on the record changes. Repeat clicks leave it
				// the same, since no newline remains.
				info.cs = (info.cs != null) ? info.cs.replace("\n", "\\n")  : "";
			
				CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(holder.csText,info.cs);

				if(processor == null){
					Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
				}else{				
					Intent i = processor.getIntent();
					if(i != null){
						context.startActivity(i);
					}else{
						Toast.makeText(context, "无法打开传送门", Toast.LENGTH_SHORT).show();
					}
				}	
			}	
		}
		
	}
}
