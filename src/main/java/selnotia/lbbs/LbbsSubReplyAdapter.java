/*
 * Adapts a list of sub-replies to a forum post for a ListView. Each row puts the poster's name,
 * the HTML-escaped reply text and a relative time into one styled TextView, and makes the leading
 * name open a profile screen. The adapter keeps the very list it is given and changes it in
 * addData and after a successful delete. Rows whose item has bManage set show a delete link. That
 * link confirms in a dialog, posts through the shared NetApi, and on success removes the item and
 * refreshes the list.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.EmojiParser;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CommTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LbbsSubReplyAdapter extends BaseAdapter {
	public String tag = "BbsKindAdapter-TAG"; 
	
	Context context = null;

	EmojiParser parser = null;
	
	NetApi subNetApi = null;
	
	String ibg_udid = null;
	
	SelnotiaDb db = null;
	
	private List<LbbsPostSubReplyInfo> replyList;

	private LayoutInflater layoutInflater;		

	/**
	 * A null info is ignored, and the list is created the first time it is needed. This does not
	 * call notifyDataSetChanged, so the caller must call it for the new row to appear.
	 */
	public void addData(LbbsPostSubReplyInfo info) {
		if (info != null) {
			if (replyList == null) {
				replyList = new ArrayList<LbbsPostSubReplyInfo>();
			}
			replyList.add(info);
		}
	}

	/**
	 * The list is kept by reference, not copied. If clist is null, getCount fails unless addData
	 * runs before the list is shown.
	 */
	public LbbsSubReplyAdapter(Context context,List<LbbsPostSubReplyInfo> clist){
		this.context = context;
		
		db = new SelnotiaDb(context);
		ibg_udid = db.queryOnlyValue("ibg_udid");
		
		replyList = clist;
		subNetApi = new NetApi(context);

		layoutInflater = LayoutInflater.from(context);
	}
	public int getCount() {

		return replyList.size();
	}

	public Object getItem(int position) {

		return replyList.get(position);
	}

	/**
	 * The id is just the position, so an item's id shifts once an earlier item is deleted.
	 */
	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		LbbsPostSubReplyInfo info = replyList.get(position);
		
		// Recycled rows reuse the cached ViewHolder, so findViewById runs only when a row is first
		// inflated.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.lbbs_post_sub_reply, null);
			holder = new ViewHolder();
			holder.nameText = (TextView)convertView.findViewById(R.id.name);
			holder.timeText = (TextView)convertView.findViewById(R.id.time);
			holder.contentText = (TextView)convertView.findViewById(R.id.content);
			holder.delText = (TextView)convertView.findViewById(R.id.del_text);
		
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();

		}
		
		// The name and content are escaped so their text cannot add markup, and String.valueOf
		// turns a null into "null". reply_time is in seconds; multiplying by 1000L keeps the math
		// in long, since 1,700,000,000 × 1000 would overflow an int.
		String infoContent = "<font color='#3567B0' style='font-size: 22;'>" + TextUtils.htmlEncode(String.valueOf(info.user_name))
				+ "：</font>" + TextUtils.htmlEncode(String.valueOf(info.content))
				+ "    <font color='#A5A8AD' style='font-size: 8;'>"
				+ TimeTool.getFriedlyTimeStr2(info.reply_time*1000L) + "</font>";

		// Escaping turns any "</font>" inside the name or content into entities. That leaves
		// exactly one literal "：</font>", so the greedy match stops at the end of the name.
		Pattern pattern = Pattern.compile("<font color='#3567B0' style='font-size: 22;'>.*：</font>");

		Matcher matcher = pattern.matcher(infoContent);

		SpannableString spStr = new SpannableString(Html.fromHtml(infoContent));

		ClickableSpan clickSpan = new NoLineClickSpan(info);
		
		String name = "";
		
		// the span covers the leading "user name：" part of the text
		while (matcher.find()) {
			// This takes the plain text of the match. For a user "Ann" it is "Ann：", length 4, so
			// the span covers characters 0 to 4 of the rendered text, which starts with the name
			// once the tags are stripped.
			name = Html.fromHtml(matcher.group()).toString();
		}
		
		spStr.setSpan(clickSpan, 0, name.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		holder.contentText.setText(spStr);

		// Without LinkMovementMethod, taps never reach the ClickableSpan.
		holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
				
		if(("" + info.content).equals(holder.contentText.getText().toString())){
			MyLog.d(tag,"not have img!" + info.user_name);
		}
		
		
		//点击用户名查看用户
		UserClickLisener listener = new UserClickLisener(info);
		holder.nameText.setOnClickListener(listener);
	
		
		// Visibility is set in both branches because rows are recycled. Without GONE, a reused row
		// could keep the delete link from an earlier item.
		if (info != null && info.bManage){
			holder.delText.setVisibility(View.VISIBLE);
			holder.delText.setOnClickListener(new DeleteSubReplyLisenter(info));
		}else{
			holder.delText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class UserClickLisener implements View.OnClickListener {
		LbbsPostSubReplyInfo info = null;
		public UserClickLisener(LbbsPostSubReplyInfo info) {
			this.info = info;
		}
		@Override
		public void onClick(View v) {				
			Intent intent = new Intent();
			intent.putExtra("user_id", info.uid);							
			intent.setClass(context,
					PersonalMainActivity.class);
			
			context.startActivity(intent);
		}
	}
	
	private class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView contentText;
		TextView delText;
		ImageView txView;
	}
	
	/**
	 * Not calling super leaves the blue font color from the HTML in place rather than the link
	 * color, and it turns off the underline.
	 */
	private class NoLineClickSpan extends ClickableSpan {
		LbbsPostSubReplyInfo info = null;

		public NoLineClickSpan(LbbsPostSubReplyInfo info) {
			this.info = info;
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {

			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent();
			intent.putExtra("user_id", info.uid);							
			intent.setClass(context,
					PersonalMainActivity.class);			
			context.startActivity(intent);
			
		}

	}

	public class DeleteSubReplyLisenter implements View.OnClickListener {
		LbbsPostSubReplyInfo info = null;
		
		public DeleteSubReplyLisenter(LbbsPostSubReplyInfo info){
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			// This repeats the bManage check from getView, in case the click arrives for an item
			// that is not manageable.
			if (info == null || !info.bManage) {
				return;
			}

			CommTextView tx = new CommTextView(context);
			tx.setTextSize(ScreenUtil.dip(context, 12.0));
			tx.setBackgroundResource(R.drawable.transparent);
			tx.setPadding(10, 10, 10, 10);				
			tx.setText("删除评论：“" + info.content + "”");

			new AlertDialog.Builder(context)
					.setTitle("确定删除该评论吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The listener is set on the shared NetApi each time the user
									// confirms, so it replaces any listener set by an earlier
									// delete.
									subNetApi.setListener(new NetApi.NetApiListener() {

										public void preLoad() {
										}

										public boolean updateUi(JSONObject jobj) {

											return false;
										}

										public boolean processResult(
												JSONObject jobj) {
											boolean ret = true;
											String  msg = "";
											try {
												// Success is read from the boolean "ret". The item
												// is then removed by equality from the shared list
												// and the view redraws. On failure, the server's
												// "msg" is added to the toast.
												if (jobj != null && jobj.getBoolean("ret")) {
													Toast.makeText(context,
															"删除评论成功!", Toast.LENGTH_SHORT)
															.show();
													if(replyList != null) {
														replyList.remove(info);
														LbbsSubReplyAdapter.this.notifyDataSetChanged();
													}
												} else {
													if (jobj != null) {
														msg = "原因:"
																+ jobj.getString("msg");
													}
													Toast.makeText(context,
															"删除评论失败!" + msg,
															Toast.LENGTH_SHORT).show();
													ret = false;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

											return ret;
										}

									});
									// Parameters are passed as alternating name and value entries
									// to the URL stored in the del_sub_reply_url resource.
									subNetApi.postApi(R.string.del_sub_reply_url, new Object[]{"sub_id", info.sub_id,
							                "reply_id", info.reply_id, "uid", SharedPrefUtils.getInstance().getsUdid(), 
							                "s_id", SharedPrefUtils.getInstance().getsId(), "s_udid", SharedPrefUtils.getInstance().getsUdid()});								
								}
							}).setNegativeButton("取消", null).create().show();
		}
	}

}
