/*
 * Turns markers of the form [yy:<id>:<length>] inside a TextView's text into a picture of an audio
 * player that opens a playback popup when tapped. replace2 copies the text into a
 * SpannableStringBuilder and scans the plain string with the compiled pattern. For each match it
 * takes the bitmap cached under "audioPlay:"+id, or renders an AudioPlayLayout to one, and lays an
 * ImageSpan plus an AudioViewClickLisenter over the marker. parseAudioInfo2Text builds markers
 * that this pattern accepts, and parseMap blocks a nested pass on the same view.
 */
package selnotia.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.ImageNetUtils;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.AudioPlayPopWin;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YYImageParser {
	
	public static String tag = "YYImageParser-TAG";
	public static double BIG_R = 1.0;
	public static double TX_BIG_R = 1.6;
	public final static String YY_PREFIX = "yy:";
	CommCutImgUtil imgUtil  = null;
	Bitmap defaultBmp = null;
	/**
	 * Holds a view only while replace2 is working on it; the value is always an empty string.
	 */
	HashMap<TextView,String> parseMap = new HashMap<TextView,String>();
	int DEFAULT_W = 200;
	private Context mContext;
	private Pattern mPattern;
	
	public YYImageParser(Context context) {
		mContext = context;
		imgUtil = new CommCutImgUtil(context,DEFAULT_W,DEFAULT_W);
		mPattern = buildPattern();
	}
	
	/**
	 * Accepts "[yy:", 1 to 15 digits, ":", 1 to 15 digits, "]"; for example "[yy:42:3000]"
	 * matches, while "[yy:a:1]" and "[yy:42]" do not.
	 */
	private Pattern buildPattern() {
		final StringBuilder patternBuilder = new StringBuilder(100);
		//[yy:id:len]
		patternBuilder.append(Pattern.quote("[" + YY_PREFIX));
		patternBuilder.append("[0-9]{1,15}");
		patternBuilder.append(":");
		patternBuilder.append("[0-9]{1,15}");
		patternBuilder.append(Pattern.quote("]"));
		return Pattern.compile(patternBuilder.toString());
	}
	
	/**
	 * Keeps imgUtil when its width and context match the request. Otherwise, only when imgUtil is
	 * null, it asks an ImgUtilLisenter context for an existing one; failing that it builds a new
	 * CommCutImgUtil with the attach_img_new default image.
	 */
	void getImgUtil(Context context  , int w){
		if((imgUtil != null) && (imgUtil.IMG_SHOW_WIDTH == w) && (imgUtil.getContext().equals(context))){
		}
		else{
			if((imgUtil == null) && (context instanceof ImageNetUtils.ImgUtilLisenter)){
				imgUtil = (CommCutImgUtil)((ImageNetUtils.ImgUtilLisenter)context).getExistedImgUtil(w,w);
				if(imgUtil != null)
					return;
			}
			MyLog.d(tag,"create new imgUtil-w:"+w);
			imgUtil = new CommCutImgUtil(context,w,w);
			defaultBmp = imgUtil.decodeImageRes(R.drawable.attach_img_new);
			imgUtil.DEFAULT_IMG = defaultBmp;
			imgUtil.DEFAULT_IMG_RES_ID = R.drawable.attach_img_new;
		}
	}
	
	void getImgUtil(TextView textView){
		// Requests width DEFAULT_W*2, that is 400, not the 200 the constructor used.
		getImgUtil(textView.getContext() , DEFAULT_W*2);
	}
	
	public void replace(TextView textView){
		replace2(textView, true);
	}

	/**
	 * Returns "" when MyFormat.isNumber rejects the id; ("42", 3000) gives "[yy:42:3000]", which
	 * the parse pattern matches.
	 */
	public static String parseAudioInfo2Text(String audioId, long len){
		if(!MyFormat.isNumber(audioId))
			return "";
		return "[" + YY_PREFIX + audioId+ ":"+len+"]";
	}

	protected Bitmap getAudioPlayLayoutView(TextView textView, String id, long len){
		AudioPlayLayout audioPlay = new AudioPlayLayout(textView.getContext());
		audioPlay.setShareVisiable(true);
		if(audioPlay.getLayoutParams() != null)
			audioPlay.getLayoutParams().width = 300;
		audioPlay.setAudioInfo(id,len);
		Bitmap bmp = ScreenUtil.getBitmapFromView(audioPlay);
		SoftReference<Bitmap> ret = imgUtil.putRefCache("audioPlay:" + id, bmp);
		// Falls back to the raw bitmap when putRefCache returns no reference.
		return ret != null ? ret.get():bmp;
	}

	/** Replaces [yy:id:len] markers in the text with clickable audio player images. */
	protected void replace2(TextView textView, boolean bAsyn){
		if(textView == null)
			return;
		// A nested call on a view that is already being parsed returns at once; the entry is
		// removed after setText.
		if(parseMap.get(textView) != null)/**return for dup opt*/
			return;
		parseMap.put(textView, "");
		final int DEFAULT_SIZE = (int)textView.getTextSize();
		getImgUtil(textView);
		SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
		// Matching runs on the plain string while spans go into the builder; offsets agree because
		// the builder's length never changes.
		final Matcher matcher = mPattern.matcher(textView.getText().toString());
		while (matcher != null && matcher.find()) {
			ImageSpan imgSpan[] = (ImageSpan[])builder.getSpans(matcher.start(),matcher.end(),ImageSpan.class);
			// Skips markers already covered by an ImageSpan, so calling replace again does not
			// stack images.
			if(imgSpan != null && (imgSpan.length > 0))
				continue;
			final String group = matcher.group();
			// beginIndex is 4, the length of "[yy:"; "[yy:42:3000]" gives "42:3000" and then id
			// "42", length 3000. At most 15 digits always fits in a long.
			final int beginIndex = YY_PREFIX.length()+1;
			String text = group.substring(beginIndex,group.length()-1);
			String infos [] = text.split(":");
			if(infos.length == 2){
				String id = infos[0];
				long audioLen = Long.parseLong( infos[1]);
				Bitmap bmp = imgUtil.getRefCacheImg("audioPlay:" + id);
				if(bmp == null)
					bmp = getAudioPlayLayoutView(textView, id, audioLen);
				if(bmp != null){
					Drawable img = new MyBitmapDrawable(bmp);
					img.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
					ImageSpan span = new ImageSpan(img);
					// Both spans cover the same range, so the image area is also the tap area.
					builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setSpan(new AudioViewClickLisenter(textView,id,audioLen), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					LogUtils.setLogOff(false);
				}
			}
		}
		// ClickableSpan only receives taps when the view uses LinkMovementMethod.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(builder);
		// setText moves an EditText's cursor, so it is put back at the end of the text.
		if((textView instanceof EditText) && (textView.getText()!=null)){
			EditText editText = (EditText) textView;
			editText.setSelection(textView.getText().length());
		}
		parseMap.remove(textView);
	}
	
	class AudioViewClickLisenter extends ClickableSpan{
		TextView textView = null;
		String id="0";
		long  len = 0;
		public AudioViewClickLisenter(TextView v,String id, long len){
			this.textView = v;
			this.id = id;
			this.len = len;
		}
		@Override
		public void onClick(View widget) {
			AudioPlayPopWin popWin = new AudioPlayPopWin(textView.getContext(),id,len);
			popWin.showDialog();
		}
	}

}
