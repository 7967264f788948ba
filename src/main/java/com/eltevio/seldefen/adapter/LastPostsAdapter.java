/*
 * Binds recent posts into rows showing author avatar, name, time, title, text, up to four images
 * and an optional voice clip, and opens the post screen on a click. For each row, getView calls
 * getImgId, which strips image and audio markers from the content and refills the shared imgId and
 * yy fields. getView reads those fields straight away. Because the fields are rewritten by each
 * getImgId call, they hold data only for the row being bound. A row click hands the post id that
 * csPostID cuts out of the cs value to LbbsPostViewActivity.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.LastPosts;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.eltevio.seldefen.util.TimeTool;

import selnotia.emoji.TextImageParser;
import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastPostsAdapter extends BaseAdapter {
	private List<LastPosts> lastPostses;
	private LayoutInflater inflater;
	private Context context;
	BitmapUtils bitmapUtils;

	/**
	 * Rebuilt by every getImgId call; these hold the image ids and the audio id and length of the
	 * content that was parsed last.
	 */
	List<String> imgId;
	Map<String,String> yy;
	/**
	 * Built once in the constructor by TextImageParser: pat finds image markers and pat2 finds
	 * audio markers.
	 */
	Pattern pat;
	Pattern pat2;
	Matcher matcher;
	Matcher matcher2;
	
	public LastPostsAdapter(Context context, List<LastPosts> lastPostses) {
		this.context = context;
		this.lastPostses = lastPostses;
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
		pat = TextImageParser.buildPattern();
		pat2 = TextImageParser.buildPatternYY();
	}
	
	public int getCount() {
		// A null list shows as empty instead of failing.
		if(lastPostses != null)
			return lastPostses.size();
		else
			return 0;
	}
	
	public Object getItem(int position) {
		return lastPostses.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		LastPosts info = lastPostses.get(position);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.trends_item, null);
			vh = new ViewHolder();
			vh.headView = (ImageView) convertView.findViewById(R.id.trends_head);
			vh.nameView = (TextView) convertView.findViewById(R.id.trends_user_name);
			vh.timeView = (TextView) convertView.findViewById(R.id.trends_time);
			vh.titleView = (TextView) convertView.findViewById(R.id.trends_title);
			vh.contenView = (TextView) convertView.findViewById(R.id.trends_content);
			vh.playLayout = (AudioPlayLayout) convertView.findViewById(R.id.audio_play);
			vh.imgLayout = (LinearLayout) convertView.findViewById(R.id.trend_img_ly);
			vh.voiceLayout = (RelativeLayout) convertView.findViewById(R.id.trend_voice_rl);
			vh.contentLayout = (RelativeLayout) convertView.findViewById(R.id.trend_content_rl);
			vh.voiceLayout.setVisibility(View.GONE);
			vh.imageViews[0] = (ImageView) convertView.findViewById(R.id.trend_img1);
			vh.imageViews[1] = (ImageView) convertView.findViewById(R.id.trend_img2);
			vh.imageViews[2] = (ImageView) convertView.findViewById(R.id.trend_img3);
			vh.imageViews[3] = (ImageView) convertView.findViewById(R.id.trend_img4);
			vh.cs_text = (TextView) convertView.findViewById(R.id.cs);
			vh.info = info;
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		// save_time is a string in seconds; null means 0, and it is multiplied by 1000 for
		// milliseconds.
		long save_time = 0;
		if(info.getSave_time() != null)
			save_time = Long.parseLong(info.getSave_time());
		vh.timeView.setText(""+TimeTool.getFriedlyTimeStr(save_time*1000));
		String img_url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getTx_id());
		bitmapUtils.display(vh.headView,img_url);
		vh.nameView.setText(info.getUser_name());
		vh.titleView.setText(info.getTitle());
		vh.contenView.setText(info.getContent());
		// Must run before the yy and imgId checks below, since it fills them for this post. The
		// text with the markers removed replaces the raw content set just above.
		String txt = getImgId(info.getContent());
		
		// When only markers and whitespace remain, the text block is hidden.
		if(txt != null && txt.trim().length() > 0){
			vh.contentLayout.setVisibility(View.VISIBLE);
			vh.contenView.setText(txt.replaceAll("\\n",""));
		}else
			vh.contentLayout.setVisibility(View.GONE);
		
		
		// yy is empty unless pat2 matched. It then holds the id and length of the last audio
		// match.
		if(yy.size() > 0){
			vh.voiceLayout.setVisibility(View.VISIBLE);
			vh.playLayout.setAudioInfo(yy.get("autio_id"), Long.parseLong(yy.get("autio_ms")));
			
		}else {
			vh.voiceLayout.setVisibility(View.GONE);
		}
		
		if(imgId.size() > 0){
			vh.imgLayout.setVisibility(View.VISIBLE);
			// At most four thumbnails are shown; any image ids past the fourth are ignored.
			if(imgId.size() >= 4){
				for(int i = 0; i < 4; i++){
					vh.imageViews[i].setVisibility(View.VISIBLE);
					img_url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, imgId.get(i));
					bitmapUtils.display(vh.imageViews[i], img_url);
				}
			}else {
				// Clears the unused slots from the end. For example, with 2 ids, slots 3 and 2 are
				// emptied and made invisible, and slots 0 and 1 are loaded.
				for(int i = 3; i >= imgId.size(); i--){
					vh.imageViews[i].setImageDrawable(null);
					vh.imageViews[i].setVisibility(View.INVISIBLE);
				}
				
				for(int i = 0; i < imgId.size(); i++){
					vh.imageViews[i].setVisibility(View.VISIBLE);
					img_url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, imgId.get(i));
					bitmapUtils.display(vh.imageViews[i], img_url);
				}
			}
		}else{
			vh.imgLayout.setVisibility(View.GONE);
		}
		
		// A new listener is set on each bind, so a recycled row opens the post it currently shows.
		convertView.setOnClickListener(new CsOnClick(info));
		
		return convertView;
	}
	
	public class CsOnClick implements View.OnClickListener{
		private  LastPosts info ;
		public CsOnClick(LastPosts info) {
			this.info = info;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, LbbsPostViewActivity.class);
			intent.putExtra("page", "inbox_me");
			intent.putExtra("post_id", csPostID(info.getCs()));
			intent.putExtra("kind_id", info.getKind_id());
			intent.putExtra("uid", info.getUid());
			context.startActivity(intent);
		}
	
	}
	
	
	public class ViewHolder{
		public ImageView headView;
		public TextView nameView;
		public TextView timeView;
		public TextView titleView;
		public TextView contenView;
		public RelativeLayout voiceLayout;
		public RelativeLayout contentLayout;
		public LinearLayout imgLayout;
		public AudioPlayLayout playLayout;
		public ImageView imageViews[] = new ImageView[4];
		public LastPosts info;
		public TextView cs_text;
	}
	
	/**
	 * 截取图片ID
	 * @param str
	 * @return
	 */
	public String getImgId(String str){
		// Each match is deleted from the buffer at the first index of its text, so a repeated
		// marker is removed once per match. The id is what is left after taking out "[img:" and
		// "]".
		imgId = null;
		yy = null;
		imgId = new LinkedList<String>();
		yy = new LinkedHashMap<String, String>();
		StringBuffer bf = new StringBuffer(str);
		
		boolean isDouble = true;
		
		matcher = pat.matcher(str);
		Log.e("内容：", str);
		while(matcher!=null&&matcher.find()){
			if(isDouble){
				isDouble = false;
			}
			String imgStr = matcher.group();
			bf.delete(bf.indexOf(imgStr), bf.indexOf(imgStr)+imgStr.length());
			imgId.add(imgStr.replace("[img:", "").replace("]", ""));
			Log.e("信息","\n" + imgStr);
		}
		
		Log.e("imgId", ""+imgId.size());
		//去掉图片的字符串，包含语音
		Log.e("buffer.toString()", ""+bf.toString());
		// Runs on the text after the image markers are removed, so image markers cannot be
		// mistaken for audio ones.
		matcher2 = pat2.matcher(bf.toString());
		while(matcher2!=null&&matcher2.find()){
			String autioStr = matcher2.group();
			bf.delete(bf.indexOf(autioStr), bf.indexOf(autioStr)+autioStr.length());
			// The id is the text between the first and last colon, and the length is the text from
			// the last colon up to the final character. For a match "[v:12:300]" that gives "12"
			// and "300". Later matches overwrite earlier ones.
			yy.put("autio_id", autioStr.substring(autioStr.indexOf(":") + 1, autioStr.lastIndexOf(":")));
			yy.put("autio_ms", autioStr.substring(autioStr.lastIndexOf(":") + 1, autioStr.length() - 1));
		}
		return bf.toString();
	} 
	
	/**
	 * Takes the first "." followed by digits and drops the dot, so "a.123.b" gives "123". With no
	 * dot the result is null, and a dot not followed by digits gives "".
	 */
	public String csPostID(String cs){
		String str = null;
		String regExp = "\\.[0-9]*";
		Pattern p1 = Pattern.compile(regExp);
		Matcher m = p1.matcher(cs);
		if (m!=null && m.find()) {
			str = m.group().replace(".", "");
		}
        return str;
	}
	
}
