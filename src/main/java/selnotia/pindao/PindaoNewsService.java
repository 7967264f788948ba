/*
 * A background service that runs on a repeating alarm and fetches channel, feed, message and
 * friend-request counts from the server, turning them into status-bar notifications. onCreate
 * schedules the alarm that restarts the service, and each onStart posts a delayed Runnable that
 * builds the image helper, cache and parser and loads the channel list. It then calls
 * getUserStatusCnt unless the app was opened in the last ten seconds. The channel list in `list`
 * is shared state: the cache callback replaces it, updatePindaoCnt edits its items, and the
 * network handlers hand it back to the cache for redraw and saving.
 */
package selnotia.pindao;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.HuashuoViewActivity;
import selnotia.seldefen.HuashuoViewMenuActivity;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.net.NetApi;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.SharedSaveUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoNewsService extends Service {

    public String tag = "PindaoNewsService-TAG";
    PindaoInfoParser pindaoParser = null;
    PindaoInfoCacher pindaoCache= null;
    CommCutImgUtil imgUtil = null;
    Context context =null ;
    /**
     * Starts empty; it is replaced from the cache in onStart and again whenever
     * loadPindaoListCallback receives a fresh network list.
     */
    ArrayList<PindaoInfo> list = new ArrayList<PindaoInfo>();
    /**
     * Created fresh on every delayed onStart run; isAppStartNow, the notify methods and the
     * request methods read it, so they must only run after that Runnable has executed.
     */
    SelnotiaDb db_handler = null ;

  @Override
  public IBinder onBind(Intent intent) {
	// Start-only service; binding is not supported.
	return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(tag,"into onCreate");
    context = getApplicationContext();
    // Each alarm tick restarts this service through the PendingIntent and lands in onStart, which
    // is what drives the periodic polling.
    AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Intent i=new Intent(context,PindaoNewsService.class);
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent, so recreating the
    // service re-registers the schedule rather than keeping a stale one.
    PendingIntent pi=PendingIntent.getService(context, 0, i,PendingIntent.FLAG_CANCEL_CURRENT);
    // 30 minutes = 1000*60*30 = 1,800,000 ms, used both as the first delay and as the repeat
    // interval.
    long pindao_ivt = 1000*60*30;
    long now=System.currentTimeMillis()+pindao_ivt;
    // RTC (not RTC_WAKEUP) does not wake a sleeping device, and inexact repeating lets the system
    // batch the ticks, so a fire may come late.
    mgr.setInexactRepeating(AlarmManager.RTC,now, pindao_ivt, pi);
  }

  @Override
  public void onDestroy() {
	MyLog.d(tag,"into onDestroy");
  }

    @Override
    public void onStart(Intent intent, int startId) {
	// A null intent is skipped, so no polling happens on that start.
	if ( intent == null ) return ; 
	MyLog.d(tag," onStart!");
	context = getApplicationContext();
	// The Handler is created on the thread calling onStart, so the Runnable runs there one second
	// later, after the start call has returned.
	new Handler().postDelayed(new Runnable(){
	    @Override
	    public void run(){
		
		db_handler = new SelnotiaDb(context);
		// The image helper, cache and parser are built once per service instance and reused on
		// later alarm ticks; only the database handle is rebuilt each time.
		if ( imgUtil ==null ) {
		int pixel = 100;
		imgUtil = new CommCutImgUtil(PindaoNewsService.this,pixel,pixel);
		}
		imgUtil.IMG_ROUND_PIX = ScreenUtil.dip(context,10);
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);
		
		if ( pindaoCache == null ) {
		    pindaoCache = new PindaoInfoCacher(PindaoNewsService.this,
			    db_handler,imgUtil,false,loadPindaoListCallback,null);
		}

		if ( pindaoParser == null ) {
		    pindaoParser = new PindaoInfoParser(PindaoNewsService.this);
		}
		
		// The cached list is shown immediately; getNewPindaoList then loads from the network and,
		// through loadPindaoListCallback, swaps `list` for the new one.
		list = pindaoCache.getPindaoListFromCache();
		pindaoCache.getNewPindaoList();

		if ( checkHaveHuashuoPd() ) {
		}
		
		// When the app itself started within the last ten seconds, the status poll and its
		// notifications are skipped.
		boolean bStartNow = isAppStartNow();
		MyLog.d(tag,"isAppStartNow:"+bStartNow);

		if ( !bStartNow )
		getUserStatusCnt();

	    }
	}, 1000);
    }

    
    boolean isAppStartNow(){
	// Reads the timestamp in milliseconds stored under the app start key; a missing or non-numeric
	// value yields false.
	String val = db_handler.queryOnlyValue(HuashuoViewActivity.APP_START_TIME);
	boolean bRet = false;
	if ( MyFormat.isNumber(val) ) {
	    // Example: stored 1,000,000 and now 1,008,000 gives 1,010,000 >= 1,008,000, so true; at
	    // now 1,011,000 it is false.
	    long app_resume_t = Long.parseLong(val);
	    // started within the last 10 secs;
	    if ( app_resume_t+10*1000 >= System.currentTimeMillis() )
	    bRet = true;
	    else
		bRet = false;
	}
	return bRet;
    }

    /**
     * Callback bound to one channel item: when the image request completes, it stores the bitmap
     * as that item's drawable, or clears it when the load returned null.
     */
    class LoadImgFromNetwork implements SelnotiaLoadImageCallback {
	PindaoInfo info = null;
	public LoadImgFromNetwork(PindaoInfo info) {
	    this.info = info;
	}
	@Override
	public void loadedImage(Bitmap tm) {
	    if ( info != null ) {
		if ( tm == null )
		    info.img = null;
		else
		    info.img =new MyBitmapDrawable(tm);
	    }
	}
    };

    // if need invalide;
    boolean updatePindaoCnt(String id,int new_cnt,
	    String new_title,String new_img_id){
	boolean bRet = false;
	// Linear search; only items whose kind the parser accepts are compared by id, and the break
	// stops at the first match.
	for(int i=0;i<list.size(); i++){
	    PindaoInfo info  = list.get(i);
	    if ( pindaoParser.isHuashuoPd(info.kind) ) {
		if ( info.id != null && info.id.equals(id) ) {
		    // The count is written on every match, even when the method then returns false.
		    info.news_num = new_cnt;
		    
		    // need update;
		    // title change;
		    if ( info.title == null || !info.title.equals(new_title) ) {
			// A title change or an image id change marks the item as needing a redraw; a null
			// stored title or image id also counts as a change.
			bRet = true;
		    } else if ( info.img_id == null || !info.img_id.equals(new_img_id) ) {
			// img change;
			bRet = true;
		    } else { // all not change;
			bRet = false;
		    }
		    
		    // is img needed to refresh;
		    if ( bRet ) {
			// update img;
		      if ( new_title !=null )
			  info.title = new_title;
		      // The bitmap returned now is wrapped straight away, and the LoadImgFromNetwork
		      // callback later overwrites info.img with whatever bitmap it receives.
		      if ( new_img_id != null ) {
			info.img_id = new_img_id;
			info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id,
					    new LoadImgFromNetwork(info)));
		      }
		    }

		    break;
		}
	    }
	}
	// False when no item matched or when nothing visible changed.
	return bRet;
    }

    void notifyNews(String kind_id, int kindId,String kind,
	    String img_id, int cnt) {
	MyLog.d(tag,"into notifyNews: kind"+kind+" cnt:"+img_id);
	// One notification per channel: the id is kindId+12300, so kind 5 posts as 12305 and a later
	// count for the same kind replaces it.
	NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	 Bitmap bmp =null;
	 bmp = imgUtil.getBitmapFromImgid(img_id);

	Notification notif = new Notification(R.drawable.ic_launcher, "话说频道#"+kind+"#有了新的话题("+cnt+")",
		    System.currentTimeMillis()+200);

	Intent i=new Intent(this, LbbsMainCardListActivity.class);
	i.putExtra("kind_id", kind_id);
	i.putExtra("kind", kind);
	i.putExtra("notify",true);
	// kindId as the request code keeps each channel's PendingIntent separate, and
	// FLAG_UPDATE_CURRENT refreshes its extras on every new count.
	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), kindId, i,
		PendingIntent.FLAG_UPDATE_CURRENT);
	
	RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.pindao_news_layout);
	notif.setLatestEventInfo(getApplicationContext(), "频道动态",
		"话说频道#"+kind+"#有了新的话题("+cnt+")", contentIntent);
	// setLatestEventInfo is kept for the click intent, but its default layout is then replaced by
	// the custom RemoteViews.
	notif.contentView = contentView;
	if ( bmp != null )
	    contentView.setImageViewBitmap(R.id.logo,bmp);
	contentView.setTextViewText(R.id.kind,"#"+kind+"#");
	contentView.setTextViewText(R.id.info,"有了新的话题("+cnt+")，点击查看");
	// Auto-cancel removes the notification once the user taps it.
	notif.flags |= Notification.FLAG_AUTO_CANCEL;
 
	mNM.notify(kindId+12300, notif);
    }

    void notifyPindaoNewsCnt(int cnt) {
	if ( cnt > 0 ) {
	MyLog.d(tag,"into notifyPindaoNewsCnt cnt:"+cnt);
	NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	// parseInt on this value throws if the stored user id is not numeric; the callers run inside
	// try blocks that catch it.
	String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
	String img_id = db_handler.queryOnlyValue("user-img-id");
	String userName = db_handler.queryOnlyValue("user-name");
	if ( userName == null )
		userName = "";
	Bitmap bmp =null;
	 bmp = imgUtil.getBitmapFromImgid(img_id);
	Notification notif = new Notification(R.drawable.ic_launcher, "我的频道有了新话题("+cnt+")",
		    System.currentTimeMillis()+200);

	Intent i=new Intent(this, HuashuoViewActivity.class);

	i.putExtra("tab_id", "频道");
	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(ibg_udid), i,
		PendingIntent.FLAG_UPDATE_CURRENT);
	RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.pindao_news_layout);
	notif.setLatestEventInfo(getApplicationContext(), "我的频道有了新话题",
		"我的频道有了新话题("+cnt+")", contentIntent);
	notif.contentView = contentView;
	if ( bmp != null )
	    contentView.setImageViewBitmap(R.id.logo,bmp);
	contentView.setTextViewText(R.id.kind,userName+":");
	contentView.setTextViewText(R.id.info,"我的频道有了新话题("+cnt+")，点击查看");
	notif.flags |= Notification.FLAG_AUTO_CANCEL;

	// Id is user id times 100 (id 7 gives 700), which keeps it apart from the feed notification
	// (7) and the message notification (70).
	mNM.notify(Integer.parseInt(ibg_udid)*100, notif);
	}
    }
    
    void notifyNewFeedCnt(int cnt) {
	if ( cnt > 0 ) {
	MyLog.d(tag,"into notifyNewFeedCnt cnt:"+cnt);
	NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
	String img_id = db_handler.queryOnlyValue("user-img-id");
	String userName = db_handler.queryOnlyValue("user-name");
	if ( userName == null )
		userName = "";
	Bitmap bmp =null;
	bmp = imgUtil.getBitmapFromImgid(img_id);
	String app_name = context.getString(R.string.app_name);
	Notification notif = new Notification(R.drawable.ic_launcher, app_name+"有了新的动态("+cnt+")",
		    System.currentTimeMillis()+200);

	Intent i=new Intent(this, HuashuoViewMenuActivity.class);

	i.putExtra("tab_id", "动态");
	i.putExtra("feed_cnt", cnt);
	
	Context mContext = getApplicationContext();
	SharedSaveUtil saveUtil = new SharedSaveUtil(mContext,
		mContext.getResources().getString(R.string.pindao_feeds_sec));
	// Writes the key "feed_cnt:"+cnt with the count as its value (cnt 3 gives "feed_cnt:3" = 3)
	// four times, logging each result.
	for(int cU=0;cU<4; cU++){
	    boolean bRet = saveUtil.setSaveVal("feed_cnt:"+cnt, cnt);
	    MyLog.d(tag, "feed_cnt-"+cU+":"+cnt+" save-bRet:"+bRet);
	}

	// Request code is user id times 100, while the notification id below is the plain user id.
	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(ibg_udid)*100, i,
		PendingIntent.FLAG_UPDATE_CURRENT);
	RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.pindao_news_layout);
	notif.setLatestEventInfo(getApplicationContext(), "我关心的"+app_name+"动态",
		app_name+"有了新的动态("+cnt+")", contentIntent);
	notif.contentView = contentView;
	if ( bmp != null )
	    contentView.setImageViewBitmap(R.id.logo,bmp);
	contentView.setTextViewText(R.id.kind,userName+":");
	contentView.setTextViewText(R.id.info,"你有了新的动态("+cnt+")，点击查看");
	notif.flags |= Notification.FLAG_AUTO_CANCEL;

	mNM.notify(Integer.parseInt(ibg_udid), notif);
	}
    }
    

    void notifyMsgFriendNew(int msgNew,int freqCnt) {
	if ( msgNew+freqCnt > 0 ) {

	MyLog.d(tag,"into notifyNewFeedCnt msgNew:"+msgNew+"  freqCnt:"+freqCnt);

	NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
	String img_id = db_handler.queryOnlyValue("user-img-id");
	String userName = db_handler.queryOnlyValue("user-name");
	if ( userName == null )
		userName = "";
	Bitmap bmp =null;
	bmp = imgUtil.getBitmapFromImgid(img_id);

	String app_name = context.getString(R.string.app_name);

	String msg = "";
	// Text choice: both counts positive gives the combined text; only messages gives the message
	// text; every other case uses the friend-request text.
	if ( msgNew > 0 && freqCnt > 0 ) {
	    msg = app_name+"好友请求（"+freqCnt+"）、未读私信（"+msgNew+"）";
	}
	else if ( msgNew > 0 ) msg = app_name+"未读私信（"+msgNew+"），点击查看";

	else msg = app_name+"好友请求（"+freqCnt+"），点击查看";

	Notification notif = new Notification(R.drawable.ic_launcher, msg,
		    System.currentTimeMillis()+200);

	Intent i=new Intent(this, HuashuoViewMenuActivity.class);

	i.putExtra("tab_id", "朋友");
	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(ibg_udid), i,
		PendingIntent.FLAG_UPDATE_CURRENT);
	RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.pindao_news_layout);
	notif.setLatestEventInfo(getApplicationContext(), msg,
		msg, contentIntent);
	notif.contentView = contentView;
	if ( bmp != null )
	    contentView.setImageViewBitmap(R.id.logo,bmp);
	contentView.setTextViewText(R.id.kind,userName+":");
	contentView.setTextViewText(R.id.info,msg);
	notif.flags |= Notification.FLAG_AUTO_CANCEL;

	// Id is user id times 10, so a newer message/request count replaces the previous one.
	mNM.notify(Integer.parseInt(ibg_udid)*10, notif);
	}
    }

    void getPindaoNews(){
	NetApi api = new NetApi(context);
	api.setListener(new NetApi.NetApiListener(){
		@Override
		public boolean updateUi(JSONObject json) {
		    return false;
		}
		
		@Override
		public boolean processResult(JSONObject json) {
		     MyLog.d(tag, "getPindaoNews-json:"+json);
		     if ( json != null ) {
			 // Once one item reports a change, later items in the loop are no longer passed to
			 // updatePindaoCnt, so their counts stay unchanged.
			 boolean bNeedInvalid = false ;
			 try {
			     JSONArray list = json.getJSONArray("list");
			     if ( list != null && list.length() > 0 ) {
				 for(int cU=0;cU<list.length();cU++){
				     JSONObject tmp = list.getJSONObject(cU);
				     String kind_id= tmp.getString("kind_id");
				     // kind_id is read both as a string for matching and extras and as an int for
				     // notification ids; a non-numeric id throws and ends the loop through the
				     // catch.
				     int kindId = tmp.getInt("kind_id");
				     int cnt = tmp.getInt("cnt");
				     String title = tmp.getString("title");
				     String img_id = tmp.getString("img_id");
				     if ( cnt > 0 ) {
					 notifyNews(kind_id,kindId,title,img_id,cnt);
				     }
				     if ( !bNeedInvalid ) {
					 bNeedInvalid = updatePindaoCnt(kind_id,cnt,title,img_id);
					 if ( bNeedInvalid )
					     MyLog.d(tag,"need invalide pindao-item:title:"+title
					      +" img_id:"+img_id);
				     }
				 }
			     }
			 } catch (Exception ex) {
			     ex.printStackTrace();
			 }
			 if ( bNeedInvalid ) {
			     // The JSONArray `list` is scoped to the try block, so `list` here is the
			     // service's ArrayList field, handed back to the cache to redraw and save.
			     pindaoCache.invalidPindaoList(list);
			     pindaoCache.savePindaoListToNetWork();
			 }
		     }
		    return false;
		}
		
		@Override
		public void preLoad() {
		  }

		});
	// Posts the stored user id to the channel news endpoint; the listener handles the reply.
	api.postApi(R.string.pindao_news_url, new Object[]{"uid",db_handler.queryOnlyValue("ibg_udid"),});
    }
    
    /**
     * Same request and parsing as getPindaoNews, but the positive counts are summed into one
     * notification instead of one per channel.
     */
    void getPindaoNewPosts(){
	NetApi api = new NetApi(context);
	api.setListener(new NetApi.NetApiListener(){
		@Override
		public boolean updateUi(JSONObject json) {
		    return false;
		}
		
		@Override
		public boolean processResult(JSONObject json) {
		     MyLog.d(tag, "getPindaoNews-json:"+json);
		     if ( json != null ) {
			 int iCnt = 0;
			 boolean bNeedInvalid = false ;
			 try {
			     JSONArray list = json.getJSONArray("list");
			     if ( list != null && list.length() > 0 ) {
				 for(int cU=0;cU<list.length();cU++){
				     JSONObject tmp = list.getJSONObject(cU);
				     String kind_id= tmp.getString("kind_id");
				     int kindId = tmp.getInt("kind_id");
				     int cnt = tmp.getInt("cnt");
				     String title = tmp.getString("title");
				     String img_id = tmp.getString("img_id");
				     if ( cnt > 0 ) {
					 // Example: counts 2, 0 and 3 give iCnt 5; zero and negative counts are left
					 // out.
					 iCnt += cnt;
				     }
				     if ( !bNeedInvalid ) {
					 bNeedInvalid = updatePindaoCnt(kind_id,cnt,title,img_id);
					 if ( bNeedInvalid )
					     MyLog.d(tag,"need invalide pindao-item:title:"+title
						     +" img_id:"+img_id);
				     }
				 }
			     }
			 } catch (Exception ex) {
			     ex.printStackTrace();
			 }
			 if ( bNeedInvalid ) {
			     pindaoCache.invalidPindaoList(list);
			     pindaoCache.savePindaoListToNetWork();
			 }
			 // Called even when the sum is 0; notifyPindaoNewsCnt then posts nothing.
			 notifyPindaoNewsCnt(iCnt);
		     }
		    return false;
		}
		
		@Override
		public void preLoad() {
		  }

		});
	api.postApi(R.string.pindao_news_url, new Object[]{"uid",db_handler.queryOnlyValue("ibg_udid"),});
    }
    

    void getUserFeedsCnt(){
	NetApi api = new NetApi(context);
	api.setListener(new NetApi.NetApiListener(){
		@Override
		public boolean updateUi(JSONObject json) {
		    return false;
		}
		
		@Override
		public boolean processResult(JSONObject json) {
		     MyLog.d(tag, "getUserFeedsCnt-json:"+json);
		     if ( json != null && json != null ) {
			 try {
			    if ( json.getBoolean("ret") ) {
				int iCnt = json.getInt("cnt");
				    notifyNewFeedCnt(iCnt);
			    }
			 } catch (Exception ex) {
			     ex.printStackTrace();
			 }
		     }
		    return false;
		}
		
		@Override
		public void preLoad() {
		  }

		});
	String uid = db_handler.queryOnlyValue("ibg_udid");
	// No request is sent unless the user id is numeric and not "0".
	if ( MyFormat.isNumber(uid) && !uid.equals("0") ) 
	    api.postApi(R.string.userfeeds_unread_cnt_url,
		new Object[]{"uid",uid,});
    }

    void getUserStatusCnt(){
	NetApi api = new NetApi(context);
	api.setListener(new NetApi.NetApiListener(){
		@Override
		public boolean updateUi(JSONObject json) {
		    return false;
		}
		
		@Override
		public boolean processResult(JSONObject json) {
		     MyLog.d(tag, "getUserFeedsCnt-json:"+json);
		     if ( json != null ) {
			 try {
			    // Messages and the feed count are parsed in separate try blocks, so a missing
			    // umsg_new or freq_cnt does not stop the feed_cnt notification.
			    if ( json != null ) {
			    if ( json.getBoolean("ret") ) {
				int umsg_new = json.getInt("umsg_new");
				int freq_cnt = json.getInt("freq_cnt");
				notifyMsgFriendNew(umsg_new,freq_cnt);
			    }
			    }
			 } catch (Exception ex) {
			     ex.printStackTrace();
			 }
			 try {
			     // feed_cnt is optional in the reply; has() avoids an exception when it is absent.
			     if ( json != null && json.has("feed_cnt") ) {
				 int iCnt = json.getInt("feed_cnt");
				 notifyNewFeedCnt(iCnt);
			    }
			 } catch (Exception ex) {
			     ex.printStackTrace();
			 }
		     }
		    return false;
		}
		
		@Override
		public void preLoad() {
		  }

		});
	String uid = db_handler.queryOnlyValue("ibg_udid");
	if ( MyFormat.isNumber(uid) && !uid.equals("0") ) 
	    api.postApi(R.string.user_status_all_url,
		new Object[]{"uid",uid,});
    }

    /**
     * True as soon as any item in the current list has a kind the parser accepts; a null or empty
     * list gives false.
     */
    boolean checkHaveHuashuoPd() {
	boolean bRet = false;
	MyLog.d(tag,"into checkHaveHuashuoPd: list-size:"+(list!=null?list.size(): 0));
	for(int i=0;list != null && i<list.size(); i++){
	    PindaoInfo info = list.get(i);
	    if ( pindaoParser.isHuashuoPd(info.kind) ) {
		MyLog.d(tag,"into checkHaveHuashuoPd: ret:true;");
		bRet = true;
		break;
	    }
	}
	return bRet;
    }

    /**
     * Built as a field initializer, so it exists before onStart passes it to the cache; on load it
     * replaces the shared list reference outright.
     */
    PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new
	PindaoInfoCacher.LoadNetworkPindaoListCallback() {
	    @Override
	    public void loadFinished(ArrayList<PindaoInfo> list) {
		PindaoNewsService.this.list = list;
		MyLog.d(tag,"LoadNetworkPindaoListCallback list-size:"+list.size());
	    }
	};
  
}
