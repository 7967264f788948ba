/*
 * Provides a base Android activity that screens extend to share setup, device identity, image
 * loading and shop-info caching. onCreate builds the database and HTTP helpers, reads image sizing
 * resources, resolves the user udid and session id, and registers broadcast receivers. Helper
 * widgets add themselves to lists through the listener interfaces, and onResume, onPause and
 * onDestroy walk those lists to register, unregister, stop or recycle them. Images and shop info
 * are read cache first, from SD-card files or database rows, with a network fallback. Background
 * threads hand their results back through main-thread Handlers or the shared fields.
 */
package selnotia.basic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.umeng.analytics.MobclickAgent;

import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.HuashuoViewMenuActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpImage;
import selnotia.http.HttpPostJson;
import selnotia.http.HttpUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.ImageNetUtils;
import selnotia.sns.UserCsHistoryActivity;
import selnotia.util.DeviceTools;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyProgressDialog;
import selnotia.widget.ShakeSensorUtil;
import selnotia.widget.TabColorLayout;
import selnotia.widget.TitleLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The implemented listener interfaces let image loaders, shakers and audio players created by
 * subclasses register with this activity, so lifecycle callbacks can reach all of them.
 */
public class SelnotiaBaseActivity extends Activity implements ImageNetUtils.ImgUtilLisenter,ImageNetUtils.Add2RecycleListLisenter,
                                    ShakeSensorUtil.AddShakeLisenter,AudioPlayLayout.AddAudioPlayLisenter,
                                    AudioPlayLayout.AudioPlayListener{
	public static String tag = "SelnotiaBaseActivity-tag";
	protected SelnotiaDb db_handler = null;
	protected String imei=null;
	protected String imsi=null;
	protected String serialNum=null; 
	protected String androidId = null;
	protected String mac = null;
	
	//电话相关属性
	protected String ibg_kind=null;
    protected String ibg_ver  = null;
    protected String  manufacturer = null;
    protected String deviceModel = null;
    protected String sdk_ver = null;
    protected String module = null;
    protected String serialNum2=null;
    
	/**
	 * ibg_udid, safe_md5 and session_id stay null until getIbgUdid, dealUdidRetJson or
	 * getSessionId fill them, and dealUdidRetJson may write them from GetIbgUdidThread rather than
	 * the main thread.
	 */
	public String ibg_udid = null;
	public String safe_md5 = null;
	public String session_id = null;
	
	protected HttpAsyn asyn = null;
	protected HttpUtil  httpUtil = null;
	
	protected MyProgressDialog loadDialog = null;
	
	/**
	 * Entries in imgUtilList are shut down and recycled in onDestroy, while sharedImgUtilList is
	 * only searched by size in getExistedImgUtil and recycleImgs never touches it.
	 */
	protected List<ImageNetUtils>    imgUtilList   = new ArrayList<ImageNetUtils>();
	protected List<ImageNetUtils>    sharedImgUtilList   = new ArrayList<ImageNetUtils>();
	protected List<ShakeSensorUtil>  shakeUtils   = new ArrayList<ShakeSensorUtil>();
	protected List<ImageUploadLayout> imgUploads   = new ArrayList<ImageUploadLayout>();
	protected List<AudioPlayLayout> audioPlays = new ArrayList<AudioPlayLayout>();
	
	/**
	 * Created during construction on the main thread, so runnables posted to it from
	 * delayHideLoadDialog run on the UI thread.
	 */
	final Handler baseHandler     = new Handler();

	/**
	 * Stays null until bindLoginStatusBroadcastReceiver loads it from resources in onCreate, and
	 * MyBroadcastReceiver compares incoming actions against it.
	 */
	String LOGIN_ACTION = null;
    BroadcastReceiver receiver = new MyBroadcastReceiver();
	
    /**
     * Time of the last back press that showed the tip in exitApp; starting at 0 means the first
     * press always shows the tip.
     */
    private long exitTime = 0;
    
   /**使用下载图片列表时用***/
    protected String REMOTE_IMG_URL = null;
    Bitmap    DEFAULT_IMG = null;
    public int IMG_SHOW_WIDTH = 120;
    public int IMG_SHOW_HEIGHT = 120;
    public int IMG_ROUND_PIX = 10;
    /**
     * When true, a missing SD-card image returns DEFAULT_IMG at once and any download runs on
     * GetImgFromNetworkThread, instead of a blocking fetch on the caller's thread.
     */
    public boolean bNotLoadFromNetWork = false;
    
    /**
     * Main-thread Handler that GetImgFromNetworkThread posts to, so callback.loadedImage runs on
     * the UI thread.
     */
    final Handler updateDownImgUiHandler = new Handler();
    
    /**顶部通用区**/
    TitleLayout ibgBase_titleLayout = null;
    /**底部Tab区*/
    TabColorLayout ibgBase_tabLayout = null;
    /**
     * Registered only by bindNotifyBroadcastReceiver and only when the intent's user_start extra
     * is false.
     */
    NewsNotifyBroadcastReceiver ibgBase_newsNotifyReceiver = new NewsNotifyBroadcastReceiver();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the screen on for as long as any screen built on this base is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The order matters: HttpAsyn needs the database, and httpUtil must exist before
        // getIbgUdid, because forceGetIbgUdid and getSessionId build their URLs from it.
        db_handler = new SelnotiaDb(this);
        
        asyn = new HttpAsyn(db_handler);  
        httpUtil = new HttpUtil(this);
           
        IMG_SHOW_WIDTH = getResources().getInteger(R.integer.img_w);
        IMG_SHOW_HEIGHT = getResources().getInteger(R.integer.img_h);
        IMG_ROUND_PIX = getResources().getInteger(R.integer.round_pix);
        
        REMOTE_IMG_URL = getResources().getString(R.string.shop_show_img_url);
        DEFAULT_IMG = BitmapFactory.decodeResource(getResources(),R.drawable.shop_default);

        // saveHostAndUrls is an empty hook here; subclass overrides run before the udid lookup
        // that sends the first requests.
        this.saveHostAndUrls();
        this.getIbgUdid();
        
        GlobalEmojiParser.initParser(this);
        
        bindLoginStatusBroadcastReceiver();
        
        // The posted runnable runs only after onCreate, including a subclass's setContentView, has
        // returned, so findViewById in bindNotifyBroadcastReceiver can see the title and tab
        // views.
        new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				bindNotifyBroadcastReceiver();
			}
        	
        },500);
    }
    
	@Override
	public void onResume(){
    	MyLog.d(tag,"into onResume!");
		super.onResume();
		
		// Paired with MobclickAgent.onPause in onPause so the analytics library sees matching
		// resume and pause calls.
		MobclickAgent.onResume(this);
		
        registShaker();
        registImgUploads();
	}
	 
	@Override
	 public void onPause(){
		 MyLog.d(tag,"into onPause!"); 
		 unregistShaker();
		 unregistImgUploads();
		 
		 // All players are stopped before pausing, so no audio keeps playing from a screen that is
		 // no longer in front.
		 stopAllAudioPlay();//强制关闭所有的播放
		 MobclickAgent.onPause(this);
		 super.onPause();
	 }

	/**
	 * getPContext uses this as the starting point when it walks up the parent activity chain.
	 */
	protected Activity getAcitivity(){
		return this;
	}
	
	@Override
	public void addShakeLisenter(ShakeSensorUtil shaker) {
		shakeUtils.add(shaker);
	}
	
	/**
	 * Mirrors registShaker; onPause calls it so sensor listeners are released while the screen is
	 * in the background.
	 */
	protected void unregistShaker(){
		for(int i = 0;i < shakeUtils.size();i++){
			ShakeSensorUtil tmp = shakeUtils.get(i);
			tmp.unregistLisenter();
		}
	}
	
	protected void registShaker(){
		for(int i = 0;i < shakeUtils.size();i++){
			ShakeSensorUtil tmp = shakeUtils.get(i);
			if(shakeUtils != null && tmp != null)
			 tmp.registLisenter();
		}
	}
	
	protected void unregistImgUploads(){
		for(int i = 0;i < imgUploads.size();i++){
			ImageUploadLayout tmp = imgUploads.get(i);
			tmp.unregistNetReceiver();
		}
	}
	
	/**
	 * onResume calls this to restore the network receivers that unregistImgUploads released in
	 * onPause.
	 */
	protected void registImgUploads(){
		for(int i = 0;i < imgUploads.size();i++){
			ImageUploadLayout tmp = imgUploads.get(i);
			tmp.registNetReceiver();
		}
	}
	
	@Override
	public boolean onPrePlay(AudioPlayLayout context){
		boolean bAddRet = false;
		if(context == null || context.getAudioId() == null || context.getAudioLen() <= 0){
			bAddRet = true;
		}else{
			stopAllAudioPlay(); //播放前必须将其它语音播放完毕
		}
		return bAddRet;
	}
	
	@Override
	public void onPlayCompleted(boolean bFinish,String errCode,AudioPlayLayout context){
		MyLog.d(tag,"onPlayCompleted ret: bFinish:"+bFinish+",error:"+errCode);
	}
	
	@Override
	public void addAudioPlayToList(AudioPlayLayout audioPlay){
		if(audioPlay != null){
			boolean bFind = false;
			for(int i = 0;i < this.audioPlays.size();i++){
				AudioPlayLayout tmpPlay = audioPlays.get(i);
				if(tmpPlay.equals(audioPlay)){
					bFind = true;
					break;
				}
			}
			
			if(bFind == false){
				audioPlays.add(audioPlay);
			}
		}
	}
	
	protected void stopAllAudioPlay(){
		for(int i = 0; i < this.audioPlays.size();i++){
			AudioPlayLayout tmpPlay = audioPlays.get(i);
			if(tmpPlay.isPlaying()){
				tmpPlay.stopPlay();
			}
		}
	}
	 
	 
	@Override
	public void add2RecycleList(ImageNetUtils imgUtil) {
		if(imgUtil != null)
		imgUtilList.add(imgUtil);
	}
    
    @Override
	public ImageNetUtils getExistedImgUtil(int w,int h) {
		ImageNetUtils ret = null;
		if(w > 0 && h > 0 && sharedImgUtilList != null && sharedImgUtilList.size() > 0){
			for(int i = 0;i < this.sharedImgUtilList.size();i++){
				ImageNetUtils sharedUtil = sharedImgUtilList.get(i);
				if(sharedUtil == null)
					continue;
				
				if(sharedUtil.IMG_SHOW_WIDTH == w && sharedUtil.IMG_SHOW_HEIGHT == h){
					ret = sharedUtil;
					MyLog.d(tag,"w:"+w+" h:"+h+" sharedImgUtilList-size:"+(sharedImgUtilList != null?sharedImgUtilList.size():0));
					MyLog.d(tag,"getExistedImgUtil ret:success");
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean addSharedImgUtil(ImageNetUtils imgUtil) {
		boolean ret = false;
		if(imgUtil != null){
			sharedImgUtilList.add(imgUtil);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Every loader is shut down before any is recycled, and an exception stops both loops, leaving
	 * the rest of the list untouched.
	 */
	protected void recycleImgs(){
		MyLog.d(tag,"into recycleImgs!");
		try{
			for(int i = 0;i < imgUtilList.size();i++){
				ImageNetUtils tmp = imgUtilList.get(i);
				if(tmp != null){
					tmp.shutDown();
				}
			}
			
			for(int i = 0;i < imgUtilList.size();i++){
				ImageNetUtils tmp = imgUtilList.get(i);
				if(tmp != null){
					tmp.recycle();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * For an activity hosted inside a parent activity, this climbs getParent() to the topmost
	 * activity and returns it. A standalone activity returns itself. showLoadDialog uses the
	 * result as the context for its dialog.
	 */
	public Context getPContext(){
		Context uiContext;
		Activity act = null;
		
		if(this.getParent() != null){
			act = this.getAcitivity();
			while(true){
				Activity p_act = act.getParent();
				if(p_act == null)break;
				act = p_act;
			}
			
			if(act == null)
				act = this.getAcitivity(); 
			
			uiContext = act;
		}else{
			uiContext = this.getAcitivity();
		}
		return uiContext;
	}
	
	
	/***菜单管理****/
   /**创建菜单*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean bKnownItem = true;
		Intent i;
		
		switch (item.getItemId()) {
		case R.id.opt_user_home:
			i = new Intent(this,UserHomeActivity.class);
			i.putExtra("user_start", true);
			this.startActivity(i);
			break;
		case R.id.opt_history:
			startActivity(new Intent(this,UserCsHistoryActivity.class));
			break;
		case R.id.opt_back_home:
			// The current screen finishes with the exit animation and then the menu activity
			// starts.
			this.finish();
			i = new Intent(this,HuashuoViewMenuActivity.class);
			startActivity(i);
			break;
		default:
			bKnownItem = false;
		}
		return bKnownItem;
	}
	
	
	public Class<?> getMyClass(){
		return this.getClass();
	}
	
	@Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
    }
    
    public void startActivityNoAnim(Intent intent) {
        // A request code of -1 makes the start behave as a plain start with no result, and calling
        // super avoids the overridden animated version.
        super.startActivityForResult(intent, -1);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
    }
    
    public void startActivityForResultNotAnim(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.e_left_in, R.anim.e_right_out);
    }
	
	//获取普通用户ID
	public void getIbgUdid(){   
		// Resolution goes in stages: shared preferences first, then the SD-card key-value store. A
		// udid of null or "0", or a null md5, counts as missing. A value from the SD store is
		// copied into the local database even when it is null.
		String udid = SharedPrefUtils.getInstance().getsUdid();
		String udidMd5 = SharedPrefUtils.getInstance().getSafeMd5();
		
		if(udid == null || udid.equals("0") || udidMd5 == null){
			SdKeyValueDb kvdb = new SdKeyValueDb(this.db_handler.getContext());
			udid = kvdb.queryOnlyValue(this.getString(R.string.device_tmp_user_udid));
			udidMd5 = kvdb.queryOnlyValue(this.getString(R.string.device_tmp_user_md5));
			
			db_handler.forceSaveKeyValue("ibg_udid",udid,"");
			MyLog.d(tag,"get device-tmp-udid from sd! udid:"+udid+" md5:"+udidMd5);
		}
		
		// If the udid is still missing, device identifiers are read here on the main thread, and
		// the server registration then runs on GetIbgUdidThread. Otherwise the known pair is kept
		// and the session id is fetched.
		if(udid == null || udid.equals("0") || udidMd5 == null){
			getAndroidDeviceId();
			getAndroidDeviceInfo();
			new GetIbgUdidThread().start();
		}else{
			ibg_udid = udid;
			safe_md5 = udidMd5;
			getSessionId();
		}
		
	}
	
	/**请求时对话框动作管理**/
	
	 public void showLoadDialog() {
		 // Any earlier dialog is closed first. show() runs 10 ms later on the field loadDialog, so
		 // if another call replaces the field in that time, only the newer dialog is shown.
		 this.hideLoadDialog();
		 
		 loadDialog = new MyProgressDialog(this.getPContext(), R.style.CustomProgressDialog);
		 new Handler().postDelayed(new Runnable(){
			 public void run(){
				 loadDialog.show();
			 }
		 },10);
	 }
	 
	 protected void hideLoadDialog() {
		 if (loadDialog != null){
			 loadDialog.dismiss();
			 loadDialog.cancel();
		 }
	 }
	 
	 /**
	  * Dismisses whichever dialog is in loadDialog one second later, even one created after this
	  * call.
	  */
	 public void delayHideLoadDialog(){
		 
		 //手动控制会显示的时间
		 baseHandler.postDelayed(new Runnable(){
			 public void run(){
				 if(loadDialog != null){
					 loadDialog.dismiss();
					 loadDialog.cancel();
				 }
		 	 }
		 },1000);
	 }
	 
	 class MyBroadcastReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				// Only ibg_udid is read again from preferences on a login broadcast; safe_md5 and
				// session_id keep their earlier values.
				if(action != null && action.equals(LOGIN_ACTION)){
					String old = ibg_udid;
					ibg_udid = SharedPrefUtils.getInstance().getsUdid();
					MyLog.d(tag,"login action-->reget:ibg_udid "+" old:"+old+" new:"+ibg_udid);
				}
			 }
       }
	 
	 /**
	  * Registered in onCreate and unregistered in onDestroy.
	  */
	 void bindLoginStatusBroadcastReceiver(){
		 LOGIN_ACTION = this.getResources().getString(R.string.user_login_status_action);
		 IntentFilter filter = new IntentFilter(LOGIN_ACTION);
	     registerReceiver(receiver, filter);
	 }
	 
	 @Override
	 public void onDestroy(){
		 MyLog.d(tag,"onDestroy():"+this);
		 recycleImgs();
		 
		 // Exceptions from unregistering are printed, so super.onDestroy still runs.
		 try{
			 unregisterReceiver(receiver);
			 unbindNotifyBroadcastReceiver();
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
		 super.onDestroy();
	 }
	 
	 /**IMEI号码获取管理**/
	 
	 class GetIbgUdidThread extends Thread{
			@Override
			public void run(){
				int iCnt = 0;
				while(iCnt <= 3){
					iCnt++;
					getAndroidDeviceId();
					getAndroidDeviceInfo();
					if(forceGetIbgUdid() == true) 
						break;
					 
					try{
						Thread.sleep(2000);
					}catch(Exception ex){
						;
					}
					MyLog.d(tag,"forceGetIbgUdid now!");
				}
			}
		}
	 
	
	 boolean forceGetIbgUdid(){
		 // A blocking HTTP POST, so it must run off the main thread, as GetIbgUdidThread does. The
		 // reply is validated and saved by dealUdidRetJson.
		 String url = httpUtil.getUrl(R.string.phone_user_udid_url);
		 
		 JSONObject json = null;
		 
         json = HttpPostJson.getJson(url, 
			 	    "imei", imei,"imsi",imsi,
		 	 		"serial_num", serialNum,
		 	 		"mac",mac,
		 	 		"android_id",androidId,
		 	 		"ibg_kind",ibg_kind,
		 	 		"ibg_ver",ibg_ver,
		 	 		"m",manufacturer,
		 	 		"model",deviceModel,
		 	 		"sdk_ver",sdk_ver,
		 	 		"module",module);
		 
		 return this.dealUdidRetJson(json);
	 }
	 
	 
	 /**
	  * The session id is stored only when the reply has ret true. It is inserted on first save and
	  * updated after that, so the database keeps one session_id row.
	  */
	 void saveSessionId(JSONObject json){
		 if(json != null){
			 try{
				 MyLog.d(tag,"session-id-json:"+json);
				 if(json != null && json.getBoolean("ret") == true){
					 session_id = json.getString("session_id");
					 if(db_handler.queryOnlyValue("session_id") == null)
						db_handler.saveKeyValue("session_id", session_id,"");
					 else
						db_handler.updateKeyValue("session_id", session_id, "");
				 }
			 }catch(Exception ex){
				 MyLog.d(tag,""+(ex != null?ex.getLocalizedMessage():"null"));
			 }
		 }
	 }
	 
	 void getSessionId(){
		 // The cached session id in preferences is used when present. Otherwise an asynchronous
		 // POST sends udid and safe_md5.
		 this.session_id = SharedPrefUtils.getInstance().getsId();
		 if(session_id == null){
			 String url = httpUtil.getUrl(R.string.get_sessionid_url);
			 asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
					@Override
					public void dealWithData(JSONObject json){
						// A "udid-err" flag is cleared before starting GetIbgUdidThread, so a
						// later reply is not taken for the same error. If that thread succeeds,
						// dealUdidRetJson calls getSessionId again.
						if(asyn.errorFlag != null && asyn.errorFlag.equals("udid-err")){
							asyn.errorFlag = null;
							new GetIbgUdidThread().start();//如果证明失败，则重新获取udid
						}else{
							saveSessionId(json);
						}
					}
				},"udid",ibg_udid,"safe_md5",this.safe_md5);
		 }
	 }
	 
	 
	 boolean dealUdidRetJson(JSONObject json){
		 // Returns true only when the reply has ret true, a udid that MyFormat.isNumber accepts
		 // and a non-empty safe_md5. A missing "udid", "safe_md5" or "ret" key makes getString or
		 // getBoolean throw, and the exception is logged with false returned.
		 boolean ret = false;
		 if(json != null){
			 try{
				 String ibg_udid = json.getString("udid");
				 String md5 = json.getString("safe_md5");
				 
				 MyLog.d(tag,"dealUdidRetJson:"+ibg_udid);
				 MyLog.d(tag,"dealUdidRetJson-ret:"+json.getString("ret"));
				 
				 if(json.getBoolean("ret")){
					 
					if(ibg_udid  == null || MyFormat.isNumber(ibg_udid) == false || 
						        md5 == null || md5.length() <= 0)
			    	   {
						 ; //验证暂不通过
			    	   }else{
					 
			    		   	 //验证通过
			    		     //设备上未保存临时udid时，则保存一份
			    		     
			    		     db_handler.forceSaveKeyValue("ibg_udid",ibg_udid,"");
			    		     db_handler.forceSaveKeyValue("safe_md5",md5,"");
			    		     
			    		     // The device-level copies are written to both the local database and
			    		     // the SD-card store only when either key is missing locally, so an
			    		     // existing device udid is not overwritten.
			    		     if(db_handler.queryKeyValue(this.getString(R.string.device_tmp_user_udid)) == null ||
			    		    	db_handler.queryKeyValue(this.getString(R.string.device_tmp_user_md5)) == null){
			    		    	 //设备上不存在 
			    		    	 MyLog.d(tag,"save device-tmp-udid:"+ibg_udid+" md5:"+md5);
			    		    	 
			    		    	 db_handler.forceSaveKeyValue(this.getString(R.string.device_tmp_user_udid), ibg_udid, "");
			    		    	 db_handler.forceSaveKeyValue(this.getString(R.string.device_tmp_user_md5), md5, "");
			    		    	 
			    		    	 SdKeyValueDb kvdb = new SdKeyValueDb(db_handler.getContext());
			    		    	 kvdb.forceSaveKeyValue(this.getString(R.string.device_tmp_user_udid), ibg_udid, "");
			    		    	 kvdb.forceSaveKeyValue(this.getString(R.string.device_tmp_user_md5), md5, "");
			    		     }
			    		     
			    		     this.ibg_udid = ibg_udid;
			    		     safe_md5 = md5;
			    		     getSessionId();
			    		     ret = true;
			    	   }
				 }else{
					 MyLog.d(tag,"dealUdidRetJson-failed-msg:"+json.getString("msg"));
				 }
			 }catch(Exception ex){
				 MyLog.d(tag,""+ex.getLocalizedMessage());
			 }
		 }
		 
		 return ret;
	 }
	 

	public void getAndroidDeviceId(){
		// The identifiers filled in here are the fields that forceGetIbgUdid posts to the server.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		imei  = telephonyManager.getDeviceId(); 
		imsi  = telephonyManager.getSubscriberId(); 
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		try{
			// SystemProperties is reached by reflection and read through get(key, default), with
			// "unknown" as the default.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get",String.class,String.class);
			serialNum = (String)(get.invoke(c, "ro.serialno", "unknown" ));
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		try{
			Class myclass = Class.forName("android.os.SystemProperties");   
            Method[] methods = myclass.getMethods();   
            Object[] params = new Object[]{new String("ro.serialno"),new String("Unknown")};   
            
            serialNum2 = (String)methods[2].invoke(myclass, params);   
            
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		MyLog.d(tag,"imei:"+imei+", imsi:"+imsi+" serialNum1:"+serialNum+",serialNum2:"+serialNum2+"androidId:"+androidId);  

		// serialNum2 is used only when the first lookup gave null or its "unknown" default.
		if(serialNum == null || serialNum.equals("unknown"))
			serialNum = serialNum2;
	}
	
	protected void getAndroidDeviceInfo(){
		 
		// These fields describe the app build and the device, and forceGetIbgUdid sends them with
		// the identifiers.
		ibg_kind = this.getResources().getString(R.string.ibg_kind);
		ibg_ver  = this.getResources().getString(R.string.version);
         
		manufacturer = DeviceTools.getManufacturer();
		deviceModel = DeviceTools.getModel();
		sdk_ver = "" + DeviceTools.getSdkVersion();
		
		module = ""+DeviceTools.getDeviceModule();
	}
	
	/**
	 * Empty hook called in onCreate before the udid lookup; subclasses override it.
	 */
	protected void saveHostAndUrls(){
	}
	
	public boolean exitApp() {
		// A second press within back_press_time milliseconds finishes the screen and returns true.
		// For example, with a limit of 2000, presses at t and t+1500 exit. A second press at
		// t+2500 shows the tip again and restarts the timer from t+2500.
		boolean bRet = false;
		
		if ((System.currentTimeMillis() - exitTime) > (this.getResources().getInteger(R.integer.back_press_time))) {
			Toast.makeText(this, this.getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			this.finish();
			bRet = true;
		}
		return bRet;
	}
	
	@Override
	public void onBackPressed(){
		//吞掉返回时抛出的异常
		try{
			// Any Throwable from the default back handling is printed instead of crashing the app.
			super.onBackPressed();
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
    public Bitmap getRemoteBitmap(String img_id){
    	// Builds an http URL from the server path, the configured image path and the id, then
    	// fetches on the caller's thread.
    	String url = "http://" + httpUtil.getServerPath() + REMOTE_IMG_URL + "?id=" + img_id;
    	MyLog.d(tag,"url:"+url);//图片路径
    	Bitmap tmpBm;
    	
    	// A null id or "0" takes DEFAULT_IMG, and so does a failed fetch. Because DEFAULT_IMG is
    	// non-null, an id of "0" also reaches the save branch and is written as 0.jpg.
    	if(img_id == null ||img_id.equals("0")){
    	    tmpBm = DEFAULT_IMG;
    	}else{
    		tmpBm =  new HttpImage().getRemoteBitmap(url);
    	}
    	
	    if(tmpBm == null){
			tmpBm = DEFAULT_IMG;
			MyLog.d(tag,"load img from mem shop-default.jpg!");
		}else{
			MyLog.d(tag,"save img from network into sd card!");
			String path = FileIO.getInstance(this).getSelnotiaImgPath();
			if(path == null){
				MyLog.d(tag,"sd card not mount,and not save the img to sd card!");
			}else{
				try{
					String saveFileName = FileIO.getInstance(this).getSelnotiaImgPath()+"/"+img_id+".jpg";
					FileOutputStream out = new FileOutputStream(new File(saveFileName));
					// Saves as JPEG at quality 60 under <img_id>.jpg, the file name
					// getBitmapFromImgidNotCut later finds on the SD card.
					tmpBm.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.close();
				}catch(Exception ex){
					MyLog.d(tag,""+(ex != null?ex.getLocalizedMessage():"null"));
				}
			}
		}
    	
    	return tmpBm;
	}
    
	public Bitmap getBitmapFromImgidNotCut(String img_id,SelnotiaLoadImageCallback callback){
		
		// A null or non-numeric id is treated as "0", the id of the default image.
		if(img_id == null || !MyFormat.isNumber(img_id)){
			img_id = "0";
		}
		
		File imgFile = FileIO.getInstance(this).getSelnotiaImgFromSdk(img_id, "jpg");
		Bitmap tmpBm = null;
		
		try{
			// A cached file is decoded directly. Otherwise, when network loading is off or the SD
			// card is not mounted, DEFAULT_IMG is returned. Only when network loading is off and
			// the card is mounted does a background download start. In every other case the image
			// is fetched synchronously through getRemoteBitmap.
			if(imgFile != null){
			 
				MyLog.d(tag,"load img from sd card");
				FileInputStream in = new FileInputStream(imgFile);
				try{
					tmpBm = BitmapFactory.decodeStream(in);
				}finally{
					in.close();
				}
			}else{
				//图片库没有该文件，再判断一次网络是否有效
				
				if(this.bNotLoadFromNetWork == true || !FileIO.isSdCardMount()){
		  			MyLog.d(tag,"sd card not mount,and ret the default-img!");
		  			if(this.bNotLoadFromNetWork == true && FileIO.isSdCardMount()){//如果有sd卡，则从网络加载数据到sd卡上
		  				//开启一个线程从网路加载
						new GetImgFromNetworkThread(img_id,callback).start();
					}
					
					tmpBm = this.DEFAULT_IMG;
					
	  			}else{
	  				MyLog.d(tag,"load img from network!");
	  				tmpBm = getRemoteBitmap(img_id);
	  			}
			}
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
		
		return tmpBm;
	}

	public Bitmap getBitmapFromImgid(String img_id){
		// The loaded image is scaled to IMG_SHOW_WIDTH by IMG_SHOW_HEIGHT and then given corners
		// of radius IMG_ROUND_PIX. Null is returned only when loading produced no bitmap.
		Bitmap bmFinal = null;
		Bitmap tmpBm = this.getBitmapFromImgidNotCut(img_id, null);
		if(tmpBm != null){
			tmpBm  = ImageTools.createBitmapBySize(tmpBm,IMG_SHOW_WIDTH,IMG_SHOW_HEIGHT);
		    bmFinal = ImageTools.toRoundCorner(tmpBm,IMG_ROUND_PIX);
		}
		
		return bmFinal;
	}
	
	public Bitmap getBitmapFromImgid(String img_id,SelnotiaLoadImageCallback callback){
		// Same as the one-argument form, but the callback receives the image if a background
		// download is started.
		Bitmap bmFinal = null;
		Bitmap tmpBm = this.getBitmapFromImgidNotCut(img_id, callback);
		if(tmpBm == null){
			;
		}else{
			tmpBm  = ImageTools.createBitmapBySize(tmpBm,IMG_SHOW_WIDTH,IMG_SHOW_HEIGHT);
		    bmFinal = ImageTools.toRoundCorner(tmpBm,IMG_ROUND_PIX);
		}
		
		return bmFinal;
	}

	/**
	 * Downloads one image off the UI thread; getRemoteBitmap also saves it to the SD card, so
	 * later calls find it there.
	 */
	class GetImgFromNetworkThread extends Thread{
		SelnotiaLoadImageCallback callback = null;
		String img_id = null;
		
		public GetImgFromNetworkThread(String imgid){
			img_id = imgid;
		}
		
		public GetImgFromNetworkThread(String imgid,SelnotiaLoadImageCallback callback){
			this.img_id = imgid;
			this.callback = callback;
		}
		
		@Override
		public void run(){
			  MyLog.d(tag,"GetImgFromNetworkThread start,and load img-id:"+this.img_id);
			  Bitmap bm = getRemoteBitmap(this.img_id);
			  String ret;
			  if(bm == null)
				  ret = "failed";
			  else 
				  ret = "success";
			  
			  // The result is handed to the main-thread handler, so the callback never runs on
			  // this thread.
			  updateDownImgUiHandler.post(new mUpdateDownImgsResults(callback,bm));
			  MyLog.d(tag,"GetImgFromNetworkThread start,and load img-id:"+img_id+" ret:"+ret);
		  }
	}
	

/**
 * Runs on the UI thread to deliver the downloaded bitmap, and does nothing when no callback was
 * given.
 */
class mUpdateDownImgsResults implements Runnable {
	SelnotiaLoadImageCallback callback = null;
	Bitmap bm = null;
	
	public mUpdateDownImgsResults(SelnotiaLoadImageCallback callback,Bitmap bmp){
		this.callback = callback;
		this.bm = bmp;
	}
	
	@Override
	public void run(){
	  if(callback != null)
		 callback.loadedImage(bm);
	}
}
	   
	/***通用函数管理区***/
    
    //强制打开某个ui组件的显示转态
    void opDialog(DialogInterface dialog,boolean closeAble){
      // Reflection writes closeAble into the mShowing field declared on the dialog's direct
      // superclass. If that class has no such field, the exception is printed and the dialog is
      // left as it was.
      try{
        Field field = dialog.getClass().getSuperclass()
                 .getDeclaredField("mShowing");
        field.setAccessible(true);
        field.set(dialog, closeAble);
      }catch(Exception e){
    	  e.printStackTrace();
      } 
    }
    
	//获取商户信息（从网络上获取）
		public JSONObject getShopInfoFromNetwork(String shop_id){
		// A blocking POST with the session id and udid. A reply with ret true is cached as
		// "shop_info:<shop_id>". A false ret or a parse error returns null.
		JSONObject ret = null;
		String url = httpUtil.getUrl(R.string.shop_info_url);
		MyLog.d(tag,"url:"+url);
		ret = HttpPostJson.getJson(url,
				   "s_id",session_id,
				   "s_udid",ibg_udid,
				   "shop_id",shop_id);
		
		if(ret != null){
			try{
				if(ret.getBoolean("ret")){
					String json_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
					if(json_info == null)
						this.db_handler.saveKeyValue("shop_info:"+shop_id,ret.toString(),"");
					else
						this.db_handler.updateKeyValue("shop_info:"+shop_id,ret.toString(),"");
				}else{
					ret = null;
				}
			}catch(Exception ex){
				 MyLog.d(tag,""+(ex != null?ex.getLocalizedMessage():"null"));
					ret = null;
			}
		}
		
		return ret;
	}
	
		public   String getShopNameFromCache(String shop_id,boolean bRemoteAble){
	      // Returns null when there is no shop info or the info has no "name" key.
	      String ret = null;
	      JSONObject info_json = this.getShopInfoFromCache(shop_id, bRemoteAble);
	      if(info_json != null){
	    	  try{
	    		  ret = info_json.getString("name");
	    	  }catch(Exception ex){
	    		  ;
	    	  }
	      }
	      return ret;
		}

		//获取商户信息（先从数据库取，取不到则从网络取）
		public JSONObject getShopInfoFromCache(String shop_id,boolean bRemoteAble){
			// A non-numeric shop id returns null at once.
			JSONObject ret = null;
			if(!MyFormat.isNumber(shop_id)){
				return ret;
			}
			
			ResultMap ret2 = new ResultMap();
			
			String shop_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
			
			// The cached row is used first. With bRemoteAble true, a missing or unparsable row is
			// fetched now on the caller's thread.
			if(shop_info == null && bRemoteAble){
				ret = getShopInfoFromNetwork(shop_id);
				
			}else if(shop_info != null){
				try{
					ret = new JSONObject(shop_info);
				}catch(Exception ex){
					if(bRemoteAble)
					  ret = getShopInfoFromNetwork(shop_id);
					else
					  ret = null;
				}
			}
			
			// With remote fetching off and nothing cached, null is returned now and
			// GetShopInfoThread fills the cache, so a later call can succeed.
			if(ret == null && bRemoteAble == false){
				new GetShopInfoThread(shop_id).start();
			}
			
			return ret;
		}
				
		/**
		 * Fetches shop info in the background. getShopInfoFromNetwork already caches a good reply,
		 * and saveShopInfoToCache writes the same JSON again.
		 */
		class GetShopInfoThread extends Thread{
			String shop_id = null;
			
			GetShopInfoThread(String shop_id){
			  this.shop_id = shop_id;		
			}
			
			@Override
			public void run(){
			   JSONObject json = getShopInfoFromNetwork(shop_id);
			   MyLog.d(tag,"into GetShopInfoThread-run! ret-json:"+json);
			   if(json != null){
				   saveShopInfoToCache(shop_id,json.toString());
			   }
			}
		}
		
		/**
		 * Inserts the row the first time and updates it after that, returning the database call's
		 * result.
		 */
		public boolean saveShopInfoToCache(String shop_id,String info){
			boolean ret = false;
			
			String json_info = db_handler.queryOnlyValue("shop_info:"+shop_id);
			if(json_info == null)
				ret = this.db_handler.saveKeyValue("shop_info:"+shop_id, info, "");
			else
				ret = this.db_handler.updateKeyValue("shop_info:"+shop_id, info, "");
			
			return ret;
		}
		
		 /**通用TitleLayout动作**/

		void bindNotifyBroadcastReceiver(){
			// user_start defaults to true, so the receiver is registered only when the starting
			// intent explicitly sets it to false. unbindNotifyBroadcastReceiver checks the same
			// extra, which keeps register and unregister paired.
			MyLog.d(tag,"into bindNotifyBroadcastReceiver!");
			boolean bUserStart = this.getIntent().getBooleanExtra("user_start", true);
			if(!bUserStart){	
				View titleLayout = findViewById(R.id.title_area);
				// A title view of another type gives null, and NewsNotifyBroadcastReceiver checks
				// for null before using it.
				this.ibgBase_titleLayout = titleLayout instanceof TitleLayout ? (TitleLayout)titleLayout:null;
				ibgBase_tabLayout = (TabColorLayout) findViewById(R.id.tab);//底部按钮
				
				IntentFilter f = new IntentFilter("notify-center:action");
				this.registerReceiver(this.ibgBase_newsNotifyReceiver, f);
			 }
		}
		
		void unbindNotifyBroadcastReceiver(){
			MyLog.d(tag,"into unbindNotifyBroadcastReceiver!");
			boolean bUserStart = this.getIntent().getBooleanExtra("user_start", true);
			if(!bUserStart){
				unregisterReceiver(ibgBase_newsNotifyReceiver);
		    }
		}
		
		/**
		 * On a notify-center broadcast, shows the sliding-menu button on whichever of the title
		 * and tab views were found, and only when the shared notify center reports news.
		 */
		class NewsNotifyBroadcastReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent){
				MyLog.d(tag,"newsNotifyReceiver-onReceive:"+HuashuoConfigure.notifyCenter);
				if(HuashuoConfigure.notifyCenter != null && HuashuoConfigure.notifyCenter.haveNews()){
					if(ibgBase_titleLayout != null)
						ibgBase_titleLayout.showSlidingMenuBtn();
					if(ibgBase_tabLayout != null)
						ibgBase_tabLayout.showSlidingMenuBtn();
				}
			 }
		}
}
