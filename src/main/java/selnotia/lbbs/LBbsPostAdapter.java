/*
 * Binds LBbsPostInfo records to list rows, choosing between two row layouts by the type of the
 * hosting Context. getView reuses recycled views through a ViewHolder kept as the view tag, and
 * rebinds author, time, distance, a reply-or-new badge, an HTML subject prefixed with label flags,
 * summary, image, avatar and audio player for each post. The inner click listeners launch
 * activities with extras taken from a post, reading the adapter's context and ibg_udid.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.util.BbsPostManage;
import selnotia.util.MyFormat;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CommTextView;

import java.util.List;

public class LBbsPostAdapter extends BaseAdapter {
	public String tag = "BbsKindAdapter-TAG";
	Context context = null;
	private LayoutInflater layoutInflater;
	private List<LBbsPostInfo> lbbsPostList;
	
	String ibg_udid = null;
	
	public LBbsPostAdapter(Context context, List<LBbsPostInfo> lbbsPostList) {
		this.context = context;
		this.lbbsPostList = lbbsPostList;
		layoutInflater = LayoutInflater.from(context);
		SelnotiaDb db = new SelnotiaDb(context);
		// Kept so UserClkListenner can tell whether a post's uid equals this stored value.
		this.ibg_udid = db.queryOnlyValue("ibg_udid");
	}

	@Override
	public int getCount() {
		return lbbsPostList.size();
	}

	@Override
	public Object getItem(int position) {
		return lbbsPostList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LBbsPostInfo post_info = lbbsPostList.get(position);
		ViewHolder holder = null;

		if (convertView == null) {
			// The layout is picked only when a row is first inflated; both layouts must contain
			// every id looked up below, and the simple view must be a CommTextView for the cast
			// further down.
			if(context instanceof LbbsPostListActivity || context instanceof LbbsMainActivity 
					|| context instanceof LbbsMainCardListActivity) {
				convertView = layoutInflater.inflate(
						R.layout.lbbs_main_post_item_mans2, null);
			} else {
				convertView = layoutInflater.inflate(
						R.layout.lbbs_main_post_item_mans, null);
			}
			holder = new ViewHolder();

			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.distanceText = (TextView) convertView
					.findViewById(R.id.distance);
			holder.subjectText = (TextView) convertView
					.findViewById(R.id.subject);
			holder.simpleText = (TextView) convertView.findViewById(R.id.simple);
			holder.imgView = (ImageView) convertView.findViewById(R.id.img);
			holder.txView = (ImageView) convertView.findViewById(R.id.touxiang);
			holder.kindText = (TextView) convertView.findViewById(R.id.kind);
			holder.kindTips = convertView.findViewById(R.id.kind_tips);
			holder.hotNumText = (TextView) convertView
					.findViewById(R.id.hot_num);

			holder.audioPlay = (AudioPlayLayout) convertView.findViewById(R.id.audio_play);
			
			holder.locArea = convertView.findViewById(R.id.loc_area);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText.setText("" + post_info.userName);
		// create_time is in seconds and is scaled to milliseconds before formatting.
		holder.timeText.setText("" + TimeTool.getFriedlyTimeStr2(post_info.create_time * 1000));
		// distance is narrowed from long to int before formatting.
		holder.distanceText.setText("" +
				MyFormat.getFriendlyDistance((int) post_info.distance));
		
		holder.hotNumText.getPaint().setFakeBoldText(true);
		// Badge rules: replyNum > 0 shows replyNum plus sub_reply_num with a suffix; otherwise a
		// post at most 7200 s old shows the new marker, e.g. now 10,000 s and create_time 3,000 s
		// gives 7,000 <= 7200; anything else hides the badge. sub_reply_num alone never reaches
		// the count branch.
		if ( post_info.replyNum > 0 ) {
			holder.hotNumText.setText( (post_info.replyNum + post_info.sub_reply_num) + "评");
			holder.hotNumText.setVisibility( View.VISIBLE );
		} else if ( (System.currentTimeMillis() / 1000 - post_info.create_time) <= 7200 ) {
			holder.hotNumText.setText( "新");
			holder.hotNumText.setVisibility( View.VISIBLE );
		}else {
			holder.hotNumText.setVisibility( View.GONE );
		}

		String subject = "";
		if ( post_info.subject != null ) subject = post_info.subject.replace("\n", "");

		// getPostFlagStrAll turns the label into a prefix and the whole string is parsed as HTML,
		// so markup in the subject is interpreted too.
		holder.subjectText.setText(Html.fromHtml(
				BbsPostManage.getPostFlagStrAll(post_info.label) + subject));
		holder.subjectText.getPaint().setFakeBoldText(true);
		
		holder.simpleText.setText("" + post_info.simple);
		// The kind text and tips are hidden for every row.
		holder.kindText.setVisibility(View.GONE);
		holder.kindTips.setVisibility(View.GONE);

		holder.kindText.setVisibility(View.GONE);
		holder.kindTips.setVisibility(View.GONE);

		if (post_info.hideImg) {
			((CommTextView) holder.simpleText).hideTextImg();
		}

		if (post_info.img != null) {
			holder.imgView.setBackgroundDrawable(post_info.img);
			holder.imgView.setVisibility(View.VISIBLE);
		} else {
			holder.imgView.setVisibility(View.GONE);
		}

		// Avatar falls back from tx to nmBmp; clearing the background otherwise stops a reused row
		// from keeping the previous avatar.
		if (post_info.tx != null) {
			holder.txView.setBackgroundDrawable(post_info.tx);
		} else if (post_info.nmBmp != null) {
			holder.txView.setBackgroundDrawable(post_info.nmBmp);
		} else {
			holder.txView.setBackgroundDrawable(null);
		}
		
		// Hidden first so a reused row keeps no player; only a non-null audioId other than "0"
		// shows it, bound to this post for sharing.
		holder.audioPlay.setVisibility(View.GONE);
		if( post_info.audioId != null && !post_info.audioId.equals("0") ) {
			holder.audioPlay.setAudioInfo(post_info.audioId, post_info.audioLen);
			holder.audioPlay.setVisibility(View.VISIBLE);
			
			holder.audioPlay.setShareFromCSListener( new LbbsBaseActivity.PostInfoShare( post_info ) );
		}

		holder.kindText.setOnClickListener(new BbsKindClkListenner(post_info));
		return convertView;
	}

	class UserClkListenner implements View.OnClickListener {
		LBbsPostInfo info = null;

		public UserClkListenner(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				Intent intent = null;

				// info.uid must be non-null, since equals is called on it; a match with ibg_udid
				// opens UserHomeActivity, any other uid opens LbbsUserHomeActivity.
				if ( info.uid.equals(ibg_udid) ) {
					intent = new Intent(context, UserHomeActivity.class);
				} else {
					intent = new Intent(context, LbbsUserHomeActivity.class);
				}

				// Both targets receive the same uid, name and tx_id extras.
				intent.putExtra("uid", info.uid);
				intent.putExtra("name", info.userName);
				intent.putExtra("tx_id", info.txImgId);
				context.startActivity(intent);
			}
		}

	}

	// Opens the card list of the post's kind
	class BbsKindClkListenner implements View.OnClickListener {
		LBbsPostInfo info = null;

		public BbsKindClkListenner(LBbsPostInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				Intent intent = new Intent(context,
						LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id);
				intent.putExtra("kind", info.kind);
				intent.putExtra("label", info.label);
				context.startActivity(intent);
			}
		}

	}

	private class ViewHolder {
		TextView nameText;
		TextView timeText;
		ImageView imgView, txView;
		TextView subjectText;
		TextView simpleText;
		TextView kindText;
		TextView hotNumText;
		TextView distanceText;
		View kindTips;

		View locArea = null;
		AudioPlayLayout audioPlay = null;
	}
}
