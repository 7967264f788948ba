/*
 * Shows a swipeable banner of image posts, one page per post with title, page counter and a
 * picture cropped toward a 9:5 shape. Startup first reads the last saved post list from the local
 * key-value store into postList and cacheJson, then builds the widgets and adapter, and 8 seconds
 * later requests a fresh list through NetApi. processResult fills postList and saves fresh
 * results, and updateUi rebinds the pager. Pages are built by getView into the shared views array,
 * and getImgView keeps bitmaps only for the pages near the current one. Shaking the device, or a
 * page selection, advances or refreshes pages on NetApi's UI handler.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuashuoMainImagePreview extends ViewPager 
	implements NetApi.NetApiListener, ShakeSensorUtil.ShakeLisenter {

	public String tag="HuashuoMainImagePreview-TAG";
	
	/**
	 * 配置, 默认状况下是有显示 HuashuoMainImagePreview 的.
	 */
	public static boolean INIT_SHOW_IMG=true;
	
	/**
	 * 缓存数据
	 */
	public static final String APP_IMG_POST_JSON_KEY="APP_IMG_POST_VIEW-JSON";
	
	protected boolean bIntercept=false;

	/**
	 * Target aspect ratio used both for the widget's own height and for cropping pictures: width 9
	 * parts, height 5 parts.
	 */
	public static final int CLIP_WIDTH=9;
	public static final int CLIP_HEIGHT=5;
	
	class ImgThread extends Thread{
		
		public void run(){}
	};

	LayoutInflater layoutInflater;
	List<LBbsPostInfo> postList;
	
	ImageListViewLayout imageListLayout = null;

	NetApi netApi = null;
	Context context = null;
	CommCutImgUtil imgUtil = null;
	
	ImgPagerAdapter adapter = new ImgPagerAdapter();
	/**
	 * Page views are cached per position and reused; positions from 100 up are served by
	 * defaultView instead.
	 */
	View views[] = new View[100];
	View defaultView = null;
	
	ImgThread actionThread = new ImgThread();
	
	ShakeSensorUtil sensorUtil = null;
	
	JSONObject cacheJson = null;

	public HuashuoMainImagePreview(Context context, AttributeSet attrs)  {
		super(context, attrs);
		init(context);
	}

	boolean bInited = false;
	boolean bAction = true;

	void init(Context c) {

		context = c;

		netApi = new NetApi(context);
		netApi.setListener(this);

		// INIT_SHOW_IMG decides whether the empty banner takes space before any posts are known.
		this.setVisibility(INIT_SHOW_IMG ? View.VISIBLE : View.GONE );
		this.setBackgroundColor(getResources().getColor(R.color.white));

		// Fills cacheJson and postList from the saved copy, so backEndRun can show the old list at
		// once.
		Runnable backRun = new Runnable(){
			public void run(){
				getCacheInfo();
			}
		};
		
		Runnable backEndRun = new Runnable(){
			public void run(){
				initWidget();
				updateUi(cacheJson);
				
				Runnable getP = new Runnable(){
					public void run(){
						getPosts();
					}
				};
				
				// The network refresh waits 8000 ms after the cached list is shown.
				netApi.updateUiHandler.postDelayed(getP, 8000);
			}
		};

		new BackTask(backRun, backEndRun).execute();
	}
	
	void initWidget(){
		imgUtil = new CommCutImgUtil(context, 600, 600);
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.gray);
		imgUtil.IMG_ROUND_PIX=0;		
		sensorUtil = new ShakeSensorUtil(context);
		sensorUtil.setShakeLisenter(this);
		layoutInflater = LayoutInflater.from(context);
		defaultView = layoutInflater.inflate(R.layout.white_bg, null);
		setOnPageChangeListener(new MyListener());
				
		// screen 进行设置..
		if (context instanceof Activity) {
			ScreenUtil.getScreenWidth((Activity)context);
		}

		MyLog.d(tag, "init() ScreenUtil.SCREEN_WIDTH=" + ScreenUtil.SCREEN_WIDTH);

		// With a 1080-pixel screen width the banner gets height 1080*5/9 = 600, matching the 9:5
		// crop; if the width is unknown the layout params are left untouched.
		if (ScreenUtil.SCREEN_WIDTH>0) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(  
                    LayoutParams.FILL_PARENT, (ScreenUtil.SCREEN_WIDTH * CLIP_HEIGHT)/CLIP_WIDTH);  
			setLayoutParams(layoutParams);
		}		
	}

	public void getPosts() {

		// Skips the request while one is already running, so repeated calls do not stack up.
		if (!netApi.isLoading()) {
			netApi.postApi(R.string.huashuo_main_tj_post_url);
		}
	}
	
	void getCacheInfo() {

		if (netApi != null && netApi.getDbHandler() != null) {
			
			String cache = netApi.getDbHandler().queryOnlyValue(APP_IMG_POST_JSON_KEY);

			try {
				// A missing or malformed stored value lands in the catch and leaves cacheJson
				// null, so updateUi then sees no cached list.
				cacheJson = new JSONObject(cache);
				processResult(cacheJson);
			} catch (Exception e) {
				cacheJson = null;
			}
		}		
	}
	
	public void preLoad() {
	}
		
	/**
	 * Parses the "list" array into a new postList, dropping all cached page views first so no page
	 * keeps a stale post. Any parsing exception is only logged, may leave postList partly filled,
	 * and true is returned either way.
	 */
	public boolean processResult(JSONObject json) {
		
		MyLog.d(tag,"json:"+json);

		try {
			if (json!=null && json.getBoolean("ret")==true) {
				
				// 清除原有的缓存								
				postList = null;
				for (int i = 0; i < views.length; i++)
					views[i] = null;
				postList = new ArrayList<LBbsPostInfo>();

				JSONArray jarr = json.getJSONArray("list");
		
				for (int i=0;i<jarr.length();i++){
					
					JSONObject tmp = jarr.getJSONObject(i);
					
					LBbsPostInfo info = new LBbsPostInfo();
					
					info.distance = tmp.getInt("distance");
					info.simple = tmp.getString("simple");
					info.create_time = tmp.getLong("create_time");
					info.edit_time = tmp.getLong("edit_time");
					info.img_id = tmp.getString("img_id");
					info.post_id = tmp.getString("post_id");
					info.replyNum = tmp.getLong("reply_num");
					info.sub_reply_num = tmp.getLong("subr_num");
					info.subject = tmp.getString("subject");
					info.uid = tmp.getString("uid");					
					info.userName = tmp.getString("user_name");
					info.audioId=tmp.getString("audio_id");
					info.audioLen = tmp.getLong("audio_len");
					try{
						// "tx_id" may be absent; its absence gives a null txImgId instead of
						// aborting the whole list.
						info.txImgId=tmp.getString("tx_id");
					}catch(Exception e){
						info.txImgId=null;
					}
					
					if (tmp.has("loc_addr")){
						info.locAddr = tmp.getString("loc_addr");
					}

					postList.add(info);
				}
		
				sensorUtil.registLisenter();

				// Data read back from storage already carries "cached", so only fresh results are
				// written, and they are stored with that flag set.
				if (!json.has("cached")) {					
					json.put("cached", true);
					netApi.getDbHandler().forceSaveKeyValue(APP_IMG_POST_JSON_KEY, json.toString(), "");
				}
			}
		} catch (Exception e) {
			MyLog.d(tag, "" + e.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Returns false when h/w lies within 0.08 of 5/9 (about 0.556), that is strictly between about
	 * 0.476 and 0.636. A 900x500 picture gives 0.556 and is kept; an 800x800 one gives 1.0 and is
	 * cropped.
	 */
	boolean needClip(int w, int h){

		double ratio  = ((double) h/w);
		double e_ratio = (CLIP_HEIGHT*1.0)/CLIP_WIDTH;
		
		if (ratio>e_ratio-0.08 && ratio<e_ratio+0.08){
			return false;
		}
		else{
			return true;
		}
	}
		
	/**
	 * Synchronized so getImgView and the image-load callback never crop and recycle at the same
	 * time.
	 */
	synchronized Bitmap getClipBitmap(String imgId, Bitmap bmp){
		if (bmp==null) return null;

		Bitmap ret=bmp;
		
		int w0 = bmp.getWidth();
		int h0 = bmp.getHeight();
		
		if (needClip(w0, h0)){
			int w=w0;
			int h=h0;
			// Keeps the short side and cuts the long one: 1000x400 becomes 720x400 (400*9/5), and
			// 800x800 becomes 800x444 (800*5/9 truncated).
			if (w0>h0){
				w=(int) ((h0*CLIP_WIDTH)/(CLIP_HEIGHT*1.0));
			}else{
				h=(int) ((w0*CLIP_HEIGHT)/(CLIP_WIDTH*1.0));
			}
			
			ret=ImageScaleUtil.createScaledBitmap(bmp, w, h, ImageScaleUtil.ScalingLogic.CROP);
		
			if (ret==null) ret = bmp;
			
			// The source is recycled only when cropping produced a different bitmap; if the crop
			// failed, ret is the source itself and must stay alive.
			if (!ret.equals(bmp) && !bmp.isRecycled()){
				bmp.recycle();
				bmp=null;
			}else{
				MyLog.d(tag, "do not recycle same clip img!");
			}
				
			// Stored under the same "img_id:" key that getImgView later passes to recycleImg, so
			// the cropped copy can be freed when its page goes off screen.
			SoftReference<Bitmap> r = imgUtil.putRefCache("img_id:"+imgId, ret);	
			if (r!=null) ret = r.get();
		}
			
		return ret;
	}

	@Override
	public boolean updateUi(JSONObject json) {
		// Resetting the adapter makes the pager rebuild all pages from the current postList.
		setAdapter(adapter);
				
		if (postList!=null && postList.size()>0)
			setVisibility(View.VISIBLE);
		else
			setVisibility(INIT_SHOW_IMG ? View.VISIBLE : View.GONE);
					
		if (context instanceof LoadDataFinished){
			LoadDataFinished l = (LoadDataFinished)context;
			l.ImgPostloadEnded(json);
		}
		
		return true;
	}
	
	/**
	 * Binds post i's picture to img and frees the bitmaps of every other post except i, the
	 * current page and notRecycle. label counts load attempts: only the first call (label 0) lets
	 * imgUtil fetch from the network, later calls use local sources only.
	 */
	void getImgView(ImageView img, int i, int notRecycle){
		LBbsPostInfo info = postList.get(i);
		
		imgUtil.bTmpNotLoadNetworkImg = info.label!=0;
		info.label=info.label==0 ? ++info.label : info.label;
		
		MyLog.d(tag, "getImgView() pos:"+i+" info.label:"+info.label+" bTmpNotLoadNetworkImg:"+imgUtil.bTmpNotLoadNetworkImg);
		
		Bitmap bm = imgUtil.getBitmapFromImgid(info.img_id, new LoadImageCallback(info));

		bm = getClipBitmap(info.img_id, bm);
		
		// img_id "0" marks a post whose loading failed three times, so it shows no picture.
		info.img = info.img_id == null || info.img_id.equals(0+"") || bm == null ? null
				: new MyBitmapDrawable(bm);

		if (img != null){
			img.setBackgroundDrawable(info.img);
		}

		// 回收其余页面的图片, 节省内存
		for (int j=0;j<postList.size();j++){

			LBbsPostInfo renderInfo = postList.get(j);

			if (i!=j && j!=getCurrentItem() && j!=notRecycle){
				MyLog.d(tag, "recycle-img:"+j);
				
				renderInfo.img=null;
				imgUtil.recycleImg("img_id:"+renderInfo.img_id);
				imgUtil.recycleImg("round_img:"+renderInfo.img_id);
			}
		}
	}
	
	/**
	 * Returns null when postList is empty. Before binding the requested page it re-binds the
	 * current page, passing each as the other's notRecycle, so neither bitmap is freed by the
	 * other's recycling loop.
	 */
	View getView(final int position) {

		View view = null;

		if (postList != null && postList.size()>0) {
			if (position >= 0 && position < views.length) {

				if (views[position] == null) {
					views[position] = layoutInflater.inflate(
							R.layout.huashuo_main_img_post_item,
							null);
				}

				TextView title = (TextView) views[position].findViewById(R.id.title);
				TextView pageNum = (TextView) views[position].findViewById(R.id.page_num);
				ImageView img = (ImageView) views[position].findViewById(R.id.img);
				
				title.setText(postList.get(position).subject);
				pageNum.setText("图("+(position+1)+"/"+postList.size()+")");
	            
	            LBbsPostInfo info = postList.get(position);
	            
	            Log.d(tag,"getView() i:"+position+" getCurrentItem()="+getCurrentItem()+" info.img_id:"+info.img_id+" img="+info.img);
	            
	            // 每次都拿到, 进行图片的回收.
	            int curPos = getCurrentItem();
	            if (views[curPos]!=null){
	            	MyLog.d(tag, "get curPos Image! curPos:"+curPos);
	            	ImageView curImg=(ImageView)views[curPos].findViewById(R.id.img);
	            	getImgView(curImg, curPos, position);
	            }
				
				getImgView(img, position, curPos);
	            
	            views[position].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {					
						
						// Pushing lastTime 8000 ms into the past lets the next shake act at once,
						// with no 500 ms wait.
						lastTime = System.currentTimeMillis() - 8000;
						
						LBbsPostInfo info = postList.get(position);
						Intent intent = new Intent(context, LbbsPostViewActivity.class);
						intent.putExtra("post_id", info.post_id);
						intent.putExtra("kind", info.kind);
						intent.putExtra("user_name", info.userName);
						intent.putExtra("uid", info.uid);
						intent.putExtra("subject", info.subject);
						intent.putExtra("simple", info.simple);
						intent.putExtra("label", 0);
						intent.putExtra("create_time", info.create_time);
						intent.putExtra("distance", info.distance);
						intent.putExtra("tx_id", info.txImgId);
						
						context.startActivity(intent);
					}
				});

	            view = views[position];

			} else
				view = defaultView;
        }
		
		return view;
	}

	private class ImgPagerAdapter extends PagerAdapter {

		public ImgPagerAdapter() {

		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so bitmaps
			// that arrive later become visible.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return postList!=null ?  postList.size() : 0;
		}

		

		@Override
		public Object instantiateItem(View collection, int position) {

			MyLog.d(tag, "instantiateItem:" + position);

			((ViewPager) collection).addView(getView(position), 0);

			// getView returns the same cached View for a position on both calls, so the added view
			// and the returned key match, as isViewFromObject needs.
			return getView(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	class MyListener implements ViewPager.OnPageChangeListener{

		@Override
        public void onPageScrollStateChanged(int state) {
			MyLog.e("-------------", "onPageScrollStateChanged-当前是第" + state + "页");	
        }

    	@Override
        public void onPageScrolled(int position, float arg1, int arg2) {
    		MyLog.e("-------------", "onPageScrolled-当前是第" + position + "页");
        }

    	@Override
        public void onPageSelected(int position) {
    	 MyLog.e(tag, "onPageSelected-移動到了第" + position + "页");
    	 
    	 // Only pages still lacking a picture are rebuilt, 50 ms later on the UI handler, after
    	 // the page switch has settled.
    	 if (position>=0 && postList!=null && postList.size()>position && 
    			 postList.get(position).img==null){
    			
    		 final int pos = position;
    		 Runnable imgSetRun = new Runnable(){
    			 public void run(){
    				 getView(pos);
    			 }
    		 };
    		
    		 netApi.updateUiHandler.postDelayed(imgSetRun, 50);
    	 }
        }
    }
	
	public class LoadImageCallback implements SelnotiaLoadImageCallback{

		LBbsPostInfo info = null;
		
		public LoadImageCallback(LBbsPostInfo i){
			info = i;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			
			MyLog.d(tag,"info:"+info+" img_id="+(info!=null ? info.img_id : "0")+" bm:"+bm);
			
			if (info!=null){
				
				// DEFAULT_IMG is the gray placeholder, which counts as a failed load. After the
				// third failure img_id becomes "0" and the post stops trying.
				if (bm!=null && !bm.equals(imgUtil.DEFAULT_IMG)){
					Drawable bmp = new MyBitmapDrawable(getClipBitmap(info.img_id, bm));
					info.img=bmp;
				}else{
					info.img=null;
					++info.label;					
					if (info.label>=3){
						info.img_id="0";
					}
				}
								
				// The refresh is posted to the UI handler because the adapter may only be notified
				// on the thread that owns the pager.
				netApi.updateUiHandler.post(new Runnable(){

					@Override
					public void run() {
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}				
				});
			}
		}
	}
	
	long lastTime=0;	
	/**
	 * On the last page it wraps to page 0 without animation; otherwise it moves forward one page
	 * with animation, building the target page first so its picture is bound.
	 */
	void nextPage(){
		
		if (postList==null || postList.size()==0) return;
		
		netApi.updateUiHandler.post(new Runnable(){

			@Override
			public void run() {
					
					if (getCurrentItem() == postList.size()-1) {
						getView(0);
						setCurrentItem(0,false);
					} else{
						getView(getCurrentItem()+1);
						setCurrentItem(getCurrentItem()+1,true);
					}
						
					if (adapter!=null)
						adapter.notifyDataSetChanged();
			}
			
		});
	}
	@Override
	public void shakeNow() {		
		// 摇一摇切换到下一页, 500ms 内只切换一次.
		if (System.currentTimeMillis() - lastTime >= 500) {
			
			lastTime = System.currentTimeMillis();
			nextPage();
		}
	 }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The shake sensor is released when the hosting screen goes away.
		if (sensorUtil != null) {
			sensorUtil.unregistLisenter();
		}
	}
	
	/**
	 * Implemented by the hosting Context to hear that updateUi has run; it receives the JSON
	 * passed to updateUi, which may be null.
	 */
	public interface LoadDataFinished{
		
		public void ImgPostloadEnded(JSONObject j);
		
	};	
}
