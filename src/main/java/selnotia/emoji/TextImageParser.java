/*
 * Turns image markers in a TextView's text into inline pictures. A marker is "[img:" plus digits
 * plus "]", optionally followed by a name and a parenthesised number, which marks a user link.
 * replace2 scans the text and fetches each bitmap from a CommCutImgUtil cache, passing a
 * LoadImgCallback so a bitmap that arrives later is drawn then. setTextBitmap sizes the drawable
 * and sets the ImageSpan, and a click span then opens either a user home screen or a photo preview
 * of all content images. hideImg swaps drawn images back to the placeholder at the same size and
 * lets the cache recycle them. imgNum, isDefaultBmp and imgUtil are instance state shared by these
 * calls, and parseMap blocks re-entry per view.
 */
package selnotia.emoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.FileIOUtils;
import com.ixmerel.tools.activity.PhotosPreviewActivity;
import com.ixmerel.tools.entity.ImageItem;

import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.ImageNetUtils;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CommEditText;
import selnotia.widget.CommTextView;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextImageParser {
	
	/**
	 * The parsers take the id from index IMG_PREFIX.length()+1, which skips "[img:", up to the
	 * first ']'. For example "[img:123]" gives indexOf(']',4)=8 and substring(5,8)="123".
	 */
	public static final String IMG_PREFIX = "img:";
	public static String tag = "TextImageParser-TAG";
	
	CommCutImgUtil imgUtil = null;
	Bitmap defaultBmp = null;
	
	/**
	 * Views being parsed right now: replace2 and hideImg put the view in at the start and remove
	 * it at the end, and a second call for a view still present returns at once.
	 */
	HashMap<TextView, String> parseMap = new HashMap<TextView, String>();
	
	/**
	 * Factor applied to the bitmap's own width and height before they are compared with the
	 * text-icon size in setTextBitmap.
	 */
	public static double BIG_R = 1;
	/**
	 * Multiplier on text size that gives the inline icon size; a 20px text size gives a 32px
	 * square.
	 */
	public static double TX_BIG_R = 1.6;
	
	private Pattern mPattern;
	private Context mContext;

	/**
	 * Base cache width: 100 for plain views, 400 for middle show and 600 for good show. It is also
	 * the least drawn width a content image needs to get a click span.
	 */
	static int DEFAULT_W = 100;
	
	/**
	 * Count of "[img:" occurrences in the text being parsed, capped at 4 by replace2.
	 * setTextBitmap crops only when it is above 1 and keeps the aspect ratio when it is 1 or less.
	 */
	int imgNum = 0;
	/**
	 * Marker count per full text string, so text seen before is not rescanned.
	 */
	HashMap<String, Integer> imgNumHash = new HashMap<String, Integer>();
	
	/**
	 * Set by setTextBitmap when the placeholder was drawn; replace2 reads it right after the call.
	 */
	boolean isDefaultBmp = false;
	
	/**
	 * Screen width taken once from the first Activity context seen; it stays 0 until then.
	 */
	static int sw = 0;
	
	
	/**
	 * Keeps the current util when its width and context match. Otherwise it asks a context that
	 * implements ImgUtilLisenter for an existing w×w util and uses it if it is a CommCutImgUtil.
	 * Only as a last resort does it build a new one with the attach_img_new placeholder.
	 */
	void getImgUtil(Context context, int w){
		if(imgUtil != null 
				&& imgUtil.IMG_SHOW_WIDTH == w 
				&& imgUtil.getContext().equals(context)){
			if(HuashuoConfigure.DEBUG)
				MyLog.d(tag, "getImgUtil-use old imgUtil!");
		}
		else{
			// Dropping the old util forces the lookups below, since it no longer fits this width
			// or context.
			imgUtil = null;
			
			if(imgUtil == null 
				&& context instanceof ImageNetUtils.ImgUtilLisenter ){
				
				if(((ImageNetUtils.ImgUtilLisenter) context)
						.getExistedImgUtil(w,w) instanceof CommCutImgUtil)
					imgUtil = (CommCutImgUtil) ((ImageNetUtils.ImgUtilLisenter) context)
						.getExistedImgUtil(w,w);
				
				if(imgUtil != null)
					return;
			}
			
			if(HuashuoConfigure.DEBUG)
				MyLog.d(tag, "create new imgUtil-w:"+w);
			
			imgUtil = new CommCutImgUtil(context, w, w, true);
			
			// The same placeholder object is kept as DEFAULT_IMG, so setTextBitmap can tell a
			// placeholder apart from a real image with equals.
			defaultBmp = imgUtil.decodeImageRes(R.drawable.attach_img_new);
			imgUtil.DEFAULT_IMG = defaultBmp;
			imgUtil.DEFAULT_IMG_RES_ID = R.drawable.attach_img_new;
		}
	}
	
	void getScreenWidth(Context c){
		if(sw == 0 && c instanceof Activity){
			 sw = ScreenUtil.getScreenWidth((Activity) c);
		}
	}
	
    /**
     * Matches "[img:" with 1 to 15 digits and "]", then any number of repeats of 1 to 20
     * characters followed by "(digits)". "[img:42]Alice(1001)" matches whole, and the text after
     * ']' makes it a user link.
     */
    public static Pattern buildPattern() {
        final StringBuilder patternString = new StringBuilder(100);
      
        patternString.append("\\[img:[0-9]{1,15}\\]{1,1}(.{1,20}\\(\\d{1,15}\\))*");
        
        return Pattern.compile(patternString.toString());
    }
    
    /**
     * Matches "[yy:" with two colon-separated digit runs, either of which may be empty, and a
     * closing "]".
     */
    public static Pattern buildPatternYY() {
       Pattern pattern = Pattern.compile("\\[yy:[0-9]*:[0-9]*\\]");
       return pattern;
    }

	
	/**
	 * Compiles the marker pattern once per parser and fills the static screen width if the context
	 * is an Activity.
	 */
	public TextImageParser(Context context) {
		mContext = context;
		mPattern = buildPattern();
		getScreenWidth(context);
	}
	
	/**
	 * Parses with asynchronous loading, so images missing from the cache are drawn by their
	 * callbacks later.
	 */
	public void replace(TextView textView){
		replace2(textView, true);
	}
	
	 /**
	  * "123" becomes "[img:123]", and any id that MyFormat.isNumber rejects becomes "".
	  */
	 public static String parseImgId2Text(String img_id){
	    	if(!MyFormat.isNumber(img_id))
	    		return "";
	    	
	    	return "[img:"+img_id+"]";
	    }
	 
	 /**
	  * Good show is checked first, so a view with both flags gets the 600-wide util; middle show
	  * gets 400, and every other view gets 100.
	  */
	 void getImgUtil(TextView textView){
		 getScreenWidth(textView.getContext());

		 if(textView instanceof CommTextView 
				 && ((CommTextView)textView).getImgGoodShow())
			 getImgUtil(textView.getContext(), DEFAULT_W*6);
		 else if(textView instanceof CommTextView 
				 && ((CommTextView)textView).getImgMiddleShow())
			 getImgUtil(textView.getContext(), DEFAULT_W*4);
		 else
			 getImgUtil(textView.getContext(), DEFAULT_W);
	 }
	 
	 /**
	  * True when the shorter side is less than 0.9 of the longer. 100×120 gives 0.83 and is
	  * clipped; 100×105 gives 0.95 and is not. A zero side against a non-zero one gives 0 and so
	  * clips.
	  */
	 boolean needClip(int w1, int w2){
		 double r = 1.0;
		 
		 if(w1 < w2)
			 r = (double)w1/w2;
		 else
			 r = (double)w2/w1;
		 
		 if(r < 0.9)
			 return true;
		 else
			 return false;
	 }
	 
	 /**
	  * Crops a non-square bitmap to a square of its shorter side: 300×200 becomes 200×200. The
	  * cropped copy is cached under "img_id:"+imgId and what the soft reference holds is returned.
	  */
	 Bitmap getClipBitmap(String imgId,Bitmap bmp){
		 if(bmp == null)
			 return null;
		 
		 int w = bmp.getWidth();
		 int h = bmp.getHeight();
		 
		 if(!needClip(w, h))
			 return bmp;
		 
		 int dstW = w;
		 int dstH = h;
		 
		 if(w > h)
			 dstW = h;
		 
		 if(w <= h)
			 dstH = w;
		 
		 Bitmap tmp_bmp = null;
		 
		 tmp_bmp = ImageScaleUtil.createScaledBitmap(bmp, dstW, dstH, ImageScaleUtil.ScalingLogic.CROP);
		 
		 if(tmp_bmp == null)
			 tmp_bmp = bmp;

		 // The source is recycled only when the scaler produced a new bitmap; if it handed back
		 // the same object, recycling would destroy the one about to be shown.
		 if(!tmp_bmp.equals(bmp) && !bmp.isRecycled())
			 bmp.recycle();
		 else
			 if(HuashuoConfigure.DEBUG)
				 MyLog.d(tag, "do not recycle same clip img!");
		 
		 //图片缩减后缓存下
		 SoftReference<Bitmap> ref = 
			 imgUtil.putRefCache("img_id:"+imgId,tmp_bmp);
		 
		 if(ref != null)
			 tmp_bmp = ref.get();
		 
		 return tmp_bmp;
	 }
	 
	 /**
	  * Returns the width the caller tests against DEFAULT_W, or 0 when there is no util, no bitmap
	  * or an empty range. A null bitmap falls back to the placeholder, and a recycled one is
	  * fetched again with no callback. The long-image adjustments below change only the bounds,
	  * not the returned width.
	  */
	 synchronized int setTextBitmap(
				TextView textView, 
				SpannableStringBuilder builder, 
				CommCutImgUtil imgUtil, 
				String imgId, 
				Bitmap bmp, 
				boolean isUserLink,
				int begin,
				int end){
		 
		    // Reset first, so a true left by an earlier call does not carry over when this call
		    // returns early.
		    isDefaultBmp = false;
			
		    int w = 0;
			if(imgUtil == null)
				return w;
			
			Bitmap tmp_bmp = bmp;
			
			if(tmp_bmp == null){
				tmp_bmp = imgUtil.DEFAULT_IMG;
			}
			
			if(tmp_bmp.isRecycled()){
				
				//Exception!
				if(imgUtil.DEFAULT_IMG != null && imgUtil.DEFAULT_IMG.isRecycled()){
					if(HuashuoConfigure.DEBUG)
						MyLog.d(tag, "exception: imgUtil.DEFAULT_IMG isRecycled!");
					
					// A recycled placeholder is decoded again so later fallbacks have something to
					// draw.
					imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.attach_img_new);
				}
				
				if(HuashuoConfigure.DEBUG)
					MyLog.d(tag, "bmp.isRecycled and ret get it!");
				
				// No callback here, so this only reads what the cache can give at once; a null
				// result makes the method return 0 below.
				tmp_bmp = imgUtil.getCommBmp(imgId, null);
			}
			
			if(tmp_bmp == null)
				return w;
			
			boolean isBig = false;
			boolean isMiddle = false;
			if(textView instanceof CommTextView
					&& ((CommTextView) textView).getImgGoodShow()){
				isBig = true;
			}
			
			if(textView instanceof CommTextView
					&& ((CommTextView) textView).getImgMiddleShow()){
				isMiddle = true;
			}
			
			//非用户图片、非默认图片才做中央裁剪(标记用)
			if(!isUserLink 
			   && !tmp_bmp.equals(imgUtil.DEFAULT_IMG) 
			   && imgNum > 1){
				
				// Good-show views keep the image's full shape even when several images share the
				// text.
				if(!(textView instanceof CommTextView
						&& ((CommTextView) textView).getImgGoodShow()) ){
					
					tmp_bmp = getClipBitmap(imgId,tmp_bmp);
				}
			}
				
			MyBitmapDrawable drawable = new MyBitmapDrawable(tmp_bmp);
			
			if(isUserLink){
				// User-link avatars are always a square of text size × TX_BIG_R, whatever the
				// bitmap size.
				w = (int)(textView.getTextSize()*TX_BIG_R);
				int h = (int)(textView.getTextSize()*TX_BIG_R);
				
				drawable.setBounds(0, 0, w, h);
			}
			else{
				int scale_w = (int)(tmp_bmp.getWidth()*BIG_R);
				int scale_h = (int)(tmp_bmp.getHeight()*BIG_R);

				//按显示dst显示区域进行缩放
				int dstWidth = 0;
				int dstHeigh= 0;
				
				//如果不是按最大图显示，则进行按showerwidth处理
				if(!isBig){
					// The util's display size is the start value, then it is capped against the
					// view's width below.
					dstWidth = imgUtil.IMG_SHOW_WIDTH;
					dstHeigh = imgUtil.IMG_SHOW_HEIGHT;
					
					//未取到屏幕宽度时按480处理
					ScreenUtil.SCREEN_WIDTH = ScreenUtil.SCREEN_WIDTH == 0 ? 480 : ScreenUtil.SCREEN_WIDTH;
					
					if(ScreenUtil.SCREEN_WIDTH != 0){
						// An unmeasured view (0 or less) or one wider than the screen falls back
						// to 70% of the screen. For example, with a 720 screen goodW is 504, so a
						// 600 util width is cut to 504*4/5=403, while 400 stays 400.
						int goodW = textView.getMeasuredWidth();
						
						if(goodW > ScreenUtil.SCREEN_WIDTH || goodW <= 0)
							goodW = (int)(ScreenUtil.SCREEN_WIDTH*0.7);
						
						if(dstWidth > goodW)
							dstWidth = goodW*4/5;
						
						dstHeigh = dstWidth;
						
						if(HuashuoConfigure.DEBUG)
							MyLog.d(tag, "textview-w:" + textView.getMeasuredWidth()
							 + " goodW:" + goodW
							 + " dstW:" + dstWidth);
					}
				}
				else if(isBig){
					
					if(isBig)
						//超级大图直接显示的话，长度是屏幕-32
						dstWidth = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(textView.getContext(),32);
					
					if(dstWidth <= DEFAULT_W)
						dstWidth = DEFAULT_W;
					dstHeigh = dstWidth*1;
					
					if(HuashuoConfigure.DEBUG)
						MyLog.d(tag, "screen-w:" +ScreenUtil.SCREEN_WIDTH 
						 + " textview-w:" + textView.getMeasuredWidth() 
						 +" dstW:" +dstWidth);
					
				}
				
				//图片为默认图（未取到或正在取）
				isDefaultBmp = false;
				if(tmp_bmp.equals(imgUtil.DEFAULT_IMG)){
					isDefaultBmp = true;
				}
				
				//如果是小图，则按文字大小显示
				if( scale_w  <= textView.getTextSize()*TX_BIG_R 
					&& scale_h <= textView.getTextSize()*TX_BIG_R
						){
					w = (int)(textView.getTextSize()*TX_BIG_R);
					drawable.setBounds(0, 0, w ,w);
				}
				else{
						w = dstWidth;
						// With one image, or in good show, the height follows the aspect ratio: an
						// 800×1200 bitmap at w=403 gets 1200/800×403=604.
						if(imgNum <= 1 || isBig){
							//如果只有1张图，则直接按比例缩放
							//获取图片的原始大小并按tm的大小比例缩放下
							dstHeigh = (int)((double)tmp_bmp.getHeight()/(double)tmp_bmp.getWidth()*w);
						}
						
						//长图：固定高度，按比例调整宽度
						if( !isBig&&(double)dstHeigh/(double)w >= 2.0 ){
							dstHeigh = imgUtil.IMG_SHOW_HEIGHT;
							dstWidth = (int)((double)tmp_bmp.getWidth()/(double)tmp_bmp.getHeight()*dstHeigh);
						}
						
						//长图：固定高度，按比例调整宽度
						if( isBig &&(double)dstHeigh/(double)w >= 2.0 ){
							dstHeigh = imgUtil.IMG_SHOW_HEIGHT*2;
							dstWidth = (int)((double)tmp_bmp.getWidth()/(double)tmp_bmp.getHeight()*dstHeigh);
						}
						
						if(HuashuoConfigure.DEBUG)
							MyLog.d(tag, "textview-img-num:"+imgNum
								+" dstW:"+w +" dstH:"+dstHeigh);
					drawable.setBounds(0, 0, dstWidth ,dstHeigh);
				}
					
			}

			// The range is clamped to the view's current text; an empty or reversed range sets no
			// span and returns 0.
			begin = begin > 0 ? begin : 0;
			
			end = end > textView.getText().length() ?
						textView.getText().length() : end;
			
			if(end <= begin){
				if(HuashuoConfigure.DEBUG)
					MyLog.d(tag, "error imagespan begin:"
							+begin+" end:"+end);
				
				return 0;
			}
			
			ImageSpan span = new ImageSpan(drawable);
			builder.setSpan(span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//注册该view监测事件，用于回收
			try
			{
				// Ties the view to the image's cache key so the cache can recycle the image with
				// the view. An ArrayIndexOutOfBoundsException from this step is printed and the
				// span stays.
				if(builder.length() > 0)
				imgUtil.getRefCache()
				.refImgAndView(
				ImageNetUtils.getImgIdCacheKey(imgId),textView);
			}catch(java.lang.ArrayIndexOutOfBoundsException err)
			{
				err.printStackTrace();
			}
			
			return w;
	 }
	 
	 /**
	  * Drops every ClickableSpan that overlaps the range, such as auto-links on the marker's
	  * digits, so the span added afterwards is the only click target.
	  */
	 void removeTextLink(SpannableStringBuilder builder,int begin,int end){
		 	//清除已经加进去的额外链接
	        ClickableSpan[] click_spans =
                 builder.getSpans(begin,end,
                                ClickableSpan.class);

            if (click_spans.length != 0) {
                for (ClickableSpan c_span : click_spans) {
                	builder.removeSpan(c_span);
                }
            }
	 }
	 
	 /**
	  * On click it opens UserHomeActivity when uid equals the "ibg_udid" value stored in
	  * SelnotiaDb, otherwise LbbsUserHomeActivity. It passes uid, name and the image id as
	  * "tx_id".
	  */
	 ClickableSpan getUserLinkSpan(
			 final TextView textView, 
			 final String imgId,
			 final String uid,
			 final String name){
		 
		 
		 ClickableSpan click_span = new ClickableSpan() {

				String tmpImgId = imgId;
				
                @Override
                public void onClick(View widget) {

                	if(HuashuoConfigure.DEBUG)
                		MyLog.d(tag, "is click! img-id:"+tmpImgId);

                    // The cast needs the view to sit in an Activity context.
                    Activity act = (Activity)textView.getContext();

                	SelnotiaDb db = new SelnotiaDb(act);
                	
                	Intent intent = null;
                	
                	String ibg_udid = db.queryOnlyValue("ibg_udid");
                	
                	if(uid.equals(ibg_udid))
                		intent = new Intent(act,UserHomeActivity.class);
                	else
                		intent = new Intent(act,LbbsUserHomeActivity.class);
                	
                    intent.putExtra("uid", uid);
                    intent.putExtra("name",name);
                    intent.putExtra("tx_id", imgId);

                    textView.getContext().startActivity(intent);
                }
              };
          return click_span;
	 }
	 
	 /**
	  * Removes ids whose cached bitmap fits inside the icon size and shifts imgNow down for each
	  * removal before it. [a,b,c] with imgNow 2 and a small gives [b,c] and 1. It returns -1 when
	  * the list is null or the selected image is not cached yet.
	  */
	 int clearSmallImg(TextView textView,List<String> imgList,int imgNow){
			if(imgList != null){
				getImgUtil(textView);

				for(int i=0;i<imgList.size();i++){
					Bitmap bmp = imgUtil.getCommBmp(imgList.get(i), null);
	
					if(bmp == null && imgNow == i)
						return -1;
					
					if(bmp != null){
						if(bmp.getWidth() <= (int)textView.getTextSize()*TX_BIG_R
								&& bmp.getHeight() <= (int)textView.getTextSize()*TX_BIG_R){
							imgList.remove(i);
							
							if(imgNow > i)
								imgNow--;
							
							// Steps back so the element that slid into slot i is checked too.
							i--;
						}
					}
				}
			}
			else
				return -1;
			
			return imgNow;
	 }
	 
	 /**
	  * imgList is the same list replace2 keeps filling. By the time of a click it holds every
	  * content id in the text, and imgNow is this image's place among them.
	  */
	 public ClickableSpan getImgLinkSpan(
			 final TextView textView, 
			 final List<String> imgList,
			 final int imgNow) {
		 
		 ClickableSpan click_span = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                	
                	if(HuashuoConfigure.DEBUG)
                		MyLog.d(tag, "into click_span-onClick:"
                				+textView.getSelectionStart()
                				+","
                				+textView.getSelectionEnd());
                	
            		if(imgList == null || imgList.size() <= 0)
            			return;
            		
                    // Works on a copy, so filtering small images leaves the shared list untouched
                    // for the other spans.
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i=0;i<imgList.size();i++)
                    	list.add(imgList.get(i));
                            
                    //过滤小图
                    int now = clearSmallImg(textView,list,imgNow);
                    
                    if(now < 0 || list.size() <= 0){
                    	if(HuashuoConfigure.DEBUG)
                    		MyLog.d(tag, "clear all small img!");
                    	return;
                    }
                    
                    // If the tapped image was itself removed as small, its index can land past the
                    // end; it is clamped to the last remaining image.
                    if(now >= list.size())
                    	now = list.size() -1;
                    
                 	if(HuashuoConfigure.DEBUG)
                		MyLog.d(tag, "is click! img-id:"+list.get(now));
                	
                	List<ImageItem> preList = new ArrayList<>();
                	int pos = 0;
                	String[] imgIds = new String[list.size()];
                	for(int i=0;i<imgIds.length;i++){
                		imgIds[i] = list.get(i);
                		if(i == now)
                			pos = i;

						ImageItem item = new ImageItem();
						item.setId(imgIds[i]);
						item.setRotationDegree(0);
						// Each preview item points at the cut-image URL for its id at 2000×2000.
						item.setOrigin_path(UrlApi.getImgUrl(mContext, 
								R.string.comm_cut_img_url, 
								imgIds[i], 
								2000, 
								2000));
						preList.add(item);
					}

					Intent intent = new Intent();
					intent.setClass(mContext, PhotosPreviewActivity.class);
					intent.putExtra("from","preview_photos_action");
					intent.putExtra("photos_data", (Serializable) preList);
					// pos ends up equal to now, so the preview opens on the tapped image.
					intent.putExtra("chosen_position", pos);
					intent.putExtra("save_photos_path", FileIOUtils.createImageDir());
					mContext.startActivity(intent);
                    

                }              
              };
          return click_span;
	
	 }
	 
	 
	 /**
	  * Returns the id of the first marker, such as "42" for "[img:42]", or null when the view or
	  * its text is null or holds no marker.
	  */
	 public static String getFirstImgId(TextView textView){
		 	String s = null;
		 
	        if(textView== null)
	        	return null;
	        
	        if(textView!= null)
	        	if(textView.getText() == null)
	        		return null;
	        
	      Pattern pat = buildPattern();
          Matcher matcher = pat.matcher(textView.getText().toString());
          
          if (matcher != null) {
        	  while (matcher.find()) {
        		  String matStr = matcher.group();

        		  int lastIdx = matStr.indexOf(']',IMG_PREFIX.length());

        		  String imgId = matStr.substring(IMG_PREFIX.length()+1, lastIdx);
        		  s = imgId;
      
        		  break;
        	  }
          }
          
          return s;
	 }
	 
	/**
	 * Keeps the first marker and replaces each later match with "(图n)", where n is its 1-based
	 * match number. "[img:1]a[img:2]" gives "[img:1]a(图2)"; null gives null.
	 */
	public static String replaceAllAndFirstImgOnly(String content) {
		String res = content;

		if (res == null) {
			return null;
		}

		String first_img_str = "";
		int iCnt = 0;
		Pattern pat = buildPattern();
		Matcher matcher = pat.matcher(res);

		if (matcher != null) {

			while (matcher.find()) {
				iCnt++;
				String matStr = matcher.group();

				if (iCnt <= 1)
					first_img_str = matStr;
				else
					// 替换为"(图x)"
					res = res.replace(matStr, "(图" + iCnt + ")");
			}

			// String.replace changes every copy of a match, so a repeated marker also removes the
			// first one. "[img:1]x[img:1]" turns into "(图2)x(图2)" and then gets "[img:1]" put back
			// in front.
			if (res.indexOf(first_img_str) < 0)
				res = first_img_str + res;
		}
		return res;
	}

	/**
	 * When bAsyn is false no callback is passed, so only images already in the cache are drawn.
	 * Each marker gets a click span only when its bitmap was available here.
	 */
	protected void replace2(TextView txt, boolean bAsyn) {

		if (txt == null)
			return;
		
		if(parseMap.get(txt) != null)
			return;
		
		parseMap.put(txt,"");
		
		getImgUtil(txt);
		
		imgNum = 0;

		String s = null;

		if ((txt != null && (txt.getText() != null)))
			s = txt.getText().toString();

		//计算图数量
		try {
			// Counts "[img:" occurrences but stops at 4; the cap is enough since setTextBitmap
			// only checks whether the count is above 1.
			Integer img_num = imgNumHash.get(s);

			if (img_num == null) {

				int start = 0;
				while (s != null && start >= 0) {
					start = s.indexOf("[img:", start);
					if (start >= 0 && imgNum <= 3) {
						imgNum++;
						start += 5;
					} else
						break;
				}

				imgNumHash.put(s, imgNum);
			} else
				imgNum = img_num;

			if (HuashuoConfigure.DEBUG)
				MyLog.d(tag, "textview-img-num:" + imgNum
						+ " hash-num:" + img_num);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The builder keeps the view's existing spans, so markers already drawn are found below
		// and skipped.
		SpannableStringBuilder builder = new SpannableStringBuilder(txt.getText());

		Matcher matcher = mPattern.matcher(s);

		ArrayList<String> imgIdsList = new ArrayList<String>();

		int imgNow = 0;
		
		if (matcher != null) {
            while (matcher.find()) {
            	//如果已经存在span，就不再替换
                 ImageSpan[] spans =  
                         builder.getSpans(matcher.start(),matcher.end(),
                                        ImageSpan.class);
                
                 if(spans!= null && spans.length > 0)
                	 continue;
                 
                //移除文本原有的link显示方式
                removeTextLink(builder, matcher.start(), matcher.end());
                 
                String matStr = matcher.group();

              int lastIdx = matStr.indexOf(']',IMG_PREFIX.length());

              String imgId = matStr.substring(IMG_PREFIX.length()+1, lastIdx);

              boolean isUserLink = false;

				// Any text after the first ']' marks a user link. For "[img:42]Alice(1001)",
				// lastIdx is 7, the id is "42", the name is "Alice" and the uid is "1001".
				if(lastIdx != (matStr.length()-1))
					isUserLink = true;

	                 //用户id
	                 int leftC = matStr.indexOf('(');  
	                 String uid=(isUserLink) ? 
	                		 matStr.substring(leftC+1,matStr.length()-1)
	                		 : "0";
	                 
	                 //用户名字
	                 String name = (isUserLink) ?  
	                		 matStr.substring(lastIdx+1,leftC)
	                		 : "";
	                 
	                 // Index of this image among the content images, taken before the counter
	                 // moves; user links are not added and do not advance it.
	                 int imgIdNow = imgNow;
	                 
	                 if(!isUserLink){
	                	 imgIdsList.add(imgId);
	                	 imgNow++;
	                 }

            	  LoadImgCallback callback = null;

        	      //如果是用户链接图片就更直接加载自身
                  if(bAsyn){
                	  // A user link's image covers only "[img:42]", so the name stays visible as
                	  // text, while a content image covers the whole match.
                	  callback =
                      new LoadImgCallback(
                    		  txt,imgUtil,imgIdsList,imgIdNow,
                    		  isUserLink,
                    		  matcher.start(), 
                    		  isUserLink ? matcher.start()+lastIdx+1 : matcher.end());
                	  callback.imgId = imgId;
                	  if(isUserLink)
                		  callback.userLinkSpan = getUserLinkSpan(txt, imgId, uid, name);
                 }else{
                	 callback = null;
                 }
                 
                  // A null result draws nothing now; the callback, when given, draws the image in
                  // loadedImage.
                  Bitmap bmp = imgUtil.getCommBmp(imgId, callback);
                  
                  if(bmp != null){
                	  int w1 = setTextBitmap(
                         txt,
                         builder, 
                         imgUtil, 
                         imgId, 
                         bmp, 
                         isUserLink, 
                         matcher.start(), 
                         matcher.start()+lastIdx+1);
                  
					// Edit texts get images but no click spans.
					if(!(txt instanceof CommEditText)){
						
		                 ClickableSpan span = 
		                	(isUserLink) ?  getUserLinkSpan(txt, imgId,uid,name) : 
		                		getImgLinkSpan(txt,imgIdsList,imgIdNow);

		                removeTextLink(builder,matcher.start(),matcher.end());

		                if(!isUserLink){
							// Content images drawn as the placeholder or narrower than DEFAULT_W
							// get no click span; user links always get one.
							if(w1 < DEFAULT_W || isDefaultBmp){
								continue;
							}
						}

						// Unlike the image, the click span of a user link covers the whole match,
						// name included.
						builder.setSpan(span, matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
                  }
            }
		}
	       
                 //add 电话号link
        if(txt instanceof CommTextView)
           addPhoneLink((CommTextView)txt,builder);

        txt.setText(builder);
             
        // Click spans need LinkMovementMethod to get touches; it is set here only when the view
        // has an auto-link mask.
        if(txt.getAutoLinkMask() != 0)
              txt.setMovementMethod(LinkMovementMethod.getInstance());
        
        parseMap.remove(txt);
	}
	   
	/**
	 * For each marker that already has an ImageSpan, the first span is replaced by the placeholder
	 * at the same bounds, so the layout does not jump.
	 */
	public void hideImg(TextView txt) {

		if (txt == null) {
			return;
		}
		
		if(parseMap.get(txt) != null)
			return;
		
		parseMap.put(txt,"");
		
		if(HuashuoConfigure.DEBUG)
			MyLog.d(tag, "into hideImg!");
		
		getImgUtil(txt);
		
		SpannableStringBuilder builder = new SpannableStringBuilder(txt.getText());

		Matcher matcher = mPattern.matcher(txt.getText().toString());

		ArrayList<String> imgIdsList = new ArrayList<String>();

		if (matcher != null) {
            while (matcher.find()) {
                String matStr = matcher.group();

              int lastIdx = matStr.indexOf(']',IMG_PREFIX.length());

              String imgId = matStr.substring(IMG_PREFIX.length()+1, lastIdx);

              boolean isUserLink = false;
              
      		  if(lastIdx != matStr.length()-1){
      			isUserLink = true;
      		  }

                //已显示的图片换成同样大小的默认图
                 ImageSpan[] spans =  
                         builder.getSpans(matcher.start(),matcher.end(),
                                        ImageSpan.class);
                 
                 if(spans!= null && spans.length > 0){
              			// Size is taken from the drawable's bounds, so the placeholder gets
              			// exactly the size the real image had.
              			int w = spans[0].getDrawable().getBounds().right
                       		 - spans[0].getDrawable().getBounds().left;
                 		int h = spans[0].getDrawable().getBounds().bottom
                   			 - spans[0].getDrawable().getBounds().top;
                 		
                 		Drawable drawable = new MyBitmapDrawable(imgUtil.DEFAULT_IMG);
        				drawable.setBounds(0, 0, w ,h);
        				ImageSpan span = new ImageSpan(drawable);
        				builder.removeSpan(spans[0]);
        				builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }

            }
		}
	       
            // The text is replaced before the cache recycles the view's images, so the view is no
            // longer drawing bitmaps that are about to be recycled.
            txt.setText(builder);
            
            imgUtil.getRefCache().recycleViewImgs(txt);
            
            parseMap.remove(txt);
	}
	   
	/**
	 * Remembers one marker's view, span range, cache util and list position, and in loadedImage
	 * draws the loaded bitmap into the view's current text.
	 */
	class LoadImgCallback implements SelnotiaLoadImageCallback{

		CommCutImgUtil imgUtil = null;
		TextView textView = null;
		int begin;
        int end = 0;
        boolean isUserLink = false;
        ArrayList<String> imgIds = null;
        int imgNow = 0;
        String imgId = null;
        ClickableSpan userLinkSpan = null;
		
		public LoadImgCallback(
				TextView textView,
				CommCutImgUtil imgUtil,
				ArrayList<String> imgIds,
				int pos,
				boolean isUserLink,
				int begin,
				int end){
			
			this.textView = textView;
			this.begin = begin;
			this.end = end;
			this.isUserLink = isUserLink;
			this.imgIds = imgIds;
			this.imgNow = pos;
			this.imgUtil = imgUtil;
		}
		
		@Override
		public void loadedImage(Bitmap tm) {

			if(tm == null)
				return;
            
            // For a content image, does nothing until imgIds has an entry at imgNow.
            if(!isUserLink && (imgIds == null 
            		|| imgIds.size() <= imgNow))
            	return;
            
            // Starts from the view's current text, so spans drawn by earlier callbacks are kept.
            SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
            
            //设置bitmap
	        int w = setTextBitmap(
		                   textView, 
		                   builder,
		                   imgUtil, 
		                   isUserLink ? imgId : imgIds.get(imgNow),
		                   tm, 
		                   isUserLink, 
		                   begin, 
		                   end);
       
			if(!(textView instanceof CommEditText)){
				
				ClickableSpan click_span = isUserLink ? userLinkSpan : getImgLinkSpan(textView, imgIds, imgNow);

				removeTextLink(builder,begin,end);

				if (HuashuoConfigure.DEBUG)
					MyLog.d(tag, "setSpan - click_span! w:" + w
							+ " DEFAULT_W:" + DEFAULT_W);

				// The same click rule as replace2: user links always, content images only at
				// DEFAULT_W or wider. The range is clamped first because the text may have changed
				// since parsing.
				if ((isUserLink || w >= DEFAULT_W) && click_span != null) {

					begin = (begin > 0 ? begin : 0);

					end = (end > textView.getText().length() ? textView.getText()
							.length() : end);

					if (end > begin)
						builder.setSpan(click_span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (HuashuoConfigure.DEBUG)
						MyLog.d(tag, "setSpan - click_span  success!");
				}
			}
                
                 try{

					 if(builder != null && builder.length() > 0){
						 // An empty builder is not applied, and any error while setting the text
						 // is printed and ignored.
						 textView.setText(builder);
					 }

                 }catch(Throwable e){
                	 
                	 e.printStackTrace();
                 }
                 
                 if(textView instanceof EditText){
                	 if(textView.getText() != null){
                		 EditText editText = (EditText)textView;
                		 // Setting the text can move the cursor, so an edit text gets it put back
                		 // at the end.
                		 editText.setSelection(textView.getText().length());
                	 }
 
                 }
            }
		}
	
	/**
	 * Adds a dial link to each phone-like match: "1" plus 10 digits, or an optional "+country",
	 * optional "(area)" and dash, then 7 or 8 digits.
	 */
	public void addPhoneLink(final CommTextView textView,
			SpannableStringBuilder builder){
		
		if(textView == null || builder == null)
			return;

		Pattern pat= Pattern.compile("1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}");
        
        Matcher matcher = pat.matcher(textView.getText().toString());

        if (matcher != null) {
            while (matcher.find()) {
           	
                 final String matStr = matcher.group();
                 
                 //如果已经存在span，就不再替换
                 CharacterStyle[] spans =  
                         builder.getSpans(
                        matcher.start(),
                        matcher.end(),
                        CharacterStyle.class);
                 
                 // ImageSpan is a CharacterStyle, so digits inside drawn image markers are not
                 // turned into phone links.
                 if(spans!= null && spans.length > 0)
                	 continue;
                 
                 ClickableSpan click_span = new ClickableSpan() {
                     
                 @Override
                 public void onClick(View widget) {
                 
					 try{
						 // The matched text is passed as a tel: URI to the dialer; a failure such
						 // as a missing dialer is only logged in debug mode.
						 Uri uri = Uri.parse("tel:"+matStr);
						 Intent i = new Intent(Intent.ACTION_DIAL);
						 i.setData(uri);
						 textView.getContext().startActivity(i);

					 }catch(Exception ex){

						 if(HuashuoConfigure.DEBUG)
							 MyLog.d(tag, "call phone:"+matStr+" failed!");
					 }
                   }
                 };
                 
                 builder.setSpan(click_span, matcher.start(),
                        matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
	}

}
