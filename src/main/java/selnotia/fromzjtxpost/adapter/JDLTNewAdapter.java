/*
 * A list adapter that turns a list of forum posts into rows. getView picks a layout from the
 * post's image ids after dropping images at or under 35 pixels on a side: a three-image grid, two
 * images side by side, one full-width image, or, with no images, a plain-text summary cleaned by
 * getLbbsContent. It also sets the row's type icon, an audio player, a round avatar, the user
 * name, a friendly time and a reply count. The constructor reads the display size into w and h,
 * which the image sizing reads. LoadImageCallback2 and getClipBitmap square up, recycle and cache
 * bitmaps as they load.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.emoji.CSPost;
import selnotia.emoji.EmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.emoji.TextImageParser;
import selnotia.fromzjtxpost.util.RoundImageUtil;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.util.BbsPostManage;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CSShareLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDLTNewAdapter extends BaseAdapter {
	
	/**
	 * Used as the log tag when getClipBitmap keeps a bitmap it cannot recycle.
	 */
	public String tag = "BbsKindAdapter-TAG";
	Context context = null;
	TouxiangUtil txUtil = null;
    Drawable nmBmp = null;
	/**
	 * Scratch buffer shared by every getLbbsContent call; each call empties it before returning.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	Matcher matcher;
	
	/**
	 * Set once in the constructor: w is the display width minus 19 and h the display height;
	 * getView sizes images from w.
	 */
	private int w=0,h=0;

	CommCutImgUtil imgUtil = null;
	
	EmojiParser emojiParser;
	Map<String, Integer> biaoqingMap;
	ViewHolder viewHolderNew;
	
    public JDLTNewAdapter(Context context,List<LBbsPostInfo> lbbsPostList){
    	emojiParser = new EmojiParser(context);
		biaoqingMap = emojiParser.mEmojiMap;
		
		// Only its soft-reference cache is used, by getClipBitmap.
		imgUtil = new CommCutImgUtil(context,400, 400);
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.gray);
		imgUtil.IMG_ROUND_PIX = 0;
    	
    	this.context = context;
        this.lbbsPostList = lbbsPostList;
        layoutInflater = LayoutInflater.from(context);
        bitmapUtils = new BitmapUtils(context);
        txUtil = new TouxiangUtil(context);
        nmBmp = context.getResources().getDrawable(R.drawable.nm);
        this.map = new HashMap<String, List<String>>();
        
        pat = TextImageParser.buildPattern();
        // The cast needs the context to be an Activity; any other Context throws
        // ClassCastException here.
        Display mDisplay = ((Activity)context).getWindowManager().getDefaultDisplay();
        // Example: on a display 1080 pixels wide, w becomes 1061.
        w = mDisplay.getWidth()-19;
        h = mDisplay.getHeight();
    } 
    
	// Removes every text-image tag (and one line break per tag) from the content.
	public  String getLbbsContent(String content) {

		buffer.append(content);
		matcher = pat.matcher(content);
		// The matcher scans a snapshot of the buffer, so the following finds walk the original
		// text while deletions hit the live buffer through indexOf.
		matcher = pat.matcher(buffer.toString());
		boolean flag = true;
		boolean flag2 = true;
		while (matcher != null) {
			flag = matcher.find();
			if (!flag) {
				break;
			}
			if (flag && flag2) {
				if (flag2) {
					flag2 = false;
				} else {
					flag2 = true;
				}
			}
			// Deletes the first copy of the matched text in the live buffer, not the copy at the
			// matcher's own position.
			String matStr = matcher.group();
			buffer.delete(buffer.indexOf(matStr), buffer.indexOf(matStr)
					+ matStr.length());

			// Removes the first newline left anywhere in the text, not one next to the tag; text
			// "x\ny" with one tag becomes "xy".
			int a = buffer.toString().indexOf("\n");
			if (a >= 0) {
				buffer.delete(a, a + 1);
			}
		}
		String arg = buffer.toString();
		// Emptying the buffer here keeps the next call from seeing this call's text.
		buffer.delete(0, buffer.toString().length());
		return arg;
	}
    
    // Strips all "[f...]" emoji tags from the content.
    public  String delectBiaoqing(String content) {
		// A null content throws when the buffer is built, before the null check runs.
		StringBuffer buffer = new StringBuffer(content);
		if (content != null && buffer.toString().indexOf("[f") >= 0) {
			while (buffer.toString().indexOf("[f") >= 0) {
				int a = buffer.toString().indexOf("[f");
				// The end is the first "]" after the tag start; if there is none the loop stops
				// and the rest of the text stays as it is.
				int end = buffer.toString().indexOf("]", a);
				if (a < 0 || end < 0) {
					break;
				}
				// The id keeps the leading "f" ("[f12]" gives "f12") and is only logged.
				String f_id = buffer.toString().substring(a + 1, end);
				Log.e("f_id:", f_id);

				// Deletes the tag and both brackets, so "hi[f12]there" becomes "hithere".
				buffer.delete(a, end + 1);
			}
		}
		return buffer.toString();
	}
    
    // Collects the ids of all "[f...]" emoji tags in the content.
    public  List<String> getBiaoqingList(String content){
    	// Example: "[f1]a[f2]" gives ["f1", "f2"]; an unclosed "[f" ends the scan.
    	List<String> list = new ArrayList<String>();
    	StringBuffer buffer = new StringBuffer(content);
    	Log.e("buffer:", buffer.toString());
    	if(buffer.toString().indexOf("[f") >= 0){
    		while(buffer.toString().indexOf("[f")>=0){
    			int a = buffer.toString().indexOf("[f");
    			if(a < 0){
    				break;
    			}
    			int end = buffer.toString().indexOf("]", a);
    			if(end < 0){
    				break;
    			}
    			String f_id = buffer.toString().substring(a+1, end);
    			Log.e("f_id:", f_id);
    			list.add(f_id);
    			buffer.delete(a,end+1);
    		}
    	}
    	return list;
    }

    @Override
    public int getCount() {
    	// A null list shows as zero rows.
    	if(lbbsPostList != null){
    		return lbbsPostList.size();
    	}
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return lbbsPostList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so they change when the list changes.
        return position;
    }
    
    /**
     * Walks up the Activity parent chain to the top Activity and returns it only when it
     * implements AudioPlayListener; otherwise the given context comes back, and null stays null.
     */
    static Context getParentContext(Context c) {

		if (c == null) {
			return c;
		}

		Context ret = c;

		Context tmp = c;

		while ((tmp instanceof Activity)
				&& ((Activity) tmp).getParent() != null) {

			tmp = ((Activity) tmp).getParent();

		}

		if (tmp instanceof AudioPlayLayout.AudioPlayListener) {

			ret = tmp;

		}

		return ret;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	final LBbsPostInfo info = lbbsPostList.get(position);
    	
    	LogUtils.e(info.audioId+">-"+info.audioLen);
		
		// This is the post's own list, so the filtering below deletes ids from the post itself,
		// and they stay deleted for later binds.
		List<String> imgList = info.imgList;
		
        // The holder travels with the recycled row; the field viewHolderNew is overwritten on
        // every call.
        if(convertView==null){
        	 convertView = layoutInflater.inflate(R.layout.jdft_item_info, null);
        	 viewHolderNew = new ViewHolder();
        	 convertView.setTag(viewHolderNew);
        }
        else{
        	viewHolderNew = (ViewHolder)convertView.getTag();
        }
        viewHolderNew.info = info;
        // Views are looked up again on every bind, even for recycled rows.
        viewHolderNew.rl1 = (RelativeLayout)convertView.findViewById(R.id.home_item_ly);
        viewHolderNew.imageICO = (ImageView)convertView.findViewById(R.id.home_left_title);
        viewHolderNew.subjectText1 = (TextView)convertView.findViewById(R.id.home_top_title);
        viewHolderNew.audioLL = (LinearLayout) convertView.findViewById(R.id.info_audio);
        viewHolderNew.audioPlayLayout = (AudioPlayLayout) convertView.findViewById(R.id.audio_play_layout);
        viewHolderNew.img1 = (ImageView)convertView.findViewById(R.id.home_top_img);
        viewHolderNew.imgLy1 = (LinearLayout)convertView.findViewById(R.id.home_item2_pic1);
        viewHolderNew.img2 =(ImageView)convertView.findViewById(R.id.ly1_img1);
        viewHolderNew.img3 = (ImageView)convertView.findViewById(R.id.ly1_img2);
        viewHolderNew.imgLy2 = (LinearLayout)convertView.findViewById(R.id.home_item2_pic2);
        viewHolderNew.img4 = (ImageView)convertView.findViewById(R.id.ly2_img1);
        viewHolderNew.img5 = (ImageView)convertView.findViewById(R.id.ly2_img2);
        viewHolderNew.img6 = (ImageView)convertView.findViewById(R.id.ly2_img3);
        viewHolderNew.subjectText2 = (TextView)convertView.findViewById(R.id.home_top_title2);
        viewHolderNew.simpleText = (TextView)convertView.findViewById(R.id.home_item2_pic3);
        
        // Drop images that are too small to show.
        if(imgList.size() > 0 ){
        	// When the size map is not empty, every image id needs an entry with numeric "w" and
        	// "h", or this throws.
        	Map<String, Map<String, String>> mapOther=info.map;
        	if(!mapOther.isEmpty()){
        		for(int i =0;i<imgList.size();i++){
        	 	 	float wOther = Float.parseFloat(mapOther.get(imgList.get(i)).get("w"));
        	 	 	float hOther= Float.parseFloat(mapOther.get(imgList.get(i)).get("h"));
        	 	 	
        	 	 	 LogUtils.setLogOff(false);
        	 	 	 LogUtils.e(wOther+"<----");
        	 	 	 
        	 	 	 // Example: a 30x200 image is dropped; i-- rechecks the index that the next id
        	 	 	 // has shifted into.
        	 	 	 if(wOther<=35 || hOther<=35){
        	 	 		imgList.remove(i);
        	 	 		i--;
        	 	 	 }
        	 	 }
        	}
        }
        
        // Icon priority: the label's icon if it has one, then the audio icon, then the picture
        // icon for posts that still have images, else the text icon.
        int icoid = BbsPostManage.getPostFlagIco(viewHolderNew.info.label);
        if(icoid != 0){
        	viewHolderNew.imageICO.setImageDrawable(context.getResources().getDrawable(icoid));
		}else{
			// A post counts as having audio when audioId is not "0" and audioLen is positive; the
			// player block below uses the same test.
			if(info.audioId.equals("0") == false && info.audioLen > 0){
				icoid = R.drawable.pic_5;
				viewHolderNew.imageICO.setImageDrawable(context.getResources().getDrawable(icoid));
			}else{
				if(viewHolderNew.info.imgList.size() > 0){
					icoid = R.drawable.pic_2;
					viewHolderNew.imageICO.setImageDrawable(context.getResources().getDrawable(icoid));
				}else if(viewHolderNew.info.imgList.size() <= 0){
					icoid = R.drawable.pic_4;
					viewHolderNew.imageICO.setImageDrawable(context.getResources().getDrawable(icoid));
				}
			}
		}
        
        if(info.audioId.equals("0") == false && info.audioLen > 0){
			
			viewHolderNew.audioPlayLayout.setVisibility(View.VISIBLE);
			
			viewHolderNew.audioPlayLayout.setAudioInfo(info.audioId, info.audioLen);
			
			// The share listener builds the portal info from the post id and subject only when it
			// is asked.
			viewHolderNew.audioPlayLayout.setShareFromCSListener(new CSShareLayout.CSShareLinsenter() {
				
				@Override
				public PortalInfo getPortalInfo() {
					return CSPost.getPortalInfo(info.post_id,info.subject);
				}
			});
		}else{
			viewHolderNew.audioPlayLayout.setVisibility(View.GONE);
		}
        
		if (viewHolderNew.info.imgList.size() > 0) {
			viewHolderNew.rl1.setVisibility(View.VISIBLE);
			viewHolderNew.subjectText1.setText("     "+info.subject);
			viewHolderNew.subjectText2.setVisibility(View.GONE);
			viewHolderNew.simpleText.setVisibility(View.GONE);
			// Only the first three ids are shown; the first is asked for at 400 and the next two
			// at 350.
			if (imgList.size() >= 3) {
				viewHolderNew.img1.setVisibility(View.GONE);
			    viewHolderNew.imgLy1.setVisibility(View.GONE);
				viewHolderNew.imgLy2.setVisibility(View.VISIBLE);
				
				String imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
						+ imgList.get(0)
						+"&w=400&h=400";
				bitmapUtils.display(viewHolderNew.img4, imageUrl);
				
				 imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
						+ imgList.get(1)
						+"&w=350&h=350";
				 bitmapUtils.display(viewHolderNew.img5, imageUrl);
				 
				 imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
							+ imgList.get(2)
							+"&w=350&h=350";
				 bitmapUtils.display(viewHolderNew.img6, imageUrl);
				 
				 viewHolderNew.img4.setScaleType(ImageView.ScaleType.CENTER_CROP);
				 viewHolderNew.img5.setScaleType(ImageView.ScaleType.CENTER_CROP);
				 viewHolderNew.img6.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (imgList.size() == 2) {
				viewHolderNew.img1.setVisibility(View.GONE);
				viewHolderNew.imgLy1.setVisibility(View.VISIBLE);
				viewHolderNew.imgLy2.setVisibility(View.GONE);
				
				// An id with no size entry keeps 0 for both sides, so its ratio is 0/0, NaN.
				float w1 = 0,w2 =0,h1 = 0,h2=0;
				float wh1,wh2;
				
				Map<String, Map<String, String>> map = viewHolderNew.info.map;
				if(map.get(imgList.get(0)) != null){
					 w1 = Float.parseFloat(map.get(imgList.get(0)).get("w"));

					 h1 = Float.parseFloat(map.get(imgList.get(0)).get("h"));
				}
				if(map.get(imgList.get(1)) != null){
					 w2 = Float.parseFloat(map.get(imgList.get(1)).get("w"));
					 h2 = Float.parseFloat(map.get(imgList.get(1)).get("h"));

				}
				
				Log.e("ffff", "w1:"+w1+"   h1:"+h1+"\n"+"w2:"+w2+"  h2:"+h2);

				String imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
						+ imgList.get(0)
						+"&w=400&h=400";
				bitmapUtils.display(viewHolderNew.img2, imageUrl);
				
				imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
						+ imgList.get(1)
						+"&w=400&h=400";
				bitmapUtils.display(viewHolderNew.img3, imageUrl);
				
				// Ratios are clamped to [1, 2], and the negated test also turns NaN into 1.
				// Examples: 300x900 gives 3, so 2; 400x200 gives 0.5, so 1.
				wh1 = h1/w1;
				wh2 = h2/w2;
				if(!(wh1>=1.0F)){
					wh1 = 1.0F;
				}
				else if(wh1>2.0F){
					wh1 = 2.0F;
				}
				
				if(!(wh2>=1.0F)){
					wh2 = 1.0F;
				}
				else if(wh2>2.0F){
					wh2 = 2.0F;
				}
				
				float f;
			
				// Both cells take the smaller clamped ratio so the pair shares one height.
				if(wh1 < wh2){
					f = wh1;
				}else{
					f = wh2;
				}
				
				// Example with w = 1061 and f = 1.5: width (1061-20)/2 = 520 and hh = (1041*1.5)/2
				// = 780.
				int hh = (int)(((float)(w-20)*f)/2F);
				
				// Each view's width is half of the row.
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((w-20)/2,hh);
			
				viewHolderNew.img2.setLayoutParams(params1);
				viewHolderNew.img2.setMaxHeight(500);
				
				viewHolderNew.img3.setLayoutParams(new RelativeLayout.LayoutParams((w-20)/2,hh));
				viewHolderNew.img3.setMaxHeight(500);
				
			} else {
				viewHolderNew.img1.setVisibility(View.VISIBLE);
			    viewHolderNew.imgLy1.setVisibility(View.GONE);
				viewHolderNew.imgLy2.setVisibility(View.GONE);
				
				float wh1,w1=0,h1=0;
				
				String imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
						+ imgList.get(0);
				
				String imageSize;
				Map<String, Map<String, String>> map = viewHolderNew.info.map;
				if(map.get(imgList.get(0)) != null){
					 w1 = Float.parseFloat(map.get(imgList.get(0)).get("w"));

					 h1 = Float.parseFloat(map.get(imgList.get(0)).get("h"));
				}
				// The raw ratio picks the requested size before clamping, so a 500x3000 image
				// (ratio 6) is asked for at 2000.
				wh1 = h1/w1;
				 
				if(wh1 > 4){
					imageSize = "&w=2000&h=2000";
				}else{
					imageSize = "&w=500&h=500";
				}
				// Only ratios in (1, 1.2] survive; anything else, NaN included, becomes 1, so the
				// height is at most 1.2 times w.
				if(!(wh1>=1.0F)){
					wh1 = 1.0F;
				}
				else if(wh1>1.2){
					wh1 = 1.0F;
				}
				// Example: w = 1061 and a 1000x1100 image (ratio 1.1) give c = 1167.
				int c = (int)(w*wh1);
				LogUtils.e("wh1"+wh1+"-h:"+c+"-w:"+w+"-h1:"+h1+"-w1:"+w1);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, c);
				viewHolderNew.img1.setLayoutParams(params);
				viewHolderNew.img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				bitmapUtils.display(viewHolderNew.img1, imageUrl+imageSize);
			}
		} else {
			viewHolderNew.rl1.setVisibility(View.VISIBLE);
			viewHolderNew.subjectText1.setText("     "+info.subject);
			viewHolderNew.subjectText2.setVisibility(View.GONE);
			viewHolderNew.simpleText.setVisibility(View.VISIBLE);
			viewHolderNew.img1.setVisibility(View.GONE);
		    viewHolderNew.imgLy1.setVisibility(View.GONE);
			viewHolderNew.imgLy2.setVisibility(View.GONE);
			// Posts with no images show their summary with text-image tags removed.
			viewHolderNew.simpleText.setText(getLbbsContent(info.simple));
		}
		
		viewHolderNew.headerIco = (ImageView) convertView.findViewById(R.id.home_item_bottom_ico1);
		
		
		Drawable bmp = null;
			// An avatar id of null or "0" uses the default drawable; otherwise the callback sets
			// the loaded bitmap later as the view's background.
			if(info.txImgId != null && info.txImgId.equals("0") == false){
				bmp = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.txImgId,new LoadImageCallback(viewHolderNew.headerIco)));
			}else{
				bmp = nmBmp;
			}
			
			if(bmp != null){
				// Whatever drawable is ready now is turned into a round bitmap and set as the
				// image.
				Bitmap headBitmap = RoundImageUtil.drawabletoBitmap(bmp);
				headBitmap = RoundImageUtil.toRoundBitmap(headBitmap);
				viewHolderNew.headerIco.setImageBitmap(headBitmap);
			}
		
		viewHolderNew.userName = (TextView)convertView.findViewById(R.id.home_item_pindao);
		viewHolderNew.userName.setText(viewHolderNew.info.userName);
		viewHolderNew.timeText  = (TextView)convertView.findViewById(R.id.home_item_time2);
		// Multiplying by 1000L does the product in long arithmetic, so a seconds value becomes
		// milliseconds without int overflow.
		viewHolderNew.timeText.setText(""+TimeTool.getFriedlyTimeStr2(info.create_time*1000L));
		viewHolderNew.hotNumText = (TextView)convertView.findViewById(R.id.home_top_num);
		// The count shown is direct replies plus sub-replies.
		viewHolderNew.hotNumText.setText(""+(viewHolderNew.info.replyNum+viewHolderNew.info.sub_reply_num));

		convertView.setTag(viewHolderNew);
		return convertView;
	}
    
    
    
    boolean needClip(int w,int h){
		
		boolean ret = false;
		
		// h / w is int division before widening. Example: 150x100 gives 0 and is clipped, 100x150
		// gives 1 and is not, and 100x250 gives 2 and is.
		double wh = h / w;
		
		if(wh <= 1.0 - 0.08 ||
			wh >= 1.0 + 0.08 ){
			ret = true;
		}else{
			ret = false;
		}
		
		return ret;
	}
    
    /**
     * Returns null for a null input and the input itself when no clip is needed; when it clips,
     * the input may be recycled, so callers must stop using it.
     */
    synchronized Bitmap getClipBitmap(String imgId, Bitmap orig_bmp) {

		Bitmap ret = null;

		Bitmap bmp = orig_bmp;

		if (bmp == null) {
			return ret;
		}

		int orig_w = bmp.getWidth();
		int orig_h = bmp.getHeight();

		if (needClip(orig_w, orig_h)) {

			int new_w = orig_w;
			int new_h = orig_h;

			// Crop to a square of the longer side.
			if (orig_w < orig_h) {
				new_h = orig_h;
				new_w = (int) (orig_h * 1.0 / 1.0);
			} else {
				new_w = orig_w;
				new_h = (int) (orig_w * 1.0 / 1.0);
			}

			// If scaling gives null, the original bitmap is kept and cached.
			bmp = ImageScaleUtil.createScaledBitmap(bmp, new_w, new_h,
					ImageScaleUtil.ScalingLogic.CROP);

			if(bmp == null){
				bmp = orig_bmp;
			}
			
			// The original is recycled only when scaling made a different bitmap and the original
			// is still live.
			if (!bmp.equals(orig_bmp) && !orig_bmp.isRecycled()) {

				orig_bmp.recycle();

			} else {

				MyLog.d(tag, "do not recycle same clip img!");

			}

			// Cached under "img_id:" plus the id; if the cache hands back a reference, the bitmap
			// comes from that reference.
			SoftReference<Bitmap> new_cache = imgUtil.putRefCache(
					"img_id:" + imgId, bmp);

			if (new_cache != null) {

				bmp = new_cache.get();

			}
			
			ret = bmp;

		} else {
			ret = bmp;
		}
		return ret;
	}	
    
  
    
    /**
     * Downloads the image at 250x250 over a blocking connection on the calling thread, so it
     * belongs off the main thread; a malformed URL or an I/O failure returns null.
     */
    private Bitmap imageSize(String imageId) {

		Bitmap bmp = null, resizeBmp = null;
		
		String imageUrl = "http://img.example/service/comm/comm_img.jsp?id="
				+ imageId
				+"&w=250&h=250";
		Log.e("url:", imageUrl);
		
		try {
			URL myFileUrl = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection)
					myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			Matrix matrix = new Matrix();
			// The scale is 1 on both axes, so the copy keeps the decoded size.
			matrix.postScale(1, 1);
			resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,
					bmpHeight, matrix, true);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resizeBmp;
	
		
    }
    
    
    
    /**
     * Squares the loaded bitmap through getClipBitmap and shows it as the image; a null bitmap or
     * view leaves the view as it is.
     */
    public class LoadImageCallback2 implements
	SelnotiaLoadImageCallback {

		  ImageView img = null;
		  
		  String img_id;
		  
		  public LoadImageCallback2(String imgId,ImageView imgTmp) {
		   img = imgTmp;
		   img_id = imgId;
		  }

		
		  @Override
		  public void loadedImage(Bitmap bm) {
			  if(img != null && bm != null){
		   Drawable bmp = new MyBitmapDrawable(getClipBitmap(img_id, bm));
		   img.setImageDrawable(bmp);
			  }
		  }

	}
    
    /**
     * Used for avatars; shows the loaded bitmap unclipped as the view's background, not its image.
     */
    public class LoadImageCallback implements
    SelnotiaLoadImageCallback {

  View img = null;

  public LoadImageCallback(View imgTmp) {
   img = imgTmp;
  }

  
  @Override
  public void loadedImage(Bitmap bm) {
	  if(img != null && bm != null){
   Drawable bmp = new MyBitmapDrawable(bm);
   img.setBackgroundDrawable(bmp);
	  }
  }

    }
    
    /**
     * Holds one row's views and the post it was last bound to; getView refills the views on every
     * bind.
     */
    public class ViewHolder{

         public ImageView imageICO,img1,img2,img3,headerIco,img4,img5,img6;
         
         public RelativeLayout rl1;
         public TextView rl2;
         public TextView subjectText1,subjectText2,simpleText,userName,timeText,hotNumText;
          
         public LinearLayout imgLy1,imgLy2,audioLL;
         public AudioPlayLayout audioPlayLayout;
         
         public LBbsPostInfo info;
         }
    
    public class ViewUserInfo{
    	public String name;

    	public String tx_id;
    	
    	public String uid;
    }
    
    private static final String IMG_PREFIX = "img:";
	
	/**
	 * Held by reference as passed to the constructor.
	 */
	private List<LBbsPostInfo> lbbsPostList;
	
	private LayoutInflater layoutInflater;
	private LinearLayout layout;
	
	 public static final int CLIP_WIDTH = 1;
	    public static final int CLIP_HEIGHT = 1;

	
	private BitmapUtils bitmapUtils;
	
	private Map<String,List<String>> map;
	
	/**
	 * Built by TextImageParser in the constructor and used by getLbbsContent to find text-image
	 * tags.
	 */
	Pattern pat;
	
	List<String> lbbsContent;
}
