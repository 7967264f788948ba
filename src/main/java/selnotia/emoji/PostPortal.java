/*
 * Processor for post units. processContext checks that the id is numeric, reads the subject from
 * the unit content, and draws that subject in an off-screen TextView at the host's text size. The
 * drawing becomes a bitmap that replaces the unit as an image span and is also written as a JPEG
 * under the tmp_img folder. Unless the host is a CommEditText, any click spans on the unit are
 * replaced by one that opens the post view with the id and subject. post_id and subject are
 * overwritten on every call.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CommEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class PostPortal implements PortalProcessor {	
	
	public static final String PORTAL_KIND = "帖子" ;
	public static final String tag = "PostPortal-TAG" ;
	
	String subject = null ;
	String post_id = null;

	public PostPortal getInstance() {
		return new PostPortal();
	}

	public static PortalInfo getPortalInfo(String post_id, String subJect ) {
		return new PortalInfo(PORTAL_KIND, post_id, subJect );
	}

	public boolean checkKind(String kind) {
		return kind != null && kind.equals(PORTAL_KIND);
	}

	public String getPortalKind() {
		return PORTAL_KIND ;
	}

	/**
	 * JSON content supplies the "subject" key; content that is not a JSON object becomes the
	 * subject as is. Non-null content always returns true.
	 */
	boolean parseContent(String content)
	{
		if( content == null )
			return false ;

		JSONObject json = null ;
		try{
			json = new JSONObject(content);

			subject = json.getString("subject");
		}catch(Exception ex) {

		}

		if( json != null ) {
		}else {
			subject = content ;
		}
		return true ;
	}

	/**
	 * Both spans cover the whole title, so its size follows nSize; for example, a host text size
	 * of 42.0 gives 42-pixel text.
	 */
	public static SpannableString getPostTitleSpan(int nSize, String title )
	{
        SpannableString spanStr = new SpannableString( title );
		AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(nSize);

		spanStr.setSpan( absSpan, 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanStr.setSpan( new URLSpan("tel:0000000"), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}
	

	public boolean processContext(TextView textView, SpannableStringBuilder builder, Matcher matcher, 
			PortalInfo pInfo, PortalAsynCallback asynCallback )
	{
		if( pInfo == null || textView == null || builder == null )
			return false ;

		MyLog.d(tag, "info-id:"+pInfo.id+" kind:"+pInfo.kind+" c:"+pInfo.content);
		
		// Units with a non-numeric id are left unchanged in the builder.
		if( !MyFormat.isNumber(pInfo.id) )
			return false ;
			
		post_id = pInfo.id;
		if( !parseContent(pInfo.content) ) {
			return false ;
		}
		
		MyLog.d(tag, "create-link-text-view img:");

		TextView tmpView = new TextView(textView.getContext());

		SpannableString spanStr = getPostTitleSpan((int)textView.getTextSize(), subject );
		tmpView.setText( spanStr );
		tmpView.setBackgroundResource(R.drawable.transparent);
		// 先测量和布局才能生成绘图缓存
		tmpView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		tmpView.layout(0, 0, tmpView.getMeasuredWidth(), tmpView.getMeasuredHeight());
	
		tmpView.buildDrawingCache();
		MyLog.d(tag, "tmpView-DrawableCache:"+tmpView.getDrawingCache());
		Bitmap bmp = null;
		if( tmpView.getDrawingCache() != null )
			bmp = Bitmap.createBitmap(tmpView.getDrawingCache());
		// Without a drawing cache there is no image, and the unit is left as it was.
		if( bmp == null )
			return false;

		MyLog.d(tag, "bmp w:"+bmp.getWidth()+" h:"+bmp.getHeight());

		//把位图保存到tmp_img目录下的tmp_textview_*.jpg
			String tmp_img_path = FileIO.getSelnotiaPath(textView.getContext(),"tmp_img");
			// A millisecond timestamp gives each save its own name unless two fall in the same
			// millisecond; a write failure is only logged and does not stop the span from being
			// set.
			String bmp_name = tmp_img_path+"/"+"tmp_textview_"+System.currentTimeMillis()+".jpg" ;

			try {
				if( tmp_img_path != null ) {
				FileOutputStream fos = new FileOutputStream(new File(bmp_name));
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} finally {
					fos.close();
				}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		Drawable drawable = new MyBitmapDrawable(bmp);
		// Bounds equal the bitmap's pixel size, so the span is as wide and tall as the rendered
		// title.
		drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight() );

		ImageSpan span = new ImageSpan(drawable);
		MyLog.d(tag, "span："+span+"start:"+matcher.start()+" end:"+matcher.end());
		builder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
				
		//可点击的包含类，如评论框等，不用显示clickableSpan
		if( !(textView instanceof CommEditText) ) {
		MyLog.d(tag, "into set clickSpan:"+post_id);
		// subject is captured here, so the click uses the value parsed for this unit.
		final String postId = post_id ;
		final String postSubject = subject ;
		final TextView tmpTextView = textView ;
		ClickableSpan click_span=new ClickableSpan(){
				@Override
				public void onClick(View widget) {
					MyLog.d(tag, "is click! postId:"+postId);
					// Navigation needs an Activity context; with any other context the click does
					// nothing.
					if( tmpTextView.getContext() instanceof Activity )
					{
						Activity act = (Activity)tmpTextView.getContext();
						Intent i = new Intent(act, LbbsPostViewActivity.class);
						i.putExtra("post_id", postId);
						i.putExtra("subject", postSubject);

						act.startActivity(i);
					}
				}
		};

			// URLSpan is a ClickableSpan, so auto-linked URLs in the range are dropped too,
			// leaving the post click as the only handler there.
			ClickableSpan[] click_spans = builder.getSpans(matcher.start(), matcher.end(), ClickableSpan.class);
			if( click_spans.length != 0 ) {
				for( ClickableSpan c_span : click_spans  ) {
					builder.removeSpan(c_span);
				}
				
		}

		builder.setSpan(click_span, matcher.start(),matcher.end() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return true ;
	}
}
