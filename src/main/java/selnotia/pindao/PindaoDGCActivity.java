/*
 * Shows the user's "huashuo_pd" channels as a list sorted by activity and merges per-channel
 * new-post and feed counts from a network call into the cached channel data. onCreate builds the
 * parser, cacher, image helper and recommended-count query in one BackTask runnable, then in the
 * other wires the list and calls getPindaoNews, whose result goes through updatePindaoCnt and is
 * saved back through the cacher when anything changed. Two broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, re-run the same reload or redraw paths. emOpFlag and
 * emOpFlag2 record the user's last step (opening a channel, the add page, or none), and the
 * response handler and refresh receiver read them to choose between rebuilding the sorted list and
 * only redrawing it.
 */
package selnotia.pindao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.dfmh.DFMHPindaoJiaAttentionActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyLog;
import selnotia.widget.HuashuoMainImagePreview2;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoDGCActivity extends SelnotiaBaseActivity 
implements PindaoInfoCacher.ImageChangeLisenter{

	public static String tag = "PindaoDGCActivity-TAG";
	
	/**
	 * list holds every cached channel; huashuoPdList is the filtered, sorted subset that backs the
	 * adapter, and item clicks index into it by row position.
	 */
	PindaoInfoParser  pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	ArrayList<PindaoInfo> list = null;
	ArrayList<PindaoInfo> huashuoPdList = null;
	
	ListView listView = null;
	TextView pdTips = null;
	
	CommCutImgUtil imgUtil = null;
	
	double gps_lng, gps_lat;
	
	/**
	 * All four share db_handler: api runs the news-count call, cacheApi is handed to the cacher,
	 * tjApi to the recommended-count query, and netApi serves the tab-list call and the UI post of
	 * the recommended tip.
	 */
	NetApi netApi = null;
	NetApi cacheApi = null;
	NetApi api = null;
	NetApi tjApi = null;
	/**
	 * INTO_PD marks that a channel was just opened, INTO_ADD that the add page was opened,
	 * INTO_TAB that neither is pending; INTO_PD2 is not set anywhere in this class.
	 */
	enum OP_KIND {INTO_PD,INTO_PD2, INTO_ADD,INTO_TAB};

	OP_KIND emOpFlag = OP_KIND.INTO_ADD;
	OP_KIND emOpFlag2 = OP_KIND.INTO_TAB;
	
	TitleSimpleLayout titleLayout = null;
	
	/**
	 * When the cacher reports the network channel list as loaded, the list is reloaded from cache
	 * and rebuilt, and a toast reports that the channel list cloud sync succeeded.
	 */
	PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback(){

		@Override
		public void loadFinished(ArrayList<PindaoInfo> list) {
			refreshData();
			Toast.makeText(PindaoDGCActivity.this, "云同步频道列表成功", Toast.LENGTH_SHORT).show();
		}
		
	};
	
	PindaoTjPdUtil tjpd = null;
	/**
	 * Only a positive count shows the tip; its text contains "推荐频道", which showStatus checks
	 * before making the tip open the recommended-channel page.
	 */
	PindaoTjPdUtil.TjPdCntCallback showTjPdCnt = new PindaoTjPdUtil.TjPdCntCallback (){
		public void run(final int cnt) {
			if(cnt > 0){
				netApi.updateUiHandler.post(new Runnable(){

					@Override
					public void run() {
						showStatus("新增"+cnt+"个推荐频道，点击查看");
					}
					
				});
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dgc_pd_list);
		
		initTitleArea();
		emOpFlag = OP_KIND.INTO_TAB;
		
		netApi = new NetApi(db_handler);
		api = new NetApi(db_handler);
		api.setProcessDataOnThread(true);
		cacheApi = new NetApi(db_handler);
		tjApi = new NetApi(db_handler);
		
		// Channel images are cut to 120 by 120.
		imgUtil = new CommCutImgUtil(this,120,120);
		
		BackTask loadTask = new BackTask(
				 				new Runnable(){

									@Override
									public void run() {
										imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_nature);
										pindaoParser = new PindaoInfoParser(PindaoDGCActivity.this);
										
										pindaoCache = new PindaoInfoCacher(cacheApi, 
												db_handler, imgUtil,true,
												loadPindaoListCallback, 
												PindaoDGCActivity.this);
										pindaoCache.setShowToast(false);
										// The cached list is read first so rows can be shown
										// before the network list arrives; getNewPindaoList's
										// completion reaches loadPindaoListCallback, which reloads
										// from cache.
										list = pindaoCache.getPindaoListFromCache();
									    pindaoCache.getNewPindaoList();
									    
									    tjpd = new PindaoTjPdUtil(tjApi,showTjPdCnt);
									    tjpd.queryTjPdCnt();
									    
									    DGCPindaoJiaActivity.getPindaoTabList(netApi, null);
									}
				 				},
								new Runnable(){

									@Override
									public void run() {
										// initWidget has to run before setPdListView, because
										// setPdListView only attaches the adapter when listView is
										// non-null.
										initWidget();
										
										BackTask taskNews = new BackTask(
												new Runnable(){

													@Override
													public void run() {
														setPdListView();
														getPindaoNews();
													}
						 			 	
												},null);
										taskNews.execute(new String[0]);
									}
							
				 				});
		loadTask.execute(new String[0]);
		
		bindBroadcastReceiver();
		bindLoginStatusBroadcastReceiver();
	}
	
	/**
	 * Returns null until initTitleArea has set titleLayout.
	 */
	public PortalInfo getPortalInfo(){
		return titleLayout == null?null:CSInnerPage.getPortalInfo("频道");	
	}
	
	void initTitleArea(){
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PindaoDGCActivity.this,
						DFMHPindaoJiaAttentionActivity.class);
				startActivity(i);
				// Marking both flags INTO_ADD makes the next refresh broadcast reload the list
				// from cache instead of only redrawing it.
				emOpFlag = emOpFlag2 = OP_KIND.INTO_ADD;
			}
			
		});
		titleLayout.setOPDrawable(R.drawable.dgc_title_jia_selector);
		titleLayout.setVisiable(false, true);
		titleLayout.setTitle(getString(R.string.dgc_pd_title));
	}
	
	public void initWidget(){
		pdTips =  (TextView)findViewById(R.id.pindao_tips);
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
						// arg2 is the row position, which matches huashuoPdList because the
						// adapter is built from that same list.
						final PindaoInfo info = huashuoPdList.get(arg2);
						
						Intent i = pindaoParser.getPindaoInfoIntent(info);
						if( i != null )
							startActivity(i);
						
						// With INTO_PD set, the next news response only redraws, so rows keep
						// their order while the opened channel's counters reset.
						emOpFlag = OP_KIND.INTO_PD;
						emOpFlag2 = OP_KIND.INTO_PD;
						
						// clear the counters of the opened channel, then reload the news counts
						uiUpdateHandle.postDelayed(
								new Runnable(){
									@Override
									public void run() {
										info.news_num = 0;
										info.feeds_num = 0;
										notifyDataChanged();
									}
								},100
						);
						
						// Runs after the 100 ms counter reset, so the row first shows no counter
						// and the server counts then overwrite it.
						uiUpdateHandle.postDelayed(
								new Runnable(){
									@Override
									public void run() {
										getPindaoNews();
									}
								},200
						);
					}
		});
	}
	
	/**
	 * Null tips are ignored; pdTips is looked up here because the recommended-count callback can
	 * arrive before initWidget has run.
	 */
	public void showStatus(String tips){
		if(tips != null){
			if(pdTips == null)
				pdTips = (TextView)findViewById(R.id.pindao_tips);
			
			pdTips.setText(tips); 
			pdTips.setVisibility(View.VISIBLE);
			pdTips.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			if(tips.indexOf("推荐频道") >= 0){
				pdTips.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PindaoDGCActivity.this,PindaoTjActivity.class);
						startActivity(intent);
						pdTips.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	// Updates the counters of the matching channel; returns true when its title, image or location changed
	boolean updatePindaoCnt(JSONObject json,String id,int cnt,int fcnt,String title,
			String img_id, String jsonStr){
		// Only the first huashuo_pd entry whose id equals id is updated; its counters are always
		// overwritten, even when nothing else changed.
		boolean bRet = false;
	
		for(int i = 0; i < list.size(); i++){
			PindaoInfo info = list.get(i);
			
			if(PindaoInfoParser.isHuashuoPd(info.kind) && info.id != null 
					&& info.id.equals(id)){
				
				info.news_num = cnt;
				info.feeds_num  = fcnt;

				MyLog.d(tag, "info.news_num: " + info.news_num);
				
				// Missing coordinates read as 0 through getJsonDouble, so an entry and a response
				// that both lack lng and lat count as unchanged.
				double gps_lng = getJsonDouble(json,"lng");
				double old_lng = getJsonDouble(info.param,"lng");
				
				double gps_lat = getJsonDouble(json, "lat");
				double old_lat = getJsonDouble(info.param,"lat");
				
				boolean bImgChanged = false;
				// A null stored title or img_id always counts as changed; e.g. equal titles and
				// coordinates but img_id "a" stored and "b" received gives true, replaces img_id
				// and reloads the image.
				if( (info.title != null && info.title.equals(title)) && 
						(info.img_id != null && info.img_id.equals(img_id)) && 
						(gps_lng==old_lng && gps_lat==old_lat) ){
					
					bImgChanged= false;
				}else{
					bImgChanged= true;
				}

				if(bImgChanged){
					if(title != null)
						info.title = title;
					
					if(img_id != null  ){
						info.img_id = img_id;

						// The image is looked up through imgUtil, and LoadImgFromNetwork replaces
						// info.img once the bitmap arrives.
						info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id,
								new LoadImgFromNetwork(info)));
					}
					
					if((gps_lng!=old_lng || gps_lat!=old_lat)){
						// Any exception from the puts, including a null param, is swallowed and
						// leaves the old coordinates in place.
						try{
							info.param.put("lng", gps_lng);
							info.param.put("lat", gps_lat);
						}catch(Exception ex){
							
						}
						
					}
				}
				// The caller uses this to decide whether the list must be invalidated and saved.
				bRet = bImgChanged;
				break;
			}
		}
		
		return bRet;
	}

	@Override
	public void imageChanged(PindaoInfo info) {
		MyLog.d(tag,"into imageChanged:" + (info!=null?info.title:null));
	
		notifyDataChanged();
		
	}
	
	void notifyDataChanged(){
		
		// Posted through api's UI handler; does nothing if the list view or its adapter does not
		// exist yet, and the cast relies on setPdListView being the only place an adapter is set.
		api.updateUiHandler.post(new Runnable(){
			@Override
			public void run() {
				if(listView != null){
					DGCPindaoAdapter adapter = (DGCPindaoAdapter)listView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
			
		});
	}
	
	double getJsonDouble(JSONObject json,String key){
		// Returns 0 for a null json, null key, missing key or a value getDouble rejects.
		double d = 0;
		
		if(json != null && key != null && json.has(key)){
			try{
				d = json.getDouble(key);
			}catch(Exception ex) {}
		}
		
		return d;
	}
	
	void getPindaoNews(){
		MyLog.e(tag,"into getPindaoNews!");
		
		// The listener is replaced on every call; the request sends ibg_udid as "uid".
		api.setListener(new NetApi.NetApiListener(){
			@Override
			public boolean updateUi(JSONObject json) {
				return false;
			}

			@Override
			public boolean processResult(JSONObject json) {
				if(json != null){
					boolean bNeedInvalid = false;

					try {
						// Needs "ret" true and a "list" array; any other response is only logged.
						if( json.getBoolean("ret") && json.has("list")){
							JSONArray list = json.getJSONArray("list");
							if(list != null && list.length() > 0){
								
								for(int i = 0; i < list.length(); i++){
									boolean bNeedInvalid0 = false;

									JSONObject tmp = list.getJSONObject(i);
									// kind_id, cnt, title and img_id are required: a missing one
									// throws, skips the rest of the array, and changes already
									// found are still saved below.
									String kind_id = tmp.getString("kind_id");
									int cnt = tmp.getInt("cnt");
									
									int fc = 0;
									try{
										// fcnt is optional and defaults to 0.
										fc = tmp.getInt("fcnt");
									}catch(Exception ex) {}
									
									String title = tmp.getString("title");
									String img_id = tmp.getString("img_id");
									
									bNeedInvalid0 = updatePindaoCnt(tmp,kind_id,cnt,fc,title,
											img_id,tmp.toString());
						
									if(bNeedInvalid0){
										MyLog.d(tag,"need invalide pindao-item:title:"+title+" img_id:"+img_id);
									}
									bNeedInvalid |= bNeedInvalid0;
									
								}
							}
						}else{
							MyLog.d(tag,"getPindaoNews-processResult-json:" + json);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Saving happens only when at least one entry changed title, image or
					// coordinates.
					if(bNeedInvalid){
						pindaoCache.invalidPindaoList(list);
						pindaoCache.savePindaoListToNetWork();
					}
					
					// Unless a channel was just opened, the list is rebuilt and re-sorted;
					// otherwise only redrawn, and emOpFlag2 is reset so the following response
					// rebuilds again.
					if(emOpFlag != OP_KIND.INTO_PD && emOpFlag2 != OP_KIND.INTO_PD ){
						setPdListView();
					}else{
						notifyDataChanged();
						emOpFlag2 = OP_KIND.INTO_TAB;
					}
				}
				return false;
			}

			@Override
			public void preLoad() {
				
			}
			
		});
		
		api.postApi(R.string.pindao_news_url, 
						new Object[]{"uid",db_handler.queryOnlyValue("ibg_udid")});
		
	}
	
	boolean  checkLogined(){
		// True only when login_phone is non-null and equals ibg_udid; it also stores the read
		// ibg_udid in the ibg_udid field.
		boolean bRet = false;
		
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);

		if(udid != null && udid.equals(ibg_udid)){
			bRet = true;
		}
		
		return bRet;
	}
	
	final Handler uiUpdateHandler = new Handler();
	
	public void refreshData(){
		MyLog.e(tag,"into refreshData()");
		list = pindaoCache.getPindaoListFromCache();

		setPdListView();
	}
	
	public ArrayList<PindaoInfo> getDataByType(String k){
		// Returns a new list, empty when list is null; k is compared as text, so a null k matches
		// kind "null".
		ArrayList<PindaoInfo>  ret = new ArrayList<PindaoInfo>();
		for(int i = 0; list != null && i < list.size(); i++){
			PindaoInfo p = list.get(i);
			if( (""+k).equals(p.kind) )
				ret.add(p);
		}
		return ret;
	}
	
	public void setPdListView(){
		huashuoPdList = getDataByType("huashuo_pd");
		
		// channels with the most new posts and feeds first
		Comparator<PindaoInfo> comparator = new Comparator<PindaoInfo>(){
		    public int compare(PindaoInfo s1, PindaoInfo s2) {
		    	return s2.feeds_num + s2.news_num - s1.feeds_num -s1.news_num;
		    }
		  };
		  Collections.sort(huashuoPdList,comparator);
		
		// A new adapter is attached on the UI handler; if listView is not set yet, nothing is
		// attached.
		uiUpdateHandle.post(new Runnable(){
			@Override
			public void run() {
				if(listView != null )
					listView.setAdapter(new DGCPindaoAdapter(PindaoDGCActivity.this, huashuoPdList));
			}	
		});
	}
	
	int iResumeCnt = 0;
	@Override
	public void onResume() {
		MyLog.d(tag,"onResume()");
		super.onResume();
		
		iResumeCnt++;
		if(pindaoCache==null){
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	String PINDAO_ACTION = null;
	/**
	 * The action string comes from resources and is kept so onReceive can compare incoming intents
	 * with it.
	 */
	void bindBroadcastReceiver(){
		PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh);
		IntentFilter filter=new IntentFilter(PINDAO_ACTION);
		registerReceiver(receiver,filter);
	}
	BroadcastReceiver receiver = new MyBroadcastReceiver();
	/**
	 * op "back" closes the page, op "save" saves the list and resets both flags; any other op is
	 * ignored until pindaoCache exists, and then a return from the add page or op "refresh"
	 * reloads from cache while otherwise counts are refetched, or the list only redrawn if a
	 * channel was just opened.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
        	if( null != intent){
        		String action  = intent.getAction(); 
        		
				if( action != null && action.equals(PINDAO_ACTION) ){
					String op = intent.getStringExtra("op");
					if(op != null && op.equals("back")){
						PindaoDGCActivity.this.onBackPressed();
					}else if(op != null && op.equals("save")){
						pindaoCache.savePindaoListToNetWork();
						emOpFlag = emOpFlag2 = OP_KIND.INTO_TAB;
					}else{
					
						MyLog.e(tag,"into onReceive,refresh! emOpFlag=" + emOpFlag + " emOpFlag2=" + emOpFlag2);
						if(pindaoCache!= null ){
							if(emOpFlag != OP_KIND.INTO_ADD && emOpFlag2 != OP_KIND.INTO_ADD 
									&& (op == null || !op.equals("refresh")) ){
								if(emOpFlag != OP_KIND.INTO_PD){
									getPindaoNews();
								}else{
									notifyDataChanged();
								}
							}else{
								refreshData();
							}
							
							// emOpFlag goes back to INTO_TAB after every handled refresh, so a
							// later broadcast fetches counts again.
							emOpFlag = OP_KIND.INTO_TAB;
						}
						
					}
				}
        	}
        }
	}
	
	@Override
	public void onDestroy(){
    	MyLog.d(tag,"into onDestroy()");
    	
    	// If unregistering fails, stopAutoView is skipped; the exception is printed and
    	// destruction continues.
    	try{
    		unregisterReceiver(receiver);
    		
    		((HuashuoMainImagePreview2)(findViewById(R.id.post_img_preview))).stopAutoView();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	// The login receiver is unregistered in its own try so a failure above does not skip it.
    	unbindLoginStatusBroadcastReceiver();
    	
    	super.onDestroy();
    }
	
	
	String LOGIN_ACTION = null;
	void bindLoginStatusBroadcastReceiver(){
		LOGIN_ACTION = getResources().getString(R.string.user_login_status_action);
		IntentFilter filter=new IntentFilter(LOGIN_ACTION);
		registerReceiver(loginStatusReceiver,filter);
	}
	
	void unbindLoginStatusBroadcastReceiver(){
		try{
			unregisterReceiver(loginStatusReceiver);
		}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
	
	BroadcastReceiver loginStatusReceiver = new MyLoginStatusBroadcastReceiver();
	/**
	 * After a login change the list is reloaded from cache and the network list requested; 100 ms
	 * later the news counts and the recommended count are queried again.
	 */
	class MyLoginStatusBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
        	String action  = intent.getAction(); 
			if( action != null && action.equals(LOGIN_ACTION) ){
				refreshData();
				pindaoCache.getNewPindaoList();
				
				uiUpdateHandle.postDelayed(new Runnable(){
					@Override
					public void run() {
						getPindaoNews();
						
						tjpd = new PindaoTjPdUtil(PindaoDGCActivity.this,showTjPdCnt);
					    tjpd.queryTjPdCnt();
					    
					}
					
				}, 100);
				
			}
        }
	}

	/**
	 * A Handler made with no arguments binds to the looper of the thread that constructs the
	 * activity.
	 */
	final Handler uiUpdateHandle = new Handler();
	
	/**
	 * Binds each PindaoInfo to a dgc_pd_item2 row, reusing inflated rows through ViewHolder tags.
	 */
	class DGCPindaoAdapter extends BaseAdapter{

		public static final String tag = "PindaoTDAdapter-TAG";
		
		PindaoInfoParser  pindaoParser = null;
		
		private ArrayList<PindaoInfo> list;
		private Context context;
		LayoutInflater layoutInflater;
		
		public DGCPindaoAdapter(Context mContext,ArrayList<PindaoInfo> list) {
			context = mContext;
			this.list = list;
			layoutInflater=LayoutInflater.from(mContext);
		}

				
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder{
			TextView titleText = null;
			TextView infoText = null;
			TextView numText = null;
			View logoView = null;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final PindaoInfo info = list.get(position);
			ViewHolder viewHolder;
			if(view == null  ) {
				view = layoutInflater.inflate(R.layout.dgc_pd_item2, null);
				
				viewHolder=new ViewHolder();
				viewHolder.logoView = view.findViewById(R.id.logo);
				viewHolder.titleText=(TextView)view.findViewById(R.id.title);
				viewHolder.infoText=(TextView)view.findViewById(R.id.info);
				viewHolder.numText = (TextView)view.findViewById(R.id.num);
				view.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)view.getTag();
			}
			
			if(info.img != null)
				viewHolder.logoView.setBackgroundDrawable(info.img);
			
			if(info.title != null)
				viewHolder.titleText.setText(""+info.title);
			
			try{
				viewHolder.infoText.setText(""+info.param.getString("desc"));
			}catch(Exception ex){}
			
			// The counter shows news_num when positive, otherwise feeds_num: news 2 and feeds 4
			// shows "2新贴", news 0 and feeds 4 shows "4动态".
			int iNum = 0;
			if(info.news_num > 0)
				iNum = info.news_num;
			else
				iNum = info.feeds_num;
			
			if(info.feeds_num==0 || info.news_num>0)
				viewHolder.numText.setText(iNum + "新贴");
			else
				viewHolder.numText.setText(iNum + "动态");
			
			
			int visable = View.VISIBLE;
			// With no news and no feeds the counter is hidden.
			if(info.news_num + info.feeds_num <= 0)
				visable = View.GONE;

			viewHolder.numText.setVisibility(visable);

			return view;
		}

	}

	
	/**
	 * Sets the channel's drawable from the loaded bitmap, or clears it when the bitmap is null;
	 * the row shows it on its next redraw.
	 */
	class LoadImgFromNetwork implements SelnotiaLoadImageCallback{
		PindaoInfo info = null;
		
		public LoadImgFromNetwork(PindaoInfo i){
			info = i;
		}
		
		@Override
		public void loadedImage(Bitmap tm) {
			if(info != null){
				if(tm != null){
					info.img = new MyBitmapDrawable(tm);
				}else{
					info.img = null;
				}
			}
		}
		
	}
}
