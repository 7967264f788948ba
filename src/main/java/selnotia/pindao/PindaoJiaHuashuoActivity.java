/*
 * Shows a paged, pull-to-refresh list of channels, browsed by one of three tabs or found by
 * keyword search, and opens a channel's card list when a row is tapped. Every load goes through
 * getLbsKinds, which posts a request starting at pno * page_len; the reply is posted to the UI
 * thread, where mUpdateResults parses it into kindList with dealBbsKindJson and then refreshes
 * views with updateUI. Tab clicks, search, title refresh and pull-to-refresh call reInitPos before
 * getLbsKinds, so paging restarts at zero and replies to the old list are dropped through reqSeq.
 * Reaching the list bottom or tapping load-more fetches the next page until pno becomes -2.
 */
package selnotia.pindao;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoJiaHuashuoActivity extends SelnotiaBaseActivity 
implements OnItemClickListener, OnScrollListener,
CSShareLayout.CSShareLinsenter
{
	
	public String tag = "PindaoKindSelectAcvtivity-TAG";
	PullToRefreshListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoJiaAdapter adapter = null;
	
	String[] itemTitles = null;
	String[] itemKeys = null;
	/**
	 * Coordinates sent with tab requests; getLocInfo fills them from application state, or from
	 * the database when both are near zero.
	 */
	double gps_lng = 0.0f;
	double gps_lat = 0.0f;
	String loc_addr = null;
	
	/**
	 * Zero-based page index; the request offset is pno * page_len, so page 2 starts at item 20.
	 * The value -2 means the server has no more items and makes getLbsKinds return at once.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * Size of kindList when the current request started; updateUI uses 0 to pick the full-screen
	 * error view instead of the footer message.
	 */
	int last_item_cnt = 0;
	
	/**
	 * Also decides which fields dealBbsKindJson reads and which rows show location and follower
	 * count.
	 */
	int iOpFlag = 0; // 1 tab list, 2 key word search
	
	int kind_pm = 0;
	
	boolean bPullRefresh = false;
	
	/**
	 * Read by onItemClick to pass a channel's "label" extra, with 0 for ids that have no entry.
	 */
	HashMap<String, Integer> labelsMap = new HashMap<String, Integer>();
	HashMap<String, Integer> pmMap = new HashMap<String, Integer>();
	
	View searchView = null;
	TextView keyText = null;
	View searchBtn = null;
	String key = null;
	View searchTips = null;
	
	View labelsView = null;
	TextView labels[] = new TextView[3];
	
	/**
	 * Selected tab, 0 to 2; picks both the highlighted label in updateShowKind and the request URL
	 * in reqUrls.
	 */
	int tabPos = 0;
	
	/**
	 * Indexed by tabPos, so the order must match label1, label2, label3 as wired in initWidget.
	 */
	int[] reqUrls = {R.string.bbs_hot_kinds_url, R.string.bbs_kinds_nearby_url, R.string.bbs_kinds_new_url};
	
	String queryUrl = null;
	
	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	TextView loadText = null;
	
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	View loadingMoreView;
	
	CommCutImgUtil  imgUtil = null;
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	
	/**
	 * Shared by the footer and the error view refresh buttons: restarts from the first page in
	 * whatever mode iOpFlag holds.
	 */
	OnClickListener refreshLisenter = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			reInitPos();
			getLbsKinds();
			
		}
		
	};
	
	TitleLayout titleLayout = null;
	
	private List<BbsKindInfo> bbsKindInfoList;
	
	@Override
	public void onCreate(Bundle saveInstanceState){
		
		super.onCreate(saveInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.pindao_jia_list);

        Intent locFlagIntent = getIntent();
		boolean bLocFlag = locFlagIntent.getBooleanExtra("loc", false);
    
		MyLog.d(tag, "loc-intent:" + bLocFlag);
		
		imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);
		// The cache is asked later whether each channel is already followed, and it is handed to
		// the list adapter.
		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
		pindaoParser = new PindaoInfoParser(this);
		
		initTitleArea();
		
		initWidget();
		
		iOpFlag = 1;
		
		// Placeholder adapter until the first successful reply, when updateUI installs one bound
		// to kindList.
		listView.setAdapter(new PindaoJiaAdapter(this, new ArrayList<PindaoJiaInfo>()));
		
		getLbsKinds();
		
		checkLogined();
			
	}
	
	/**
	 * Returns false and shows a dialog when no login phone is stored or it differs from ibg_udid;
	 * confirming opens the login screen for a result, and cancelling closes this activity. The
	 * first list load has already been started before this runs. The ibg_udid read here is also
	 * sent as "uid" in tab requests.
	 */
	boolean checkLogined()
	{
		
		boolean bFlag = true;
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		
		if( udid == null || ! udid.equals(ibg_udid)) {
			
			
			MyAlertDialog.getInstance(this)
			.setTitle("建议您先登录帐号")
			.setMessage("登录帐号后，能云同步关注的频道，保证你的关注列表不丢失，还可以体验应用的完整功能")
			.setBtnLisenter("确定", 1, 
					new android.view.View.OnClickListener(){

						@Override
						public void onClick(View v) {
							
							Intent intent;
							intent = new Intent(PindaoJiaHuashuoActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, RESULT_FIRST_USER);
							
						}
				
			})
			.setBtnLisenter("取消", 4, new android.view.View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					PindaoJiaHuashuoActivity.this.finish();
					
				}
				
			})
			.show();
			
			
			bFlag = false;
				
			
		}
		
		
		return bFlag;
		
	}
	
	void initWidget()
	{
		
		listView = (PullToRefreshListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// Set so that mUpdateResults, or the early return for pno -2, ends the pull
				// animation.
				bPullRefresh = true;
				reInitPos();
				getLbsKinds();
				
			}
		});
		
		loadingStatus = new LoadingStatusLayout(this);
		listView.addFooterView(loadingStatus);
		loadingStatus.setRefreshListener(refreshLisenter);
		// Load-more continues from the current pno without resetting the list.
		loadingStatus.setLoadingMoreListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				getLbsKinds();
			}
			
		});
		
		
		loadingMoreView = findViewById(R.id.loading_more);
		loadingMoreView.setVisibility(View.GONE);
		
		searchView = findViewById(R.id.search_area);
		searchView.setVisibility(View.VISIBLE);
		keyText = (TextView)findViewById(R.id.key);
		searchBtn = findViewById(R.id.search_btn);
		searchTips = findViewById(R.id.search_tips);
		searchTips.setVisibility(View.GONE);
		
		
		searchBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Search mode is entered even when the key is empty; only the request is skipped.
				iOpFlag = 2;
				key = keyText.getText().toString();
				if(key == null || key.length() <= 0) {
					
					(new AlertDialog.Builder(PindaoJiaHuashuoActivity.this))
					.setTitle("请您输入正确的搜索关键词").setMessage("可以为频道名称或者频道ID").create().show();
					
				} else {
					
					queryUrl = getString(R.string.bbs_kinds_query_url);
					reInitPos();
					getLbsKinds();
					
				}
				
				
			}
			
		});
		
		labelsView = findViewById(R.id.labels);
		
		for(int i = 0; i < labels.length; i++) {
			
			// Maps index 0, 1, 2 to label1, label2, label3, the same order as reqUrls.
			labels[i] = (TextView)findViewById(i == 0 ? R.id.label1 : (i == 1 ? R.id.label2 : R.id.label3) );
			labels[i].setOnClickListener(new LabelClickLisenter(i));
			
		}
		
		updateShowKind();
		
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		
		refreshView.setOnClickListener(refreshLisenter);
		
		
	}
	
	/**
	 * Clears the shown rows first so the old adapter stops drawing stale items, then drops list
	 * and adapter so the next reply builds new ones. Incrementing reqSeq makes any reply still in
	 * flight be ignored, and clearing bLoading lets the new request start at once instead of
	 * waiting for that reply.
	 */
	void reInitPos()
	{
		
		if(kindList != null && adapter != null) {
			
			kindList.clear();
			adapter.notifyDataSetChanged();
			
			
		}
		
		kindList = null;
		adapter = null;
		bbsKindInfoList = null;
		pno = 0;
		last_item_cnt = 0;
		reqSeq++;
		bLoading = false;
		
	}

	@Override
	public PortalInfo getPortalInfo() {
		
		
		return CSInnerPage.getPortalInfo("关注话说频道");
		
	}

	
	void initTitleArea()
	{
		
		
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("关注话说频道");
		
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, true);
		titleLayout.setRefreshListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				iOpFlag = 1;
				updateShowKind();
				reInitPos();
				getLbsKinds();
				
			}
			
		});
		
		
	}
	
	
	/**
	 * Colours every label black, then the one at tabPos red; labels must already be looked up, as
	 * initWidget does before calling this.
	 */
	void updateShowKind()
	{
		
		int redColor = getResources().getColor(R.drawable.red);
		int blackColor = getResources().getColor(R.drawable.comm_black);
		
		for(int i = 0; i < labels.length; i++) {
			
			labels[i].setTextColor(blackColor);
			
		}
		
		labels[tabPos].setTextColor(redColor);
		
		
	}
	
	/**
	 * Static, so the fallback-location toast shows at most once per process, not once per
	 * activity.
	 */
	static boolean bCheckLocFlag = false;
	
	/**
	 * Each application value is read in its own try, so a missing or non-Double value keeps the
	 * field's earlier value. When abs(lng) + abs(lat) < 0.1, for example both still 0.0, stored
	 * database values are used if both strings exist; a string that does not parse as a double
	 * gives 0.
	 */
	void getLocInfo(){
		
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		try{
			
			gps_lng = (Double)app.get("gps_lng");

		}catch(Exception ex){
			
			MyLog.d(tag, ex != null ? ex.getLocalizedMessage() : "null");
			
		}
		
		
		try{
			
			gps_lat = (Double)app.get("gps_lat");

		}catch(Exception ex){
			
			MyLog.d(tag, ex != null ? ex.getLocalizedMessage() : "null");
			
		}
		
		try{
			
			loc_addr = (String)app.get("loc_addr");

		}catch(Exception ex){
			
			MyLog.d(tag, ex != null ? ex.getLocalizedMessage() : "null");
			
		}
		
		if( Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1 ){
			
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = 0, d_lat = 0;
			
			if(MyFormat.isDouble(str_lng)){
				
				d_lng = Double.parseDouble(str_lng);
				
			}
			
			if(MyFormat.isDouble(str_lat)){
				
				d_lat = Double.parseDouble(str_lat);
				
			}
			
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if(str_lng != null && str_lat != null){
				
				gps_lng = d_lng;
				gps_lat = d_lat;
				loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ) ? "未知地点" : loc_addr;
				String locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + 
						MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
				if(! bCheckLocFlag){
					
					
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();
					
				}
				bCheckLocFlag = true;
				
			} 
			
			
		}
		
		String addrInfo = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ) ? "未知地点" : loc_addr;
		String locInfo = addrInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + 
				MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
	{
		
		// Header rows such as the pull-to-refresh header shift adapter positions, so they are
		// subtracted; taps on the footer land at or past kindList.size() and are ignored.
		position -= listView.getHeaderViewsCount();
		
		if(kindList == null || position >= kindList.size()){
			
			return;
			
		}
		
		PindaoJiaInfo info = kindList.get(position);
		
		final PindaoInfo pInfo = info.pindaoInfo;
		final JSONObject param = info.pindaoInfo.param;
		

		if(info != null) {
			

			Intent intent = new Intent(this, LbbsMainCardListActivity.class);

			intent.putExtra("kind_id", pInfo.id);
			intent.putExtra("kind", pInfo.title);
			intent.putExtra("label", (labelsMap.get(pInfo.id) != null ? labelsMap.get(pInfo.id) : 0));

			startActivity(intent);

		}
		
		
	}
	
	
	private void getLbsKinds()
	{
		
		// With no pages left, a pending pull animation still has to be ended here, since no reply
		// will arrive to do it.
		if(pno == -2) {
			
			if(bPullRefresh) {
				
				listView.onRefreshComplete();
				
			}
			
			bPullRefresh = false;
			
			return;
			
		}
		
		
		// Only one request runs at a time; onScroll fires repeatedly at the bottom, and bLoading
		// is cleared in mUpdateResults or when reInitPos resets the list.
		if(bLoading){
			
			return;
			
		}
		
		bLoading = true;
		// Captured so the reply can be matched against reqSeq after a possible reset.
		final int seq = reqSeq;
		
		last_item_cnt = (kindList == null ? 0 : kindList.size());
		
		loadResultView.setVisibility(View.GONE);
		
		loadingStatus.hideAllView();
		// An empty list shows the central spinner; later pages show the spinner in the footer row.
		if(last_item_cnt == 0){
			
			loading.setVisibility(View.VISIBLE);
				
		} else {
			
			loadingStatus.showLoading();
			
		}
		
		getLocInfo();
		
		HttpAsyn asyn = new HttpAsyn(db_handler);
		HttpAsynCallback back = new HttpAsynCallback(){

			@Override
			public void dealWithData(JSONObject json) {
				
				final JSONObject res = json;
				// The callback may run off the main thread, so UI work goes through the Handler
				// created with the activity.
				updateUiHandler.post(new Runnable(){
					@Override
					public void run() {
						// Responses for a list reset since the request are dropped.
						if(seq != reqSeq) return;
						retJson = res;
						mUpdateResults.run();
					}
				});
				
			}
			
		};
		
		// Tab mode sends uid, coordinates and paging and shows the tab labels; search mode sends
		// only the key and paging and shows the search tips.
		if( iOpFlag == 1 ) {
			
			asyn.getJsonByPostFunc(reqUrls[tabPos], back, "uid", ibg_udid, "gps_lng", gps_lng, "gps_lat", gps_lat, 
			"begin", pno * page_len, "plen", page_len);

			searchTips.setVisibility(View.GONE);
			labelsView.setVisibility(View.VISIBLE);
			
		} else {
			
			searchTips.setVisibility(View.VISIBLE);
			labelsView.setVisibility(View.GONE);
			
			asyn.getJsonByPostFunc(R.string.bbs_kinds_query_url, back, "key", key, "begin", pno * page_len, "plen", page_len);
			
			
		}		
				
				
				
	}
	
	
	/**
	 * A reply with ret false leaves kindList and pno unchanged; a missing ret or list throws and
	 * is only logged.
	 */
	void dealBbsKindJson(JSONObject json)
	{

		try {
			
			// Appends one page to kindList. A page shorter than page_len ends paging, e.g. 7 items
			// with page_len 10 set pno to -2. An empty list ends paging too.
			if(json != null && json.getBoolean("ret")) {
				
				JSONArray list = json.getJSONArray("list");
				JSONObject tmp = null;
				
				if(list != null && list.length() > 0) {
					
					if(kindList == null) {
						
						bbsKindInfoList = new ArrayList<BbsKindInfo>();
						kindList = new ArrayList<PindaoJiaInfo>();
						bbsKindInfoList = new ArrayList<BbsKindInfo>();
						
					}
					
					PindaoJiaInfo jiaInfo = null;
					PindaoInfo pInfo = null;
					
					for(int i = 0; i < list.length(); i++) {
						
						try {
							
							jiaInfo = new PindaoJiaInfo();
							pInfo = new PindaoInfo();
							
							tmp = list.getJSONObject(i);
							
							pInfo.id = tmp.getString("id");
							
							pInfo.img = jiaInfo.logo;
							
							pInfo.img_id = tmp.getString("img_id");
							pInfo.kind = "huashuo_pd";
							pInfo.param = tmp;
							pInfo.title = tmp.getString("kind");
							
							jiaInfo.pindaoInfo = pInfo;
							
							try{
								jiaInfo.addr = tmp.getString("addr");
							}catch( Exception ex ){
								ex.printStackTrace();
							}
							
							try{
								jiaInfo.desc = tmp.getString("desc");
							}catch( Exception ex ){
								
							}
							
							jiaInfo.title = tmp.getString("kind");
							jiaInfo.distance = 0;
							
							// In tab mode "distance" is required; its absence skips the item
							// through the catch below.
							if(iOpFlag == 1){
								
								jiaInfo.showJiaNum = true; jiaInfo.showLoc = true;
								jiaInfo.distance = tmp.getInt("distance");
									jiaInfo.showDesc = tabPos == 1 ? false : true;
								
							} else {
								
								jiaInfo.showJiaNum = false; jiaInfo.showLoc = false;
								jiaInfo.showDesc = true;
									
							}
							
							
							// isJiaed returning 0 or more marks the channel as already followed.
							jiaInfo.jiaed = (pindaoCache.isJiaed(pInfo.id, "huashuo_pd") >= 0);
							// A logo is requested only for an img_id other than "0";
							// LoadImgCallBack replaces it once the bitmap arrives.
							jiaInfo.logo = pInfo.img_id != null && !pInfo.img_id.equals("0") ? 
									new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo))) : null ;
							
							// A missing "user_num" also skips the item through the catch below.
							jiaInfo.jia_num = tmp.getInt("user_num");
							
							
							kindList.add(jiaInfo);
							
							
						} catch(Exception ex) {
							
							ex.printStackTrace();
							
							// a broken item is skipped and parsing goes on with the next one
							continue;
								
						}
						
					}
					// end of for
					
					if(list.length() < page_len){
						
						pno = -2;
						
					} else {
						
						pno ++;
						
					}
					
					
				} else {
					
					pno = -2;
					
				}
				
			}
			
		
		} catch(Exception ex) {
			
			ex.printStackTrace();
			
		}
		
		
	}
	
	
	/**
	 * On success, the first reply builds the adapter and scrolls past the header to the first data
	 * row, and later replies notify the adapter while saving and restoring list state so the
	 * scroll position does not jump. A failure before any rows exist shows the full-screen error
	 * with the server's msg. With rows already shown, a null reply puts a message in the footer,
	 * and a reply with ret false ends paging by setting pno to -2.
	 */
	void updateUI()
	{
		
		
		try{
			
			loadingStatus.hideAllView();
			loadResultView.setVisibility(View.GONE);
			
			if(retJson != null && retJson.getBoolean("ret")) {
				
				if(adapter == null) {
					
					if(kindList == null) {
						kindList = new ArrayList<PindaoJiaInfo>();
					}
					adapter = new PindaoJiaAdapter(PindaoJiaHuashuoActivity.this, kindList, pindaoCache);
					listView.setAdapter(adapter);
					
					// Selecting position getHeaderViewsCount puts the first channel at the top
					// with the pull header out of view.
					listView.setSelection(listView.getHeaderViewsCount());
					
				} else {
					
					Parcelable state = listView.onSaveInstanceState();
					adapter.notifyDataSetChanged();
					listView.onRestoreInstanceState(state);
					
				}
				
				
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				
				
				// The load-more footer is offered only while more pages remain.
				if(pno != -2)
					loadingStatus.showLoadingMore();
				
				
			} else  if(last_item_cnt <= 0){
				
				String ret = retJson != null ? ("原因：" + retJson.getString("msg")) : "";
				retText.setText("获取话说频道失败！" + ret);
				loadResultView.setVisibility(View.VISIBLE);
				
			} else if (retJson == null || retJson.getBoolean("ret") ){
				
				String ret = retJson != null ? ("原因：" + retJson.getString("msg")) : "";
				loadingStatus.showResultView(ret);
				
			} else {
				
				pno = -2;
				
			}
			
			
		}catch(Exception ex){
			
			MyLog.d(tag, ex != null ? ex.getLocalizedMessage() : "null");
			
		}
		
		
	}
	
	/**
	 * Latest reply, handed from the network callback to mUpdateResults on the UI thread.
	 */
	JSONObject retJson = null;
	JSONObject retPostJson = null;
	
	boolean bLoading = false;
	/**
	 * Bumped by reInitPos; a reply whose captured seq differs is discarded.
	 */
	int reqSeq = 0;
	final Handler updateUiHandler = new Handler();
	/**
	 * Parsing must come before updateUI, which binds kindList and checks pno. Clearing bLoading at
	 * the end allows the next page to be requested.
	 */
	final Runnable mUpdateResults = new Runnable() {
		
		@Override
		public void run() {
			
			dealBbsKindJson(retJson);
			updateUI();
			loadingStatus.hideAllView();
			loading.setVisibility(View.GONE);
			loadingMoreView.setVisibility(View.GONE);
			
			bLoading = false;
			
			if(bPullRefresh) {
				
				listView.onRefreshComplete();
				
			}
			
			bPullRefresh = false;
			
		}
		
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Fires repeatedly while the bottom is visible; bLoading and pno -2 stop repeat requests.
		// At least one full page must be loaded, so a first page of 7 with page_len 10 triggers no
		// further loads.
		if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
			
			if(kindList != null && kindList.size() >= page_len){
				
				getLbsKinds();
				
			}
			
			
		}
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Switches to tab mode on tab iPos, recolours the labels and reloads from the first page.
	 */
	class LabelClickLisenter implements OnClickListener {
		
		int iPos = 0;
		
		public LabelClickLisenter(int pos) {
			
			iPos = pos;
			
		}

		@Override
		public void onClick(View v) {
			
			tabPos = iPos;
			iOpFlag = 1;
			updateShowKind();
			
			reInitPos();
			getLbsKinds();
			
		}
		
	}

	// load image callback
	class LoadImgCallBack implements SelnotiaLoadImageCallback {

		PindaoJiaInfo info = null;
		BbsKindInfo kindInfo = null;
	
		public LoadImgCallBack(BbsKindInfo tmp){
			kindInfo = tmp;
		}
	
		public LoadImgCallBack(PindaoJiaInfo info){
			this.info = info;
		}
	
	
		/**
		 * Stores the bitmap on whichever of info or kindInfo was given; only a PindaoJiaInfo
		 * triggers a redraw, and only once an adapter exists. A null bitmap clears the logo
		 * without a redraw.
		 */
		@Override
		public void loadedImage(Bitmap tm) {
			
			if( tm != null){
				
				if(info != null){
					info.logo = new MyBitmapDrawable(tm);
				}
				
				if(kindInfo != null){
					kindInfo.logo = new MyBitmapDrawable(tm);
				}
				
				if( adapter != null ){
					
					if( info != null )
						adapter.notifyDataSetChanged();
					
				}
				
				
			} else {
				
				if(info != null){
					
					info.logo = null;
					
				}
				
				if( kindInfo != null){
					
					kindInfo.logo = null;
							
				}
				
				
			}
			
		}
		
	}
	
}
