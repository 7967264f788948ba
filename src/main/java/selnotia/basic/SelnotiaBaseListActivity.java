/*
 * Base ListActivity that keeps the screen on, reads device identifiers and the stored ibg_udid and
 * session, and reports resume and pause to two analytics libraries. To load the image for an id it
 * tries a cached JPEG on external storage, then a network download that is written to that cache,
 * then a bundled default, and it can scale and round the result to sizes read from resources. When
 * bNotLoadFromNetWork is set, the download runs on a background thread that hands the bitmap to a
 * callback, while a placeholder is returned at once. Image utilities are registered for recycling
 * or for shared reuse by size.
 */
package selnotia.basic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpImage;
import selnotia.http.HttpUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.ImageNetUtils;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelnotiaBaseListActivity extends ListActivity implements ImageNetUtils.Add2RecycleListLisenter,ImageNetUtils.ImgUtilLisenter {
	public static String tag="SelnotiaBaseListActivity-tag";
	
	/**
	 * Created in getIbgUdid during onCreate; dealUdidRetJson writes through it, so it must not be
	 * called before onCreate.
	 */
	SelnotiaDb db_handler=null;
	
	public String imei=null;
	public String imsi=null;
	public String serialNum=null;
	public String serialNum2;
	public String androidId=null;
	public String mac=null;
	
	/**
	 * Stays "0" when the database holds no udid.
	 */
	public String ibg_udid="0";
	public String session_id=null;
	
	protected HttpUtil httpUtil=null;
	protected List<ImageNetUtils> imgUtilList=new ArrayList<ImageNetUtils>();
	protected List<ImageNetUtils> sharedImgUtilList=new ArrayList<ImageNetUtils>();
	
	/**
	 * Defaults only; onCreate replaces all three from integer resources.
	 */
	public int IMG_SHOW_WIDTH=120;
	public int IMG_SHOW_HEIGHT=120;
	public int IMG_ROUND_PIX=10;
	
	/**
	 * When true, a missing cached image is fetched on a background thread and a placeholder is
	 * returned immediately.
	 */
	public boolean bNotLoadFromNetWork=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		httpUtil=new HttpUtil(this);
		
		getAndroidDeviceId();
		// Also creates db_handler, which dealUdidRetJson depends on.
		getIbgUdid(this);
		
		IMG_SHOW_WIDTH=getResources().getInteger(R.integer.img_w);
		IMG_SHOW_HEIGHT=getResources().getInteger(R.integer.img_h);
		IMG_ROUND_PIX=getResources().getInteger(R.integer.round_pix);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Both analytics libraries get matching resume and pause calls.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out); 
	}
	
	@Override
	public void add2RecycleList(ImageNetUtils imgUtil) {
		if(imgUtil!=null)
			imgUtilList.add(imgUtil);
	}

	@Override
	public ImageNetUtils getExistedImgUtil(int img_w,int img_h) {
		if(img_w<=0 || img_h<=0)
			return null;

		if(sharedImgUtilList==null ||
				sharedImgUtilList.size()<=0){
			return null;
		}
		
		for(int i=0;i<sharedImgUtilList.size();i++){
			ImageNetUtils utils=sharedImgUtilList.get(i);
			if(utils!=null && 
					utils.IMG_SHOW_WIDTH==img_w && utils.IMG_SHOW_HEIGHT==img_h){
				MyLog.d(tag, "getExistedImgUtil ret:success");
				return utils;
			}
		}
		return null;
	}
	
	@Override
	public boolean addSharedImgUtil(ImageNetUtils imgUtil) {
		if(imgUtil==null)
			return false;
		
		sharedImgUtilList.add(imgUtil);
		return true;
	}
	
	protected void recycleImgs(){
		MyLog.d(tag,"into recycleImgs!");
		for(int i=0;i<imgUtilList.size();i++){
			ImageNetUtils tmp=imgUtilList.get(i);
			if(tmp!=null)
				tmp.recycle();
		}
	}
	
	@Override
	public void onDestroy() {
		recycleImgs();
		super.onDestroy();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.e_left_in, R.anim.e_right_out); 
	}

	void getIbgUdid(Context c){
		db_handler=new SelnotiaDb(c);
		String udid=db_handler.queryOnlyValue("ibg_udid");
		// session_id is read only when a udid is stored; otherwise it stays null and ibg_udid
		// keeps its default.
		if(udid!=null){
			ibg_udid=udid;
			session_id=db_handler.queryOnlyValue("session_id");
			MyLog.d(tag, "get udid from sqlite,udid-value:"+udid+" session_id:"+session_id);
		} else {
			MyLog.d(tag, "not get udid from network on SelnotiaBaseListActivity ");
		}
	}
	
	void dealUdidRetJson(JSONObject json){
		if(json!=null){
			try {
				// The udid is taken before ret is checked, so the in-memory value changes even
				// when ret is false; only a true ret persists it. A missing key throws and is
				// logged, and the later steps are skipped.
				ibg_udid=json.getString("udid");
				
				MyLog.d(tag,"dealUdidRetJson-ret:"+json.getString("ret"));
				boolean ret=json.getBoolean("ret");
				
				if(ret){
					db_handler.saveKeyValue("ibg_udid", ibg_udid, "");
				} else {
					MyLog.d(tag, "dealUdidRetJson-failed-msg:"+json.getString("msg"));
				}
			} catch (Exception ex){
				MyLog.d(tag, ""+ex.getLocalizedMessage());
			}
		}
	}
	
	public Bitmap getRemoteBitmap(String img_id){
		// For id "42" this requests the shop image URL with "?id=42" and caches the result as
		// "42.jpg".
		String url=httpUtil.getUrl(R.string.shop_show_img_url)+"?id="+img_id;
		MyLog.d(tag,"url:"+url);
		
		Bitmap tmpBm=null;
		
		// A null or "0" id skips the network and uses the default drawable.
		if(img_id==null || img_id.equals("0")){
			tmpBm=BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);
		} else 
			tmpBm=new HttpImage().getRemoteBitmap(url);
		
		// A failed download falls back to shop_default, which is not written to the cache.
		if(tmpBm==null){
			tmpBm=BitmapFactory.decodeResource(getResources(), R.drawable.shop_default);
			MyLog.d(tag,"load img from mem shop-default.jpg!");
		} else {
			MyLog.d(tag,"save img from network into sd card!");
			String path=FileIO.getInstance(this).getSelnotiaImgPath();
			// Without a storage path the downloaded bitmap is still returned, just not cached.
			if(path==null){
				MyLog.d(tag,"sd card not mount,and not save the img to sd card!");
			} else {
				try {
					String saveFileName=FileIO.getInstance(this).getSelnotiaImgPath()+"/"+img_id+".jpg";
					FileOutputStream out = new FileOutputStream(new File(saveFileName));  
					// Stored as JPEG at quality 60, so later loads from the cache are not
					// pixel-identical to the download.
					tmpBm.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.close();
				} catch (Exception ex) {
					MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
				}
			}				
		}
		return tmpBm;
	}
	
	public Bitmap getBitmapFromImgidNotCut(String img_id,SelnotiaLoadImageCallback callback){
		// Null or non-numeric ids load as id "0", which getRemoteBitmap answers with shop_default
		// without a request.
		if(img_id==null || !MyFormat.isNumber(img_id)){
			img_id="0";
		}
		File imgFile=FileIO.getInstance(this).getSelnotiaImgFromSdk(img_id, "jpg");
		Bitmap tmpBm=null;
		
		try {
			if(imgFile!=null){
				MyLog.d(tag,"load img from sd card");
				FileInputStream in=new FileInputStream(imgFile);
				try {
					tmpBm=BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} else if (!bNotLoadFromNetWork && FileIO.isSdCardMount()){
				MyLog.d(tag,"load img from network!");
				tmpBm=getRemoteBitmap(img_id);
			} else {
				MyLog.d(tag,"sd card not mount,and ret the default-img!");
				
				// With storage mounted but network loading deferred, the download starts on a
				// thread; with storage unmounted nothing is fetched. Either way shop_g is returned
				// now.
				if(bNotLoadFromNetWork && FileIO.isSdCardMount()){
					GetImgFromNetworkThread scThread=new GetImgFromNetworkThread(img_id,callback);
					scThread.start();
				}
				tmpBm=BitmapFactory.decodeResource(getResources(), R.drawable.shop_g);
			}
		} catch (Exception ex){
			// Whatever tmpBm holds is returned, null when the failure came before any decode.
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		return tmpBm;
	}
	
	/**
	 * Downloads and caches one image off the calling thread. The callback, if any, runs on this
	 * worker thread and may receive the shop_default bitmap when the download fails.
	 */
	class GetImgFromNetworkThread extends Thread {
		SelnotiaLoadImageCallback callback=null;
		String img_id=null;
		
		public GetImgFromNetworkThread(String imgid){
			this.img_id=imgid;
		}
		
		public GetImgFromNetworkThread(String imgid,SelnotiaLoadImageCallback callback){
			this.img_id=imgid;
			this.callback=callback;
		}
		@Override
		public void run() {
			MyLog.d(tag,"GetImgFromNetworkThread start,and load img-id:"+img_id);
			Bitmap bm=getRemoteBitmap(img_id);
			String s=(bm==null?"failed":"success");
			if(callback!=null)
				callback.loadedImage(bm);
			MyLog.d(tag,"GetImgFromNetworkThread start,and load img-id:"+img_id+" ret:"+s);
		}
	}
	
	public Bitmap getBitmapFromImgid(String img_id,SelnotiaLoadImageCallback callback){
		Bitmap tmpBm=getBitmapFromImgidNotCut(img_id,callback);
		// A null bitmap stays null; otherwise it is scaled to IMG_SHOW_WIDTH x IMG_SHOW_HEIGHT and
		// its corners are rounded by IMG_ROUND_PIX.
		if(tmpBm==null)
			tmpBm=null;
		else 
			tmpBm=ImageTools.toRoundCorner(ImageTools.createBitmapBySize(tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT),
					IMG_ROUND_PIX);
		return tmpBm;
	}
	
	
	/**
	 * Same result without a callback: a deferred download still runs and fills the cache, but
	 * nothing is notified.
	 */
	public Bitmap getBitmapFromImgid(String img_id){
		Bitmap bitmap=null;
		Bitmap tmpBm=getBitmapFromImgidNotCut(img_id,null);
		if(tmpBm!=null){
			tmpBm=ImageTools.toRoundCorner(ImageTools.createBitmapBySize(tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT),
					IMG_ROUND_PIX);
			bitmap=tmpBm;
		}
		return bitmap;
	}
	
	public void getAndroidDeviceId(){
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Each of these identifiers may be null when the device does not provide it.
		imei = telephonyManager.getDeviceId();
		imsi = telephonyManager.getSubscriberId();
		androidId=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try {
			// android.os.SystemProperties is not public API, so it is reached by reflection;
			// get(key, default) returns "unknown" when ro.serialno is unset.
			Class<?> c=Class.forName("android.os.SystemProperties");
			Method get=c.getMethod("get",String.class,String.class);
			serialNum=(String)(get.invoke(c, "ro.serialno","unknown" ));
		} catch (Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		try {
			Class myclass=Class.forName("android.os.SystemProperties");
			Method[] methods=myclass.getMethods();
			Object[] params={new String("ro.serialno"),new String("Unknown")};
			// Calls whichever method getMethods lists third, with the same key and a default of
			// "Unknown". A failure is logged and serialNum2 stays null.
			serialNum2=(String)methods[2].invoke(myclass, params);
		} catch (Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		MyLog.d(tag,"imei:"+imei+", imsi:"+imsi+" serialNum1:"+serialNum+",serialNum2:"+serialNum2+"androidId:"+androidId);
		// Falls back to serialNum2 only when the first lookup failed or returned its lowercase
		// "unknown" default; a capitalised "Unknown" from the second lookup is kept as is.
		serialNum=(serialNum==null || serialNum.equals("unknown")?serialNum2:serialNum);
	}
}
