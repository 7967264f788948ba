/*
 * Lists channels from a server query in pages of page_len, lets the user filter them by keyword,
 * and posts a chosen channel to be linked under the kind_id and kind passed in the launching
 * intent. getLbsKinds sends the query with the current key and a begin offset, and its reply is
 * posted to the main thread, where mUpdateResults runs dealBbsKindJson to append rows and advance
 * pno, then updateUI to bind the adapter and footer. Pull-to-refresh, the search button and both
 * refresh buttons call reInitPos before getLbsKinds, while reaching the list end or tapping
 * load-more fetches the next page alone. reqSeq drops replies from before the last reset, and
 * bLoading blocks overlapping requests, including the link request sent by addNetPd.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.adapter.BbsKindInfo;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoJiaAdapter;
import selnotia.pindao.PindaoJiaInfo;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsNetPdAddActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener,
	 								AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter, PindaoJiaAdapter.AddNetPdLisenter
{
	static boolean bCheckLocFlag = false;

    public String tag = "PindaoKindSelectAcvtivity-TAG";

    PullToRefreshListView listView = null;

	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoJiaAdapter adapter = null;

	String [] itemTitles = null;
	String [] itemKeys = null;

	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;

	int pno = 0; // -2 表示没有更多了.
	/**
	 * Rows per request; the offset sent is pno * page_len, so pno 3 asks from row 30, and a reply
	 * shorter than this marks the last page.
	 */
	int page_len = 10;
	/**
	 * Row count before the current request; updateUI scrolls to it and treats 0 as the first page
	 * when choosing between the full error view and the footer.
	 */
	int last_item_cnt = 0;

	int iOpFlag = 0; // 1 new; 2 search; 
	int kind_pm = 0;

	boolean bPullRefresh = false;

	View searchView = null;
	TextView keyText = null;
	View searchBtn = null;

	String key = null;

	View searchTips = null;
	View labelsView = null;
	View loadingMoreView = null;

	LoadingStatusLayout loadingStatus = null;

	View loading = null;
	TextView loadText = null;

	View loadResultView = null;
	TextView retText = null;

	View refreshView = null;
	
	CommCutImgUtil imgUtil = null;
	
	NetApi netApi = null;

	String kind_id = null;
	String kind = null;

	/**
	 * Shared by the footer retry button and the refresh view: empties the list and restarts from
	 * the first page with the current key.
	 */
	OnClickListener refreshLisenter = new OnClickListener(){
		 	public void onClick(View v){
				reInitPos();
				getLbsKinds();
		}
	};
	
	TitleLayout titleLayout = null;
	
	JSONObject retJson = null;
	JSONObject retPostJson = null;
	boolean bLoading = false;
	/**
	 * True only while a page request holds bLoading, so reInitPos can release a page load's lock
	 * without releasing a link request started by addNetPd.
	 */
	boolean bPageLoading = false;
	/**
	 * Bumped by each reInitPos; a reply whose captured sequence differs is dropped, so a slow
	 * reply from before a refresh or new search cannot append old rows.
	 */
	int reqSeq = 0;
	
	final Handler updateUiHandler = new Handler();
	/**
	 * Parsing must come before updateUI because it advances pno and fills kindList, which updateUI
	 * reads for the footer and scroll position; the flags are cleared last so the next page can
	 * load.
	 */
	final Runnable mUpdateResults = new Runnable(){
		public void run() {
			dealBbsKindJson(retJson);
			updateUI();

			loadingStatus.hideAllView();
			loading.setVisibility(View.GONE);

			loadingMoreView.setVisibility(View.GONE);

			bLoading = false;
			bPageLoading = false;

			if( bPullRefresh ){
				listView.onRefreshComplete();
			}
			bPullRefresh = false;

		}
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why these come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.pindao_jia_list);

		MyLog.d(tag, "loc-intent:" + this.getIntent().getBooleanExtra("loc", false));

		kind_id = getIntent().getStringExtra("kind_id");	
		kind = getIntent().getStringExtra("kind");	

		imgUtil = new CommCutImgUtil(this, 120, 120);

		imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);

		netApi = new NetApi(this);

		// Link requests from addNetPd report back through this listener, apart from the page
		// queries that go through HttpAsyn.
		netApi.setListener(addNetPdLisenter);

		initTitleArea();
		initWidget();

		iOpFlag = 1;
		// An empty adapter lets the list and its footer show before the first reply; key is still
		// null here, so the first query carries no keyword.
		listView.setAdapter(new PindaoJiaAdapter(this, new ArrayList<PindaoJiaInfo>()));

		getLbsKinds();
	}

	void initWidget()
	{
		listView = (PullToRefreshListView)findViewById(R.id.list);
       	listView.setOnItemClickListener(this);
       	listView.setOnRefreshListener(new OnRefreshListener() {
            public void onRefresh() {
				bPullRefresh = true;
				reInitPos();
                getLbsKinds();
            }
        });

		loadingStatus = new LoadingStatusLayout(this);
		// The footer shows loading, load-more and error states for pages after the first; the
		// first page uses the separate loading and result views.
		listView.addFooterView(loadingStatus);
		loadingStatus.setRefreshListener(refreshLisenter);

		loadingStatus.setLoadingMoreListener(new OnClickListener(){
		 	public void onClick(View v){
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
				 public void onClick(View v){
					 // The typed text replaces key before it is checked, so an empty entry also
					 // clears the keyword used by later refreshes.
					 iOpFlag = 2;
					 key = keyText.getText().toString();
					 if( key != null && key.length() > 0 ){
						 reInitPos();
						 getLbsKinds();
					 }
					 else{
						 new AlertDialog.Builder(LbbsNetPdAddActivity.this)
							 .setTitle("请您输入正确的搜索关键词")
							 .setMessage("可以为频道名称或者频道ID").create().show();
					 }
				 }});
		
		labelsView = findViewById(R.id.labels);
		labelsView.setVisibility(View.GONE);
		
		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(refreshLisenter);

 	}
	
	void reInitPos()
	{
		// Clearing and notifying first empties the list on screen before the adapter reference is
		// dropped; the next reply builds a new adapter in updateUI.
		if( kindList != null && adapter != null )
		{
			kindList.clear();
			adapter.notifyDataSetChanged();
		}
		
		kindList = null;
		adapter = null;
		bbsKindInfoList = null;
		
		pno = 0;
		last_item_cnt = 0;

		// Only a lock taken by a page request is released; a pending link request keeps bLoading
		// set.
		if( bPageLoading )
			bLoading = false;
		bPageLoading = false;
		// Invalidates any page reply still in flight.
		reqSeq++;
	}
	
	public PortalInfo getPortalInfo()
	{
		return CSInnerPage.getPortalInfo("关联话说频道");
	}
	
	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area); 
		titleLayout.setTitle("设置子版块");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, false,  true);
		
		titleLayout.setRefreshListener(new OnClickListener(){
			public void onClick(View v) { 
				iOpFlag = 2;
				reInitPos();
				getLbsKinds();
			}
		});
	}

	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// Positions include the pull-to-refresh header, so with one header a tap at position 1 is
		// row 0; taps on the footer fall past the list size and are ignored.
		int i = position - listView.getHeaderViewsCount();
		
		if( kindList == null || i >= kindList.size() )
		{
			return;
		}

		PindaoJiaInfo info = kindList.get(i);

		PindaoInfo pInfo = info.pindaoInfo;

		JSONObject param = info.pindaoInfo.param;

		if( info != null )
		{
			Intent intent = new Intent(this, LbbsMainCardListActivity.class);
			intent.putExtra("kind_id", pInfo.id);
			intent.putExtra("kind", pInfo.title);
			intent.putExtra("label", 0);
			startActivity(intent);
		}
	}

	private void getLbsKinds(){
		// Once a short or empty page has set pno to -2, nothing is requested until reInitPos
		// resets pno, but a pending pull-to-refresh spinner is still closed.
		if( pno == -2 )
		{
			if( bPullRefresh ){
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			return;
		}

		if( bLoading ) return;
		
		bLoading = true;
		bPageLoading = true;
		// Captured so the reply can tell whether a reset happened while it was pending.
		final int seq = reqSeq;

		last_item_cnt = kindList == null ? 0 : kindList.size();

		loadResultView.setVisibility(View.GONE);
		loadingStatus.hideAllView();

		// The first page uses the full loading view, later pages the footer spinner.
		if( last_item_cnt == 0 )
			loading.setVisibility(View.VISIBLE);
		else
			loadingStatus.showLoading();

		HttpAsyn asyn = new HttpAsyn(this.db_handler);

		searchTips.setVisibility(View.VISIBLE);
		labelsView.setVisibility(View.GONE);

		asyn.getJsonByPostFunc(R.string.bbs_kinds_query_url, 
									new HttpAsynCallback(){
			public void dealWithData(final JSONObject json){
			  	 // The reply is handed to the main-thread handler, since the list and views may
			  	 // only be changed there.
			  	 updateUiHandler.post(new Runnable(){
					 public void run(){
						 if( seq != reqSeq ) return;
						 retJson = json;
						 mUpdateResults.run();
					 }
				 });
			}
		}, 
		new Object[]{"key", key, 
					 "begin", pno * page_len,
					 "plen", page_len
					 });
	}

	private List<BbsKindInfo> bbsKindInfoList = null;

	/**
	 * Appends one row per entry of the reply's list, then advances pno: a full page of 10 moves to
	 * the next page, while 7 rows or an empty list sets pno to -2. A missing id, img_id, kind or
	 * user_num stops the loop through the outer catch, keeping rows already added and leaving pno
	 * unchanged.
	 */
	void dealBbsKindJson(JSONObject retJson){
		try{
			if( retJson != null && retJson.getBoolean("ret") ){
				JSONArray list = retJson.getJSONArray("list");

				if( list != null && list.length() > 0 ){
					if( kindList == null ){
						bbsKindInfoList = new ArrayList<BbsKindInfo>();
						kindList = new ArrayList<PindaoJiaInfo>();
						bbsKindInfoList = new ArrayList<BbsKindInfo>();
					}

					for( int i=0; i<list.length(); i++ ){
						PindaoJiaInfo jiaInfo = new PindaoJiaInfo();

						PindaoInfo pInfo = new PindaoInfo();

						JSONObject tmp = list.getJSONObject(i);

						pInfo.id = tmp.getString("id");
						pInfo.img = jiaInfo.logo;
						pInfo.img_id = tmp.getString("img_id");
						pInfo.kind = "huashuo_pd";
						pInfo.param = tmp;
						pInfo.title = tmp.getString("kind");

						///// jiaInfo define #start#
						jiaInfo.pindaoInfo = pInfo;

						// desc and addr are optional; a missing desc also skips reading addr.
						try{
							jiaInfo.desc = tmp.getString("desc");
							jiaInfo.addr = tmp.getString("addr");
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}

						jiaInfo.title = tmp.getString("kind");

						jiaInfo.distance = 0;
						jiaInfo.showJiaNum = false;
						jiaInfo.showLoc = false;
						jiaInfo.showDesc = true;
						jiaInfo.jiaed = false;
						// No image is requested when img_id is null or "0"; otherwise the bitmap
						// returned now is wrapped, and LoadImgCallBack replaces this row's logo
						// when it is called back.
						jiaInfo.logo = pInfo.img_id == null || 
									   pInfo.img_id.equals("0") ? null :
									   new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, 
															new LoadImgCallBack(jiaInfo)));

						jiaInfo.jia_num = tmp.getInt("user_num");

						kindList.add(jiaInfo);
						///// jiaInfo define #end#
					}

					if( list.length() < page_len )
					{
						pno = -2;
					}
					else
						pno++;
				}
				else
					pno = -2;

			}
			else if( retJson != null ){
				String ret = "原因:" + retJson.getString("msg");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	void updateUI(){
		try{
			loadingStatus.hideAllView();
			loadResultView.setVisibility(View.GONE);

			// A successful reply binds or refreshes the list; a failure with no rows shows the
			// full error view, a failed reply after earlier pages stops paging, and no reply after
			// earlier pages shows the footer result view with an empty reason.
			if( retJson != null && retJson.getBoolean("ret") ){
				if( adapter == null ){
						 adapter = new PindaoJiaAdapter(this, kindList, null);
						 listView.setAdapter(adapter);
				}
				else{
						 adapter.notifyDataSetChanged();
				}

				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);
				
				// Keeps the first new row in view: after a first page of 10 rows the second page
				// scrolls to position 10; on the first page 1 is used, the first row after the
				// header.
				int i = last_item_cnt <= 0 ? 1 : last_item_cnt;
				
				if( kindList != null && kindList.size() > 0 )
					listView.setSelection(i);

				        // The load-more footer appears only while more pages may exist.
				        if( pno != -2 )
						loadingStatus.showLoadingMore();
			}
			else if( last_item_cnt <= 0 ){
				String ret =  retJson != null ? "原因：" + retJson.getString("msg") : "";
				retText.setText("获取话说频道失败！" + ret);
				loadResultView.setVisibility(View.VISIBLE);
			}
			else if(  retJson != null && retJson.getBoolean("ret") == false ){
			    pno = -2;
			}
			else{
					String ret =  retJson != null ? "原因：" + retJson.getString("msg") : "";
					loadingStatus.showResultView(ret);
			}
		}
		catch(Exception ex){
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}
	
	/**
	 * Built with either a list row or a BbsKindInfo; only the list-row form is used here.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback{
		PindaoJiaInfo info = null;
		BbsKindInfo kindInfo = null;

		public LoadImgCallBack(BbsKindInfo tmp){
			kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info){
			this.info = info;
		}

		public void loadedImage(Bitmap tm){
			if( tm != null ){
				if( info != null ) {
					info.logo = new MyBitmapDrawable(tm);
				}

				if( kindInfo != null ) {
					kindInfo.logo = new MyBitmapDrawable(tm);
				}

				// Only list-row callbacks refresh the list, since only those rows are shown.
				if( adapter != null && info != null ){
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if( info != null ) 
					info.logo = null;

				if( kindInfo != null ) 
					kindInfo.logo = null;
			}
		}
	};

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Fires when the last visible position is the last item, footer included; lists shorter
		// than one page never page from here, and getLbsKinds ignores calls while loading or after
		// the end.
		if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0)
		{
			if( kindList == null || kindList.size() < page_len )
			{
				return;
			}
			
			getLbsKinds();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	/**
	 * Invoked by the adapter for a row; ignored while any page or link request holds bLoading.
	 */
	public void addNetPd(PindaoJiaInfo info){
		if( info != null && bLoading == false ){
			bLoading = true;
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this, "正在关联频道:" + info.title, 0).show();

			// The server receives a one-element array describing the chosen channel.
			JSONArray jarr = new JSONArray();
			JSONObject json = new JSONObject();

			try{
				json.put("id", info.pindaoInfo.id);
				json.put("title", info.pindaoInfo.title);
				json.put("img_id", info.pindaoInfo.img_id);
				json.put("kind", "huashuo_pd");
			}
			catch(Exception ex){
				ex.printStackTrace();

				Toast.makeText(this, "无法关联频道！原因：生成请求失败.", 0).show();
				bLoading = false;
				return;
			}
			
			jarr.put(json);

			// Links under the kind_id and kind read from the launching intent in onCreate.
			netApi.postApi(R.string.bbs_net_pd_add_url, new Object[]{"kind_id", kind_id, 
																	 "kind", kind,
																	 "list", jarr.toString()});  
		}
	}

	NetApi.NetApiListener addNetPdLisenter = new NetApi.NetApiListener(){
		 public void preLoad(){
		 }
		 
		 public boolean updateUi(JSONObject json){
			 // Releases the lock taken in addNetPd, whatever the outcome.
			 bLoading = false;
			 
			 return false;
		 }

		 public boolean processResult(JSONObject json){
			 try{
				 if( json != null && json.getBoolean("ret") ){
					 Toast.makeText(LbbsNetPdAddActivity.this, "关联频道成功！", 1).show();

					 // On success the caller gets result code 0 and this screen closes; on failure
					 // it stays open so another channel can be tried.
					 setResult(0);
					 finish();
				 }
				 else{
					 String s = json != null ? "原因：" + json.getString("msg") : "";
					 Toast.makeText(LbbsNetPdAddActivity.this, "关联频道失败！" + s, 1).show();
				 }
			 }
			 catch(Exception ex){
				 ex.printStackTrace();
			 }

			 return false;
		 }
    }; 
	
}
