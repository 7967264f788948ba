/*
 * Shows a paged, pull-to-refresh list of channels that the user can follow, loaded by POST from
 * one of three tab URLs (hot, nearby, new) with location parameters, or from a keyword query URL
 * when iOpFlag is not 1. getLbsKinds starts a request, guarded by bLoading and by the pno value -2
 * that marks the last page. The HTTP callback stores the reply in retJson and posts mUpdateResults
 * to the UI handler. That runnable parses the reply into kindList with dealBbsKindJson and then
 * creates or refreshes the adapter in updateUI. Tab clicks, pull-to-refresh and the refresh
 * buttons call reInitPos before loading, while scrolling to the end fetches the next page.
 */
package selnotia.dfmh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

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
import selnotia.pindao.DGCPindaoSearchActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoJiaInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DFMHPindaoJiaAttentionActivity extends SelnotiaBaseActivity 
	implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter {

	public String tag = "PindaoKindSelectAcvtivity-TAG";
	PullToRefreshListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;
	DFMHPindaoJiaAdapter adapter = null;
	String[] itemTitles = null;
	String[] itemKeys = null;
	String app_kind = null;
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;
	/**
	 * Zero-based page index; each request asks for items from pno*page_len, so pno 2 with page_len
	 * 10 starts at item 20. The value -2 means no more pages.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * Item count before the current request. Zero means a first load, which decides whether a
	 * failure shows the full-page error or only the footer.
	 */
	int last_item_cnt = 0;
	/**
	 * Only the value 1 selects the tab URLs with location parameters; any other value uses the
	 * keyword query URL with key.
	 */
	int iOpFlag = 0; //0:quqeyPindao 1:near_list 2:serach
	int kind_pm = 0;
	boolean bPullRefresh = false;

	/**
	 * Looked up by channel id in onItemClick; a missing id passes label 0.
	 */
	HashMap<String,Integer> labelsMap = new HashMap<String,Integer>();
	HashMap<String,Integer> pmMap = new HashMap<String,Integer>();

	String key = null;
	View labelsView = null;
	TextView[] labels = new TextView[3];
	int tabPos = 0; // 0:hot 1:near 2 new
	/**
	 * Indexed by tabPos, so the order must match label1..label3.
	 */
	int[] reqUrls = new int[]{ R.string.bbs_hot_kinds2_url,
		R.string.bbs_kinds_nearby2_url,
		R.string.bbs_kinds_new2_url};
	String queryUrl = null;
	LoadingStatusLayout loadingStatus = null;
	View loadingMoreView;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	CommCutImgUtil imgUtil = null;
	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;

	/**
	 * Restarts paging from the first page; shared by the footer refresh action and refreshView.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener (){
		@Override
		public void onClick(View v) {
	  	reInitPos();	
	  	getLbsKinds();
		}
	};

	TitleSimpleLayout titleLayout = null;

	JSONObject retJson = null;
	JSONObject retPostJson = null;
	/**
	 * Set when a request starts and cleared in mUpdateResults, so scroll events cannot start
	 * overlapping requests.
	 */
	boolean bLoading = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dfmh_pindao_jia_list);
		app_kind = getString(R.string.ibg_kind);
		MyLog.d(tag, "loc-intent:" + getIntent().getBooleanExtra("loc", false));
 		// Channel logos are cut to 120x120, with the default picture used when no image is
 		// available.
 		imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);

		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
		pindaoParser = new PindaoInfoParser(this);

		initTitleArea();
		initWidget();
		// Forces tab mode so the first load uses the URL for tabPos.
		iOpFlag = 1;
		// Placeholder adapter; the adapter field stays null, so updateUI builds the real adapter
		// when the first result arrives.
		listView.setAdapter(new DFMHPindaoJiaAdapter(this, new ArrayList<PindaoJiaInfo>()));
		getLbsKinds();
		checkLogined();
	}

	/**
	 * Compares the stored login phone with ibg_udid, which is also sent as uid in tab requests. If
	 * the phone is null or the values differ, a dialog is shown and false is returned. Confirm
	 * opens the login screen with request code 1, and cancel closes this screen.
	 */
	boolean checkLogined()
	{
		String udid = db_handler.queryOnlyValue("login_phone");	    
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
	
	  if (udid == null || ! udid.equals(ibg_udid)){

			MyAlertDialog.getInstance(this) 
				.setTitle("建议您先登录帐号")
				.setMessage("登录帐号后，能云同步关注的频道，保证你的关注列表不丢失，还可以体验应用的完整功能")
				.setBtnLisenter("确定", 1,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						Intent intent = new Intent (DFMHPindaoJiaAttentionActivity.this, UserLoginActivity.class);
						startActivityForResult(intent, 1);
						}
				})
				.setBtnLisenter("取消", 4,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						finish();
						}
				})
				.show();
		
	
			return false;
	  }

		return true;
	}

	void initWidget(){
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				bPullRefresh = true;
				reInitPos();
	  		getLbsKinds();
			}
		});	

		// The footer offers two actions: refresh resets paging, while load-more fetches the next
		// page without resetting.
		loadingStatus = new LoadingStatusLayout (this); 
		listView.addFooterView(loadingStatus);
		loadingStatus.setRefreshListener(refreshLisenter);
		loadingStatus.setLoadingMoreListener(
			new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							getLbsKinds();
					}
				});

		loadingMoreView = findViewById(R.id.loading_more);
		loadingMoreView.setVisibility(View.GONE);

		labelsView = findViewById(R.id.labels);
		for (int i=0; i < labels.length; ++i){
			int id = i == 0 ? R.id.label1 : i == 1 ? R.id.label2 : R.id.label3;
			labels[i] = (TextView)findViewById(id);
			labels[i].setOnClickListener(new LabelClickLisenter(i));	
		}

		// Needs labels filled by the loop above.
		updateShowKind();

		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(refreshLisenter);
	}

	/**
	 * Nulls the list and adapter so that the next successful parse allocates a new list and
	 * updateUI attaches a new adapter. Setting pno to 0 also clears the -2 end marker.
	 */
	void reInitPos()
	{
	  // Clearing first makes the adapter still attached show an empty list until the new data
	  // arrives.
	  if (kindList != null && adapter != null){
			kindList.clear();
			adapter.notifyDataSetChanged();	
		}
		
		kindList = null;
		adapter = null;
		bbsKindInfoList = null;
		pno = 0;
		last_item_cnt = 0;
	}

	@Override
	public PortalInfo getPortalInfo() {
		return CSInnerPage.getPortalInfo("关注话说频道");
	}

	void initTitleArea() {
		titleLayout=(TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent (DFMHPindaoJiaAttentionActivity.this, DGCPindaoSearchActivity.class);
				startActivity(i);
			}
		});
		titleLayout.setRetListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						finish();
				}
			});
		titleLayout.setOPDrawable(R.drawable.dgc_title_search_selector);
		titleLayout.setVisiable(true,true);
		titleLayout.setTitle(getString(R.string.dgc_pindao_jia_title));
	}

	private List<BbsKindInfo> bbsKindInfoList;

	/**
	 * Resets all three labels to gray with no background, then highlights the label at tabPos,
	 * which must be 0 to 2.
	 */
	void updateShowKind(){

		int redColor = getResources().getColor(R.drawable.dgc_comm_blue);
		int blackColor = getResources().getColor(R.drawable.tab_title_gray);

		int i=0;
		for (i=0; i < labels.length; ++i){
			labels[i].setTextColor(blackColor);
			labels[i].setBackgroundDrawable(null);
		}
	
		labels[tabPos].setTextColor(redColor);
		labels[tabPos].setBackgroundResource(R.drawable.xiabiankuang);
	}
	
	/**
	 * Reads coordinates and address from the application object. Each cast has its own try, so a
	 * missing value keeps the previous field value.
	 */
	void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		String tmp_addr = null;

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

		// A sum below 0.1, for example 0 and 0 when there is no fix yet, is treated as no
		// location. Stored values are used instead, and a non-numeric stored string becomes 0.
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){
			 MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
		   String str_lng = db_handler.queryOnlyValue("gps_lng");	
		   String str_lat = db_handler.queryOnlyValue("gps_lat");	
			 double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
			 double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
         loc_addr = db_handler.queryOnlyValue("loc_addr");

		     if (str_lng != null && str_lat != null){
			     gps_lng = d_lng;
		       gps_lat = d_lat;
					 // A null address, the text "null", or an address shorter than 3 characters is
					 // replaced with the unknown-place text.
					 loc_addr = loc_addr == null || loc_addr.equals("null")  || loc_addr.length() < 3 ? "未知地点" : loc_addr;
					 final String locInfo = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + MyFormat.getDoubleScaleVal(d_lat, 2)+ ")";
					 // bCheckLocFlag is static, so this toast appears at most once per process.
					 if (!bCheckLocFlag)
					      Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+locInfo, Toast.LENGTH_LONG).show();
					 bCheckLocFlag = true;
			 }
		}
	
 		tmp_addr = loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3 ? "未知地点" : loc_addr;
    tmp_addr = tmp_addr + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3)+ ")";
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

		// Converts the list position to a kindList index. Header and footer positions fall outside
		// the range and are ignored.
		int i = position - listView.getHeaderViewsCount();

		if (kindList != null && i >= 0 && i < kindList.size()){
		  PindaoJiaInfo info = kindList.get(i); 
		  PindaoInfo pInfo = info.pindaoInfo;
		  JSONObject param = info.pindaoInfo.param;

			if (info != null)
			{
				// Opens the channel's card list with its id, title and label.
				Intent intent=new Intent(this,LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", pInfo.id);
				intent.putExtra("kind", pInfo.title);
				intent.putExtra("label", labelsMap.get(pInfo.id) != null ? labelsMap.get(pInfo.id).intValue() : 0);
				startActivity(intent);
			}
		}
	}

	private void getLbsKinds() {
		// After the last page nothing is requested; only a pending pull-to-refresh is ended.
		if (pno == -2){
			if (bPullRefresh){
		  	 listView.onRefreshComplete();
			}
			 bPullRefresh = false;
		}else if (!bLoading){
			bLoading = true;
			last_item_cnt = kindList == null ? 0 : kindList.size();
			loadResultView.setVisibility(View.GONE);
			loadingStatus.hideAllView();
			
			// On a first load the footer stays hidden; later pages show the footer's loading
			// indicator.
			if (last_item_cnt == 0) //first Loading
				 loading.setVisibility(View.GONE);
			else
	  		loadingStatus.showLoading();

			// Refreshes gps_lng and gps_lat before they are sent as parameters.
			getLocInfo();
			
			HttpAsyn asyn = new HttpAsyn(db_handler);
		
			if (iOpFlag == 1){		
	    	// Tab-mode POST sends app kind, uid, coordinates, a 7-day window, the begin offset and
	    	// the page length.
	    	asyn.getJsonByPostFunc(reqUrls[tabPos], new HttpAsynCallback(){
						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}},
						"app_kind", app_kind, "uid", ibg_udid,
						"gps_lng", gps_lng, "gps_lat", gps_lat, "day", "7", "begin", pno*page_len, "plen", page_len);

				// The tab labels are visible only in tab mode.
				labelsView.setVisibility(View.VISIBLE);
			}else{
				labelsView.setVisibility(View.GONE);
		
	    	asyn.getJsonByPostFunc(R.string.bbs_kinds_query2_url, new HttpAsynCallback(){
						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}},
						"key", key, "app_kind", app_kind, "begin", pno*page_len, "plen", page_len);
			}	

		}
	}
	
	/**
	 * Created on the UI thread with the activity, so results posted from the HTTP callback run on
	 * the main thread.
	 */
	final Handler updateUiHandler = new Handler();

	/**
	 * Parsing must come before updateUI, because updateUI reads the pno and kindList values it
	 * sets. bLoading is cleared last so the next scroll can load.
	 */
	final Runnable mUpdateResults = new Runnable() {
    public void run() {
			dealBbsKindJson(retJson);	
			updateUI();
			loadingStatus.hideAllView();	
			loading.setVisibility(View.GONE); 
			loadingMoreView.setVisibility(View.GONE); 
			bLoading = false;
			if (bPullRefresh)
			  listView.onRefreshComplete();
		  bPullRefresh = false;
    }
  };

	/**
	 * Appends items only when ret is true and list is non-empty. A page shorter than page_len sets
	 * pno to -2; for example, 7 items with page_len 10 ends paging. A full page advances pno. An
	 * exception from a missing required key (id, img_id, kind, user_num, or distance in tab mode)
	 * stops the rest of that page without advancing pno, and items already added stay in the list.
	 */
	void dealBbsKindJson(JSONObject retJson){
		try {
		JSONObject json = retJson != null ? retJson : null;
		if (json != null && json.getBoolean("ret"))
		{
			JSONArray list = json.getJSONArray("list");	
			if (list != null && list.length() > 0)
			{
		  	if (kindList == null){
					bbsKindInfoList = new ArrayList<BbsKindInfo>();
					kindList = new ArrayList<PindaoJiaInfo>();
					bbsKindInfoList = new ArrayList<BbsKindInfo>();
				}

				for (int i=0; i < list.length(); ++i){
					PindaoJiaInfo jiaInfo = new PindaoJiaInfo();
					PindaoInfo pInfo = new PindaoInfo();
			
					JSONObject tmp = list.getJSONObject(i);

					pInfo.id = tmp.getString("id");
					pInfo.img = jiaInfo.logo;
					pInfo.img_id = tmp.getString("img_id");
					pInfo.kind = "huashuo_pd";
					pInfo.param = tmp;
					pInfo.title = tmp.getString("kind");

					jiaInfo.pindaoInfo = pInfo;
					// addr and desc are optional and keep their defaults when missing.
					try{
						jiaInfo.addr = tmp.getString("addr"); //距离来源来说的
					}catch(Exception ex){
						ex.printStackTrace();
					} 
					
						try{
						jiaInfo.desc = tmp.getString("desc");
					}catch(Exception ex){}
					
					jiaInfo.title = tmp.getString("kind");
					jiaInfo.distance = 0;
						
					// Tab mode requires distance. The nearby tab (1) hides the description.
					if (iOpFlag == 1) {	
					  jiaInfo.showJiaNum = true;
						jiaInfo.showLoc = true;
						jiaInfo.distance = tmp.getInt("distance");
						jiaInfo.showDesc = tabPos == 1 ? false : true;
					}else{ 
						jiaInfo.showJiaNum = false;
						jiaInfo.showLoc = false;
					  jiaInfo.showDesc = true;
					}

					// A non-negative result from the cache marks the channel as already followed.
					jiaInfo.jiaed = pindaoCache.isJiaed(pInfo.id, "huashuo_pd") >= 0;					   
					// An img_id of null or "0" means no logo. Otherwise the current bitmap result
					// is wrapped, and LoadImgCallBack can replace the logo later.
					jiaInfo.logo = (pInfo.img_id == null || pInfo.img_id.equals("0")) ? null : new MyBitmapDrawable(
						imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo)));

						int jiaNum = tmp.getInt("user_num");
						jiaInfo.jia_num = jiaNum;

						kindList.add(jiaInfo);
				}

				if (list.length() < page_len)
				  pno = -2;
				else
					++pno;	
			}
		}
		else if (json != null)
		{
			String s = "原因:" + json.getString("msg");
		}
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	
	}

	/**
	 * On success, the first page creates the adapter and scrolls to the first row after the
	 * headers. Later pages save and restore the list state around notifyDataSetChanged so the
	 * scroll position holds. The load-more footer is shown unless this was the last page.
	 */
	void updateUI(){
		try{
		loadingStatus.hideAllView();	
		loadResultView.setVisibility(View.GONE);

		if (retJson != null && retJson.getBoolean("ret")){
			if (adapter == null){
				adapter=new DFMHPindaoJiaAdapter(this, kindList, pindaoCache);	
				listView.setAdapter(adapter);
				listView.setSelection(listView.getHeaderViewsCount());
			}else{
				Parcelable state = listView.onSaveInstanceState();
			  adapter.notifyDataSetChanged();	
				listView.onRestoreInstanceState(state);
		  }
	
		listView.setOnItemClickListener(this);
    listView.setOnScrollListener(this);

    if (pno != -2){
					loadingStatus.showLoadingMore();
			}
		}else{
				// With no earlier items, the failure is shown full-page with the server msg when
				// there is one.
				if (last_item_cnt <= 0){
					String ret = retJson != null ? ("原因："+retJson.getString("msg")) : "";
					retText.setText("获取话说频道失败！"+ret);
					loadResultView.setVisibility(View.VISIBLE);
				}else{
					// With earlier items, a reply whose ret is false ends paging. A null reply
					// shows the footer result view instead.
					if (retJson != null && ! retJson.getBoolean("ret")){
						pno = -2;
					}else{
						String ret = retJson != null ? ("原因：" + retJson.getString("msg")) : "";
						loadingStatus.showResultView(ret); 
					}
				}
		}
		}catch(Exception ex){
				MyLog.d(tag, ex != null ? ex.getLocalizedMessage() : "null");	
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row is visible; for example, first 0 plus 12 visible equals a total
		// of 12.
		boolean bNeedMore = firstVisibleItem + visibleItemCount == totalItemCount;
		// Requires at least one full page, so a short first list never triggers paging. Repeated
		// calls are absorbed by the guards in getLbsKinds.
		if (bNeedMore && totalItemCount != 0 && kindList != null && kindList.size() >= page_len) {
			getLbsKinds();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Sets the logo on whichever item it was built for, or clears the logo when loading fails.
	 * Only the PindaoJiaInfo case refreshes the adapter.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback
	{
		PindaoJiaInfo info = null;

  	BbsKindInfo kindInfo = null;
		public LoadImgCallBack(BbsKindInfo tmp){
			kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info){
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap tm) {
			if (tm != null){
				if (info != null)
					info.logo = new MyBitmapDrawable(tm);
				if (kindInfo != null)
					kindInfo.logo = new MyBitmapDrawable(tm); 

				if (adapter != null && info != null)
					adapter.notifyDataSetChanged();
			}else{
			  if (info != null)
					info.logo = null;
				if (kindInfo != null)
					kindInfo.logo = null;	
			}
		}
	}

	/**
	 * Switches to the clicked tab in tab mode, highlights it, resets paging and reloads.
	 */
	class LabelClickLisenter implements View.OnClickListener{

		int iPos = 0;

		public LabelClickLisenter(int pos){
			iPos = pos;
		}

		@Override
		public void onClick(View v) {
			DFMHPindaoJiaAttentionActivity.this.tabPos = iPos;
			iOpFlag = 1;
			updateShowKind();
			reInitPos();
	  	getLbsKinds();
		}
	
	}	


	/**
	 * Static, so the flag is shared by every instance in the process.
	 */
	static boolean bCheckLocFlag = false;
}
