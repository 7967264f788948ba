/*
 * Binds a list of LBbsPostInfo records to recycled rows of one fixed layout. getView inflates a
 * row only when no recycled view is offered, caches its child views in a ViewHolder stored as the
 * view tag, then rewrites every text and visibility from the post at that position. Rows show
 * author, relative time, a combined reply count, a one-line bold subject, a summary, an optional
 * image and an optional audio player that can share the post.
 */
package selnotia.lbbs;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;

import java.util.List;

public class DGCPostAdapter extends BaseAdapter {
	public String tag = "DGCPostAdapter-TAG";
	Context context = null;
	private LayoutInflater layoutInflater;
	private List<LBbsPostInfo> lbbsPostList;
	
	String ibg_udid = null;
	
	public DGCPostAdapter(Context context, List<LBbsPostInfo> lbbsPostList) {
		this.context = context;
		this.lbbsPostList = lbbsPostList;
		layoutInflater = LayoutInflater.from(context);
		SelnotiaDb db = new SelnotiaDb(context);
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
		// The id is the position itself, so it changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LBbsPostInfo post_info = lbbsPostList.get(position);
		ViewHolder holder = null;

		// Every step below resets visibility in both directions because a recycled view still
		// carries the previous post's state.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.dgc_pindao_main_post_item, null);
			holder = new ViewHolder();

			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.subjectText = (TextView) convertView
					.findViewById(R.id.subject);
			holder.simpleText = (TextView) convertView.findViewById(R.id.simple);
			holder.imgView = (ImageView) convertView.findViewById(R.id.img);
			holder.hotNumText = (TextView) convertView
					.findViewById(R.id.hot_num);
			holder.numView = convertView.findViewById(R.id.num_area);

			holder.audioPlay = (AudioPlayLayout) convertView.findViewById(R.id.audio_play);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText.setText("" + post_info.userName);
		// create_time holds UNIX seconds, so it is scaled to milliseconds, e.g. 1,500,000,000 s
		// becomes 1,500,000,000,000 ms, computed in long without overflow.
		holder.timeText.setText("" + TimeTool.getFriedlyTimeStr3(post_info.create_time * 1000));
		// Both counts are summed, e.g. 3 replies plus 2 sub-replies shows 5 with the suffix; a sum
		// of zero hides the whole num_area.
		if ( post_info.replyNum + post_info.sub_reply_num > 0 ) {
			holder.hotNumText.setText( (post_info.replyNum + post_info.sub_reply_num) + "评");
			holder.numView.setVisibility(View.VISIBLE);
		} else {
			holder.numView.setVisibility(View.GONE);
		}

		String subject = "";
		if ( post_info.subject != null ) subject = post_info.subject.replace("\n", "");

		holder.subjectText.setText(subject);
		{
			TextPaint tp = holder.subjectText.getPaint(); 
			if (tp != null)
				tp.setFakeBoldText(true);
		}
		
		holder.simpleText.setText("" + post_info.simple);
		// Concatenation with "" turns a null summary into the text null, so only an empty string
		// hides the view.
		holder.simpleText.setVisibility( ( ("" + post_info.simple).length() <= 0 ) ? View.GONE : View.VISIBLE );

		if (post_info.img != null) {
			holder.imgView.setBackgroundDrawable(post_info.img);
			holder.imgView.setVisibility(View.VISIBLE);
		} else {
			holder.imgView.setVisibility(View.GONE);
		}

		// Hidden first so a reused row keeps no player; an audioId of null or "0" means no audio.
		holder.audioPlay.setVisibility(View.GONE);
		if( post_info.audioId != null && !post_info.audioId.equals("0") ) {
			holder.audioPlay.setAudioInfo(post_info.audioId, post_info.audioLen);
			holder.audioPlay.setVisibility(View.VISIBLE);
			
			holder.audioPlay.setShareFromCSListener( new LbbsBaseActivity.PostInfoShare( post_info ) );
		}
		
		return convertView;
	}

	private class ViewHolder {
		TextView nameText;
		TextView timeText;
		ImageView imgView;
		TextView subjectText;
		TextView simpleText;
		TextView hotNumText;

		View numView = null;

		AudioPlayLayout audioPlay = null;
	}
}
