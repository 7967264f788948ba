/*
 * Shows a list of activity posts, each row with an avatar, a name, a time, a title, text, an
 * optional voice clip and up to four thumbnails, all taken from one marked-up content string.
 * getView first calls getImgId, which fills the shared imgId and audioInfo fields from that
 * string, and then reads those fields to decide which parts of the row are visible. setTrends only
 * appends to the list, and the helpers csPostID and delContent work on the same tag syntax. Row
 * clicks open the post view through TrendOnClick.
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
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.TrendsInfo;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.eltevio.seldefen.util.TimeTool;

import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.emoji.TextImageParser;
import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.sns.UserFeedInfo;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 动态列表Adapter
 * 
 * @ClassName: TrendsAdapter
 */
public class TrendsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<TrendsInfo> trends;
	/**
	 * Loads images from URLs into ImageViews. It is shared by the avatar and by every thumbnail.
	 */
	BitmapUtils bitmapUtils;
	/**
	 * Built once in the constructor and reused by getImgId for every row, so the pattern is not
	 * rebuilt on each scroll.
	 */
	Pattern imagePattern;
	Pattern audioPattern;
	Matcher matcher;
	Matcher audioMatcher;
	/**
	 * Hold the result of the last getImgId call only. They are replaced on every call, so getView
	 * must read them right after calling getImgId and before another row is bound.
	 */
	List<String> imgId;
	Map<String, String> audioInfo;

	public TrendsAdapter(Context context, List<TrendsInfo> trends) {
		super();
		this.context = context;
		this.trends = trends;
		inflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
		imagePattern = TextImageParser.buildPattern();
		audioPattern = TextImageParser.buildPatternYY();
	}

	/**
	 * Appends and never replaces, so callers wanting a fresh list must clear it themselves. A null
	 * or empty argument is ignored, and a null backing list is created on the first real data.
	 * Nothing here notifies the view, so the caller must do that.
	 */
	public void setTrends(List<TrendsInfo> trends) {
		if (trends != null) {
			if (trends.size() > 0) {
				if (this.trends == null) {
					this.trends = new LinkedList<TrendsInfo>();
				}
				this.trends.addAll(trends);
			}
		}
	}

	@Override
	public int getCount() {
		return trends != null ? trends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return trends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrendsInfo info = trends.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Recycled rows keep their ViewHolder in the tag, so the findViewById lookups below
			// run only once per inflated view.
			convertView = inflater.inflate(R.layout.trends_item, null);
			holder = new ViewHolder();
			holder.headView = (ImageView) convertView
					.findViewById(R.id.trends_head);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.trends_user_name);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.trends_time);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.trends_title);
			holder.contenView = (TextView) convertView
					.findViewById(R.id.trends_content);
			holder.playLayout = (AudioPlayLayout) convertView
					.findViewById(R.id.audio_play);
			holder.imgLayout = (LinearLayout) convertView
					.findViewById(R.id.trend_img_ly);
			holder.voiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.trend_voice_rl);
			holder.contentLayout = (RelativeLayout) convertView
					.findViewById(R.id.trend_content_rl);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.imageViews[0] = (ImageView) convertView
					.findViewById(R.id.trend_img1);
			holder.imageViews[1] = (ImageView) convertView
					.findViewById(R.id.trend_img2);
			holder.imageViews[2] = (ImageView) convertView
					.findViewById(R.id.trend_img3);
			holder.imageViews[3] = (ImageView) convertView
					.findViewById(R.id.trend_img4);
			holder.cs_text = (TextView) convertView.findViewById(R.id.cs);
			holder.info = info;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Recycled rows still hold the previous post's thumbnails. Clearing all four first means
		// that slots this post does not fill stay blank.
		holder.imageViews[0].setImageBitmap(null);
		holder.imageViews[0].setImageDrawable(null);
		holder.imageViews[1].setImageBitmap(null);
		holder.imageViews[1].setImageDrawable(null);
		holder.imageViews[2].setImageBitmap(null);
		holder.imageViews[2].setImageDrawable(null);
		holder.imageViews[3].setImageBitmap(null);
		holder.imageViews[3].setImageDrawable(null);


		// Save time is in seconds. Multiplying by 1000L makes the product a long in milliseconds.
		holder.timeView.setText(""
				+ TimeTool.getFriedlyTimeStr(info.getSave_time() * 1000L));
		String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url,
				info.getTx_id());
		bitmapUtils.display(holder.headView, url);
		holder.nameView.setText(info.getUser_name());
		holder.titleView.setText(info.getTitle());
		String content =info.getContent() != null ? info.getContent().replaceAll("\\[img:.*?\\]", "")
				.replaceAll("\\[f.*?\\]", "").replaceAll("cs://.*", "")
				.replaceAll("\\[yy:.*?:.*?\\]", "").replaceAll("\\n", "") : "";
		// The return value is ignored. The call is made only to refresh imgId and audioInfo for
		// this post.
		getImgId(info.getContent());
		if (content != null && content.trim().length() > 0) {
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.contenView.setText(content);
		} else {
			holder.contentLayout.setVisibility(View.GONE);
		}
		if (audioInfo.size() > 0) {
			holder.voiceLayout.setVisibility(View.VISIBLE);
			// The duration text must be all digits, or Long.parseLong throws
			// NumberFormatException.
			holder.playLayout.setAudioInfo(audioInfo.get("autio_id"),
					Long.parseLong(audioInfo.get("autio_ms")));
		} else {
			holder.voiceLayout.setVisibility(View.GONE);
		}

		if (imgId.size() <= 0) {
			holder.imgLayout.setVisibility(View.GONE);
		} else {
			holder.imgLayout.setVisibility(View.VISIBLE);
			// At most four thumbnails are shown. With more ids, only the first four are loaded.
			// With fewer, for example two, only imageViews 0 and 1 are loaded, and slots 2 and 3
			// stay empty from the clearing above.
			if (imgId.size() >= 4) {
				for (int i = 0; i < 4; i++) {
					String imgUrl = UrlApi.getImgUrl(context,
							R.string.comm_cut_img_url, imgId.get(i));
					bitmapUtils.display(holder.imageViews[i], imgUrl);
				}
			} else {
				for (int i = 3; i >= imgId.size(); i--) {
				}
				for (int i = 0; i < imgId.size(); i++) {
					String imgUrl = UrlApi.getImgUrl(context,
							R.string.comm_cut_img_url, imgId.get(i));
					bitmapUtils.display(holder.imageViews[i], imgUrl);
				}
			}
		}
		// A new listener is attached on every bind, so a recycled row always opens the post it
		// currently shows.
		convertView.setOnClickListener(new TrendOnClick(info));

		return convertView;
	}

	/**
	 * 
	 * @Description: 将content内容中的图片信息，音频信息和content分开
	 */
	public String getImgId(String content) {
		// Fresh collections on every call, so one post's images and audio never carry over to the
		// next row.
		imgId = null;
		audioInfo = null;
		imgId = new LinkedList<String>();
		audioInfo = new LinkedHashMap<String, String>();
		if (content == null) {
			content = "";
		}
		StringBuffer buffer = new StringBuffer(content);
		matcher = imagePattern.matcher(content);

		boolean isFilted = true;
		while (matcher != null) {
			boolean result = matcher.find();
			if (!result) {
				break;
			}
			if (result && isFilted) {
				if (!isFilted) {
					isFilted = true;
				} else {
					isFilted = false;
				}
			}
			// The matched tag is deleted from the buffer at its first occurrence, so the buffer
			// ends up with the image tags removed. The id is the tag text without "[img:" and "]",
			// so "[img:345]" gives "345".
			String matStr = matcher.group();
			buffer.delete(buffer.indexOf(matStr), buffer.indexOf(matStr)
					+ matStr.length());
			imgId.add(matStr.replace("[img:", "").replace("]", ""));
		}
		Log.e("imgId", "" + imgId.size());
		Log.e("buffer.toString()", "" + buffer.toString());
		// Audio is searched in the text left after the image tags are removed.
		audioMatcher = audioPattern.matcher(buffer.toString());
		while (audioMatcher != null && audioMatcher.find()) {
			String matStr = audioMatcher.group();
			buffer.delete(buffer.indexOf(matStr), buffer.indexOf(matStr)
					+ matStr.length());
			// For a tag shaped like "[yy:77:3000]", the id is the text between the first and last
			// colon ("77"), and the duration is the text after the last colon up to the closing
			// bracket ("3000"). If several audio tags appear, later ones overwrite earlier ones,
			// so the last tag wins.
			audioInfo.put("autio_id", matStr.substring(
					matStr.indexOf(":") + 1, matStr.lastIndexOf(":")));
			audioInfo.put("autio_ms", matStr.substring(
					matStr.lastIndexOf(":") + 1, matStr.length() - 1));
		}
		return buffer.toString();
	}

	public String csPostID(String str) {
		String regEx = "\\.[0-9]*";
		String str2 = null;
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		if (null != m) {
			boolean result = m.find();
			if (result) {
				str2 = m.group();
				str2 = str2.replace(".", "");
			}
		}
		return str2;
	}

	public String delContent(String str) {
		String str1 = str;
		// The image pattern here accepts only digits 1 through 9, so a tag such as "[img:10]" is
		// kept. The emoji pattern accepts "f" followed by a digit 0 or 1 and then two more digits.
		String regEx1 = "\\[img:[1-9]*\\]";
		String regEx2 = "\\[f[0-1][0-9][0-9]\\]";
		String regEx3 = "cs://.*";
		String regEx4 = "\\[yy:[0-9]*:[0-9]*\\]";
		if (null != str) {
			str1 = str1.replaceAll(regEx1, "").replaceAll(regEx2, "")
					.replaceAll(regEx3, "").replaceAll(regEx4, "").trim();
		}
		Log.e("测试内容：", "" + str1);
		return str1;
	}

	/**
	 * Opens the link in a feed item's cs field through the global emoji parser. It shows a short
	 * toast when no processor recognizes the link or the processor gives no intent.
	 */
	public class CsClickListener implements View.OnClickListener {
		UserFeedInfo info = null;
		ViewHolder holder = null;
		Context context;

		public CsClickListener(Context context, UserFeedInfo _info,
				ViewHolder _holder) {
			this.context = context;
			info = _info;
			holder = _holder;
		}

		@Override
		public void onClick(View v) {
			if (info != null && holder != null) {
				// The parser is created lazily on the first click if nothing has set it up yet.
				if (GlobalEmojiParser.csManager == null) {
					GlobalEmojiParser.initParser(context);
				}
				// Real newlines are turned into the two characters backslash and n before
				// matching. A null cs becomes an empty string, and this change is written back
				// into the feed item.
				info.cs = (info.cs != null ? info.cs.replace("\n", "\\n") : "");
				CSProcessor proc = GlobalEmojiParser.csManager
						.getFirstCSProcessor(holder.cs_text, info.cs);
				if (proc == null) {
					Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = proc.getIntent();
					if (i != null) {
						context.startActivity(i);
					} else {
						Toast.makeText(context, "无法打开传送门", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	}

	public class TrendOnClick implements View.OnClickListener {
		private TrendsInfo info;

		public TrendOnClick(TrendsInfo _info) {
			info = _info;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Opens the post view in its "inbox_me" mode. The post id comes from the number after
			// the dot in the item's cs link, as worked out by csPostID.
			intent.setClass(context, LbbsPostViewActivity.class);
			intent.putExtra("page", "inbox_me");
			intent.putExtra("inbox_me_info", info);
			intent.putExtra("post_id", csPostID(info.getCs()));
			intent.putExtra("kind_id", info.getKind_id());
			intent.putExtra("uid", info.getUid());
			context.startActivity(intent);
		}
	}

	/**
	 * Caches the row's child views. The imageViews array is fixed at four, which matches the four
	 * thumbnail slots bound in getView.
	 */
	public class ViewHolder {
		public TextView cs_text;
		public ImageView headView;
		public ImageView[] imageViews = new ImageView[4];
		public TextView nameView;
		public TextView timeView;
		public TextView titleView;
		public TextView contenView;
		public AudioPlayLayout playLayout;
		public LinearLayout imgLayout;
		// 可见性控制
		public RelativeLayout voiceLayout;
		public RelativeLayout contentLayout;
		public TrendsInfo info;
	}
}
