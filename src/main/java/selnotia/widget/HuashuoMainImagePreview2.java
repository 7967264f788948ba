/*
 * A self-hiding header banner that loads a list of recommended posts from the cached JSON and then
 * from the network. It crops each post's image toward a 6:4 frame and shows one post at a time,
 * with its title and a page counter. A background thread pages forward every few seconds and a
 * shake pages at once; both paths share lastTime, and a click opens the post. Images of the posts
 * not on screen are released on each render, so only the current page keeps its bitmap.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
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
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuashuoMainImagePreview2 extends LinearLayout implements NetApi.NetApiListener,ShakeSensorUtil.ShakeLisenter{

	public String tag="HuashuoMainImagePreview2-TAG";
	public static final String APP_IMG_POST_JSON_KEY="APP_IMG_POST_VIEW-JSON";
		
	LayoutInflater layoutInflater;
	List<LBbsPostInfo> postList;
	protected  boolean bIntercept=false;
	ImageListViewLayout imageListLayout=null;
	NetApi netApi=null;
	Context context=null;
	CommCutImgUtil imgUtil=null;

	TextView titleText = null;
	TextView pageNumText = null;
	ImageView imgView= null;

	public HuashuoMainImagePreview2(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}

	/**
	 * Sets the banner height to 4/6 of ScreenUtil.SCREEN_WIDTH when that value is positive, so a
	 * 1080-pixel width gives 720, matching the 6:4 crop. The view stays hidden until updateUi
	 * finds posts.
	 */
	void init(Context c){
		context = c;
		layoutInflater=LayoutInflater.from(c);

		layoutInflater.inflate(R.layout.huashuo_main_img_post_item,this,true);				
	
		titleText = (TextView)findViewById(R.id.title);
		pageNumText = (TextView)findViewById(R.id.page_num);
		imgView = (ImageView)findViewById(R.id.img);

		netApi=new NetApi(c);
		netApi.setListener(this);

		imgUtil=new CommCutImgUtil(context,600,600);
		imgUtil.DEFAULT_IMG=null;
		imgUtil.IMG_ROUND_PIX=0;

		sensorUtil = new ShakeSensorUtil(c);
		sensorUtil.setShakeLisenter(this);
		
		if(c instanceof Activity){
			ScreenUtil.getScreenWidth((Activity)c);
		}

		if(ScreenUtil.SCREEN_WIDTH>0){
			setLayoutParams(new LinearLayout.LayoutParams(-1,ScreenUtil.SCREEN_WIDTH*4/6));
		}

		setVisibility(View.GONE);
		
		// After 100 ms the cached JSON is rendered first, then a fresh request is sent, whose
		// result arrives through the NetApi listener.
		netApi.updateUiHandler.postDelayed(new Runnable(){
			public void run(){
				getCacheInfo();
				getPosts();
			}
		}, 100);
	}

	/**
	 * Starts at -1; getView and nextPage treat any out-of-range value as page 0.
	 */
	int currentItem = -1;
        
	int getCurrentItem(){
		return currentItem;
	}

	void setCurrentItem(int i){
		currentItem = i;
	}

	/**
	 * Skips the request while NetApi reports a load in progress, so repeated calls do not stack
	 * requests.
	 */
	public void getPosts(){
		if( !netApi.isLoading() )
			netApi.postApi(R.string.huashuo_main_tj_post_url,new Object[0]);
	}

   /**
    * Any parse failure, including an empty or absent cache entry, is swallowed and leaves the view
    * unchanged.
    */
   void getCacheInfo(){
	   if(netApi==null || netApi.getDbHandler() ==null) return;
	   String cache=netApi.getDbHandler().queryOnlyValue(APP_IMG_POST_JSON_KEY);
	   	try {
			   JSONObject json=new JSONObject(cache);
			   processResult(json);	
			   updateUi(json);
		   }catch(Exception ex){
		   }
   }

	public void preLoad(){
		
	}

	/**
	 * Rebuilds postList from scratch and always returns true. Entries are read only when "ret" is
	 * true. A missing required field throws, which is logged, keeps the entries parsed so far, and
	 * skips saving the JSON.
	 */
	public boolean processResult(JSONObject json){
		MyLog.d(tag,"json:"+json);

		try{

			postList=null;
			postList = new ArrayList<LBbsPostInfo>();

			if(json!=null && json.getBoolean("ret")){
				JSONArray jarr=json.getJSONArray("list");
				for(int i=0;i<jarr.length();i++){
					JSONObject tmp=jarr.getJSONObject(i);
					LBbsPostInfo info = new LBbsPostInfo();

					info.distance=tmp.getInt("distance");
					info.simple=tmp.getString("simple");
					info.create_time=tmp.getLong("create_time");
					info.edit_time=tmp.getLong("edit_time");
					info.img_id=tmp.getString("img_id");
					info.post_id=tmp.getString("post_id");
					info.replyNum=tmp.getLong("reply_num");
					info.sub_reply_num=tmp.getLong("subr_num");
					info.subject=tmp.getString("subject");
					info.uid=tmp.getString("uid"); 
					info.userName=tmp.getString("user_name");
					info.audioId=tmp.getString("audio_id");
					info.audioLen=tmp.getLong("audio_len");
					// tx_id is optional; without it txImgId is null. loc_addr is read only when
					// present.
					try{
						info.txImgId=tmp.getString("tx_id");
					}catch(Exception ex){info.txImgId=null;}

					if(tmp.has("loc_addr"))
						info.locAddr=tmp.getString("loc_addr");

					postList.add(info);	
				}
				sensorUtil.registLisenter();
			}
		 // Persists the raw response under APP_IMG_POST_JSON_KEY so that getCacheInfo can show it
		 // on the next start.
		 netApi.getDbHandler().forceSaveKeyValue(APP_IMG_POST_JSON_KEY,json.toString(),"");

		}catch(Exception ex){
			MyLog.d(tag,""+ex.getMessage());
		}

		return true;
	}

	/**
	 * Clips when height/width is at most 0.6 or at least 0.8; for example 1000x700 gives 0.7 and
	 * is kept as is.
	 */
	boolean needClip(int w,int h){
		double scale = (double)h/w;
		if(scale <=0.6 || scale >=0.8){
			return true;
		}
		return false;
	}

	synchronized Bitmap getClipBitmap(String imgId,Bitmap bmp){
		if(bmp == null) return null;
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		// Example: 1000x500 gives w = 500*6/4 = 750, so the crop is 750x500; 400x800 keeps w and
		// gives h = 400*4/6 = 266.
		if(! needClip(w,h)) return bmp;
		// crop to a 6:4 (width:height) frame
		if(w>h){
			w = (int)(h*6.0/4.0);
		}
		
		if(w<=h){
			h = (int)(w*4.0/6.0);
		}

		Bitmap tmp = ImageScaleUtil.createScaledBitmap(bmp,w,h,ImageScaleUtil.ScalingLogic.CROP);
		
		if(tmp == null) tmp = bmp;
		// The source is recycled only when the crop produced a new bitmap; if scaling returned
		// null, the source itself is used and kept.
		if(! tmp.equals(bmp) && ! bmp.isRecycled()){
			bmp.recycle();
		}else{
			MyLog.d(tag,"do not recycle same clip img!");
		}
		

		// Caches the result under "img_id:" plus the id, the same key that getView later passes to
		// recycleImg for pages off screen.
		SoftReference<Bitmap> ref = imgUtil.putRefCache("img_id:" + imgId,tmp);
		if(ref != null) return ref.get();

		return tmp;
	}

	public boolean updateUi(JSONObject json){
		if(postList != null && postList.size() > 0){
			// Shows the view and renders the current page only when at least one post was parsed;
			// otherwise the banner is hidden.
			setVisibility(View.VISIBLE);
			getView();
			// The paging thread is started only once, the first time a list is shown.
			if(actionThread.getState() == Thread.State.NEW)
				actionThread.start();
				
		}else{
			setVisibility(View.GONE);
		}

		if(context instanceof LoadDataFinished){
			((LoadDataFinished)context).ImgPostloadEnded(json);
		}

		return true;
	}

	/**
	 * Returns this when posts exist, or null otherwise. The image comes from imgUtil, and if it is
	 * not ready yet, LoadImageCallback re-renders once it loads.
	 */
	View getView(){
	  int i = getCurrentItem();
	  if(i<0 || postList == null || i >= postList.size()) i= 0;

	  View v = null;
       		
		if(postList != null && postList.size()>0){
			v = this;
			titleText.setText(postList.get(i).subject);
			pageNumText.setText("["+(i+1)+"/"+postList.size()+"]");
			LBbsPostInfo info = postList.get(i);
			Bitmap bmp = getClipBitmap(info.img_id,
			 	imgUtil.getBitmapFromImgid(info.img_id, new LoadImageCallback(info, 1)));
			// A post whose img_id is null or "0" gets no drawable, even if a bitmap was returned.
			info.img = (info.img_id == null || info.img_id.equals("0") || bmp==null)?null:
					new MyBitmapDrawable(bmp);
			imgView.setBackgroundDrawable(postList.get(i).img);
			
			// Releases the cached bitmaps of every other post under both key prefixes, so only the
			// shown page holds its image.
			for(int j=0;j<postList.size();j++){
				LBbsPostInfo tmp = postList.get(j);
				if(i!=j){
					MyLog.d(tag,"recycle-img:"+j);
					imgUtil.recycleImg("img_id:"+tmp.img_id);
					imgUtil.recycleImg("round_img:"+tmp.img_id);	
				}
			}

			final int position=i;
			setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
								  // hold off automatic paging for a while after a click
								  lastTime = System.currentTimeMillis() - 8000;

							  LBbsPostInfo info=postList.get(position);
							  Intent intent=new Intent(context,LbbsPostViewActivity.class);		
								intent.putExtra("post_id",info.post_id);
								intent.putExtra("kind",info.kind);
								intent.putExtra("user_name",info.userName);
								intent.putExtra("uid",info.uid);
								intent.putExtra("subject",info.subject);
								intent.putExtra("simple",info.simple);
								intent.putExtra("label",0);
								intent.putExtra("create_time",info.create_time);
								intent.putExtra("distance",info.distance);
								intent.putExtra("tx_id",info.txImgId);
								context.startActivity(intent);
					}//click end
				}//onclick listenser end
			);		
		}

		return v;
	}

   void nextPage(){
	   List<LBbsPostInfo> list = postList;
	   if(list == null || list.size() == 0 )
		   return;

		  int i = currentItem;
		  if(i < 0 || i >= list.size()) i= 0;

	   // Pages forward only when the current post's image has loaded; the index wraps to 0 after
	   // the last post, and the change runs on the UI handler.
	   if(list.get(i).img != null){

		   	netApi.updateUiHandler.post( new Runnable(){
				public void run(){
					if(getCurrentItem() < postList.size()-1 && currentItem >=0)
							setCurrentItem(getCurrentItem()+1);
					else
							setCurrentItem(0);
					getView();
				}
			});
	   }
   }

	/**
	 * Cleared by stopAutoView; the thread exits after its current sleep.
	 */
	boolean bAction=true;
	/**
	 * Shared by the click, shake and timer paths. Setting it to now pauses auto paging for 10 s,
	 * and a click sets it to now minus 8000, which pauses it for about 2 s.
	 */
	long lastTime=0;
   class ImgThread extends Thread{
    public void run(){
        while(bAction){
          try{
            sleep(5000);
          }catch(Exception ex){};
		  // With lastTime at 0, the first automatic page comes after the first 5-second sleep.
		  if(System.currentTimeMillis() - lastTime < 10000) continue;
          nextPage();
		}
	}
	};
	ImgThread actionThread=new ImgThread();

	public void stopAutoView(){
		bAction = false;
		sensorUtil.unregistLisenter();
	}
	
	public interface LoadDataFinished{
		public void ImgPostloadEnded(JSONObject json);
	}

	ShakeSensorUtil sensorUtil = null;
	@Override
	public void shakeNow(){
		// Shakes less than 500 ms apart are ignored.
		if(System.currentTimeMillis() - lastTime <500) return;
		lastTime = System.currentTimeMillis();
		nextPage();
	}

	   /**
	    * Stores the clipped drawable on the post, or null on failure, then re-renders on the UI
	    * handler.
	    */
	   public class LoadImageCallback implements SelnotiaLoadImageCallback{

		  LBbsPostInfo info=null;
		  public LoadImageCallback(LBbsPostInfo info,int type){
			  this.info=info;
		  }

		  @Override
		  public void loadedImage(Bitmap bm){
				  if(info != null){
					if(bm == null)	{
						info.img=null;
					}else{
						Drawable bmp = new MyBitmapDrawable(getClipBitmap(info.img_id,bm));
						info.img= bmp;
					}
					netApi.updateUiHandler.post(new Runnable(){
						public void run(){
							getView();
						}
					});
				}
		  }
		}

};
