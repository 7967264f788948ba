/*
 * Shows a paged, pull-to-refresh list of recommended channels that is fetched by POST along with
 * the device location. getLbsKinds starts one request at a time, guarded by bLoading and tagged
 * with reqSeq. Its callback posts to updateUiHandler, which drops stale responses and runs
 * mUpdateResults. That runnable first lets dealBbsKindJson append the page to kindList and advance
 * pno, then lets updateUI build or refresh the adapter and footer. The refresh buttons, the pull
 * gesture, the footer and scrolling to the end all lead into getLbsKinds, and reInitPos restarts
 * paging from page zero.
 */
package selnotia.pindao;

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
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoTjActivity extends SelnotiaBaseActivity 
	implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter
{
	public String tag = "PindaoTjActivity-TAG";

	PullToRefreshListView listView = null;

	ArrayList<PindaoJiaInfo> kindList = null;
	PindaoJiaAdapter adapter = null;

	/**
	 * Zero-based page index; the request offset is pno * page_len, so pno 2 asks from row 20. The
	 * value -2 means no more pages, and getLbsKinds does nothing until reInitPos resets it.
	 */
	int pno = 0;
	int page_len = 10;

	/**
	 * Size of kindList when the current request started; 0 means the first page, so progress and
	 * errors use the full-screen views rather than the footer.
	 */
	int last_item_cnt = 0;

	/**
	 * Static, so it is shared by all instances and the stale-GPS toast appears at most once while
	 * the class stays loaded.
	 */
	static boolean bCheckLocFlag = false;

	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;

	List<BbsKindInfo> bbsKindInfoList;

	/**
	 * Set only by the pull gesture so that the header's onRefreshComplete is called once the load
	 * finishes or is skipped.
	 */
	boolean bPullRefresh = false;

	LoadingStatusLayout loadingStatus = null;

	View loading = null;
	TextView loadText = null;

	View loadResultView = null;
	TextView retText = null;

	View refreshView = null;

	CommCutImgUtil imgUtil = null;

	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;

	PindaoTjPdUtil tjpd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.list_comm_pull2refresh);
		MyLog.d(tag, "loc-intent:" + getIntent().getBooleanExtra("loc", false));

		imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG_RES_ID = R.drawable.chanel_picture_new;
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);
		// The cacher is consulted in dealBbsKindJson to mark channels the user has already joined.
		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
		pindaoParser = new PindaoInfoParser(this);
		initTitleArea();
		initWidget();
		// Empty placeholder until updateUI attaches an adapter bound to kindList.
		listView.setAdapter(new PindaoJiaAdapter(this, new ArrayList<PindaoJiaInfo>()));
		// Only starts the request; the response is handled later through updateUiHandler on this
		// thread, so tjpd below is assigned before dealBbsKindJson uses it.
		getLbsKinds();

		// Null callback: the constructor only reads the stored count without reporting it.
		tjpd = new PindaoTjPdUtil(this, null);
	}

	void initWidget()
	{
		listView = (PullToRefreshListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh()
			{
				bPullRefresh = true;
				reInitPos();
				getLbsKinds();
			}
		});

		// Footer that shows loading-more, load-more and retry states for pages after the first.
		loadingStatus = new LoadingStatusLayout(this);
		listView.addFooterView(loadingStatus);

		loadingStatus.setRefreshListener(refreshLisenter);
		loadingStatus.setLoadingMoreListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				getLbsKinds();
			}
		});

		loading = findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);

		refreshView = (View)findViewById(R.id.refresh);
		refreshView.setOnClickListener(refreshLisenter);
	}

	/**
	 * Shared by the footer retry and the full-screen refresh view; both discard the list and
	 * reload from page zero.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			reInitPos();
			getLbsKinds();
		}
	};

	void reInitPos()
	{
		// The list is emptied before the references are dropped so the adapter still attached
		// shows nothing at once; the next response builds a new list and adapter.
		if(kindList != null && adapter != null){
			kindList.clear();
			adapter.notifyDataSetChanged();
		}

		kindList = null;
		adapter = null;
		bbsKindInfoList = null;

		pno = 0;
		last_item_cnt = 0;
		// Bumping reqSeq makes any in-flight response stale, and clearing bLoading lets the new
		// request start immediately.
		reqSeq++;
		bLoading = false;
	}

	public  PortalInfo getPortalInfo()
	{
		return CSInnerPage.getPortalInfo("推荐频道");
	}

	TitleLayout titleLayout = null;
	void initTitleArea()
	{
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("推荐频道");
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, false, true);
		titleLayout.setRefreshListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				reInitPos();
				getLbsKinds();
			}
		});
	}

	/**
	 * Reads the last fix from the application's shared values; a missing key throws on the cast or
	 * unboxing, which is caught, leaving the previous value. If |lng| + |lat| is below 0.1, for
	 * example 0.05 + 0.03 = 0.08, it counts as no fix and the values stored in db_handler are used
	 * instead, with non-numeric strings read as 0.
	 */
	void getLocInfo()
	{
		SelnotiaApplication app = (SelnotiaApplication)this.getApplication();

		try{
			gps_lng = (Double)app.get("gps_lng");
		}catch (Exception ex){
			MyLog.d(tag, "" + (ex==null?"null":ex.getLocalizedMessage()));
		}

		try{
			gps_lat = (Double)app.get("gps_lat");
		}catch (Exception ex){
			MyLog.d(tag, "" + (ex==null?"null":ex.getLocalizedMessage()));
		}

		try{
			loc_addr = (String)app.get("loc_addr");
		}catch (Exception ex){
			MyLog.d(tag, "" + (ex==null?"null":ex.getLocalizedMessage()));
		}

		String str_lng = null;
		String str_lat = null;
		if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1){

			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			str_lng = db_handler.queryOnlyValue("gps_lng");
			str_lat = db_handler.queryOnlyValue("gps_lat");

			double lng = 0.0;
			double lat = 0.0;
			//fetch the lat/lng from the last location.
			if(MyFormat.isDouble(str_lng))
				lng = Double.parseDouble(str_lng);

			if(MyFormat.isDouble(str_lat))
				lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if(str_lng != null && str_lat != null){

				gps_lng = lng;
				gps_lat = lat;

				// An address that is null, the text "null", or shorter than 3 characters is
				// replaced by a placeholder.
				if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3)
					loc_addr = "未知地点";

				String locInfo = loc_addr + 
					"(" + MyFormat.getDoubleScaleVal(lng, 2) + "," + MyFormat.getDoubleScaleVal(lat, 2) + ")";

				if(!bCheckLocFlag)
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + locInfo, Toast.LENGTH_LONG).show();

				bCheckLocFlag = true;
			}
		}

		String locInfo = "未知";
		if(loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3)
			locInfo = "未知地点";
		else
			locInfo = loc_addr;

		locInfo += "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}

	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	{
		// Positions count the pull-to-refresh header rows; with 1 header, position 3 maps to
		// kindList index 2. Footer or out-of-range positions are ignored.
		int hdr_cnt = listView.getHeaderViewsCount();

		int i = position - hdr_cnt;

		if(kindList != null && i >= 0 && i < kindList.size()){
			PindaoJiaInfo info = kindList.get(i);

			PindaoInfo pInfo = info.pindaoInfo;
			JSONObject param = info.pindaoInfo.param;

			if(info != null){
				Intent intent = new Intent(this, LbbsMainCardListActivity.class);

				intent.putExtra("kind_id", pInfo.id);
				intent.putExtra("kind", pInfo.title);
				intent.putExtra("label", 0);
				startActivity(intent);
			}
		}
	}

	private void getLbsKinds()
	{
		// Paging has ended; still completes a pending pull so the header spinner stops.
		if(pno == -2){
			if(bPullRefresh)
				listView.onRefreshComplete();

			bPullRefresh = false;
			return;
		}

		// Only one request at a time. bLoading is cleared in mUpdateResults or reInitPos.
		if(bLoading)
			return;

		bLoading = true;
		// Captured so the callback can tell whether reInitPos ran while this request was in
		// flight.
		final int seq = reqSeq;

		last_item_cnt = kindList==null?0:kindList.size();
		loadResultView.setVisibility(View.GONE);
		loadingStatus.hideAllView();
		if(last_item_cnt == 0)
			loading.setVisibility(View.VISIBLE);
		else
			loadingStatus.showLoading();
		// Must run before the parameter array is built because it updates gps_lng and gps_lat.
		getLocInfo();

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(R.string.zbt_app_tjpd_url, 
				new HttpAsynCallback(){

					public void dealWithData(final JSONObject json)
					{
						updateUiHandler.post(new Runnable(){
							public void run()
							{
								// Stale response from before a reset; its data is dropped and
								// bLoading stays as reInitPos left it.
								if(seq != reqSeq) return;
								retJson = json;
								mUpdateResults.run();
							}
						});
					}

				}, new Object[]{"uid", ibg_udid, "gps_lng", gps_lng, "gps_lat", gps_lat, "begin", pno * page_len, "plen", page_len,} );
	}

	/**
	 * Inserts a channel not yet joined just before the first joined one, so unjoined channels stay
	 * ahead in arrival order. For example [A unjoined, B joined] plus C unjoined gives [A, C, B].
	 * It does nothing for a joined entry or a null list.
	 */
	void addPindaoFirst(PindaoJiaInfo jiaInfo)
	{
		if(jiaInfo == null || jiaInfo.jiaed || kindList == null)
			return;

		for(int i = 0; i < kindList.size(); i++){
			if(kindList.get(i).jiaed == true){
				kindList.add(i, jiaInfo);
				return;
			}
		}

		kindList.add(jiaInfo);
	}

	void dealBbsKindJson(JSONObject retJson)
	{
		try{
			JSONObject json = retJson;
			// A missing or false "ret" leaves the list and pno unchanged; updateUI reports the
			// failure.
			if(json == null || json.getBoolean("ret") != true){
				return;
			}

			//每次有这个json就会通知已读的了。
			tjpd.clearTjPdCnt();

			JSONArray list = json.getJSONArray("list");

			// An empty page means the last page has been reached.
			if(list == null || list.length() <= 0){
				pno = -2;
			}else{

				if(kindList == null){
					bbsKindInfoList = new ArrayList<BbsKindInfo>();
					kindList = new ArrayList<PindaoJiaInfo>();
					bbsKindInfoList = new ArrayList<BbsKindInfo>();
				}

				// Each row has its own try, so one malformed row is skipped without losing the
				// rest of the page.
				for(int i=0; i < list.length(); i++){
					PindaoJiaInfo jiaInfo = new PindaoJiaInfo();

					PindaoInfo pInfo = new PindaoInfo();

					try{
					JSONObject tmp = list.getJSONObject(i);

					pInfo.id = tmp.getString("id");
					pInfo.img = jiaInfo.logo;
					pInfo.img_id = tmp.getString("img_id");
					pInfo.kind = "huashuo_pd";
					pInfo.param = tmp;
					pInfo.title = tmp.getString("kind");

					jiaInfo.pindaoInfo  = pInfo;

					try{
						jiaInfo.addr = tmp.getString("addr");
					}catch (Exception ex){
						ex.printStackTrace();
					}

					try{
						jiaInfo.desc = tmp.getString("desc");
					}catch (Exception ex){
					}
					try{
						jiaInfo.tips = tmp.getString("tips");
					}catch (Exception ex){
					}

					jiaInfo.title  = tmp.getString("kind");
					jiaInfo.distance = 0;
					jiaInfo.showJiaNum = true;
					jiaInfo.showLoc = true;
					jiaInfo.distance = 0; 
					jiaInfo.showDesc = true;
					// isJiaed returns a non-negative value when the channel is in the joined
					// cache.
					jiaInfo.jiaed = pindaoCache.isJiaed(pInfo.id, "huashuo_pd") >= 0;

					// No logo when img_id is null or "0"; otherwise the bitmap may arrive later
					// through LoadImgCallBack, which updates this row.
					jiaInfo.logo = (pInfo.img_id == null || pInfo.img_id.equals("0"))? null: 
						new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImgCallBack(jiaInfo)));

					// getInt and the getString calls without their own try throw when the field is
					// missing, and the row is skipped.
					jiaInfo.jia_num = tmp.getInt("user_num");

					if(jiaInfo.jiaed){
						kindList.add(jiaInfo);
					}else{
						addPindaoFirst(jiaInfo);
					}
					}catch(Exception ex){
						ex.printStackTrace();
					}

				}

				// A short page ends paging: 7 rows with page_len 10 sets pno to -2, while 10 rows
				// moves to the next page. Skipped rows still count here.
				if(list.length() < page_len){
					pno = -2;
				}else{
					pno += 1;
				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * On failure, the first page shows the full-screen error with the server's msg. A later page
	 * answered with ret false ends paging silently, and a null response on a later page shows the
	 * footer retry. On success, the first time creates the adapter, and later times only notify
	 * it.
	 */
	void updateUI()
	{
		try{
			loadingStatus.hideAllView();
			loadResultView.setVisibility(View.GONE);

			if(retJson == null || retJson.getBoolean("ret") != true){

				String s = "";

				if(last_item_cnt <= 0){
					if(retJson != null)
						s = "原因：" + retJson.getString("msg");
					retText.setText("获取话说频道失败！" + s);
					loadResultView.setVisibility(View.VISIBLE);
				}else{
					if(retJson != null && retJson.getBoolean("ret") != true){
						pno = -2;
					}else{

						if(retJson != null)
							s = "原因：" + retJson.getString("msg");

						loadingStatus.showResultView(s);
					}
				}

				return;
			}

			if(adapter == null){
				if(kindList == null)
					kindList = new ArrayList<PindaoJiaInfo>();
				adapter = new PindaoJiaAdapter(this, kindList, pindaoCache);
				listView.setAdapter(adapter);
				// Selecting the first row after the headers keeps the refresh header scrolled out
				// of view.
				listView.setSelection(listView.getHeaderViewsCount());
			}else{
				// Saving and restoring the list state around the notify keeps the scroll position
				// while the new rows are appended.
				Parcelable p = listView.onSaveInstanceState();
				adapter.notifyDataSetChanged();
				listView.onRestoreInstanceState(p);
			}

			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);

			if(pno != -2)
				loadingStatus.showLoadingMore();

		}catch (Exception ex){
			MyLog.d(tag, "" + (ex==null?"null":ex.getLocalizedMessage()));
		}
	}

	boolean bLoading = false;
	int reqSeq = 0;
	final Handler updateUiHandler = new Handler();
	/**
	 * Runs on the UI thread: it parses before updating the views, then clears the progress views
	 * and the loading flag so the next page can be requested.
	 */
	final Runnable mUpdateResults = new Runnable() 
	{
		public void run()
		{
			dealBbsKindJson(retJson);

			updateUI();

			loadingStatus.hideAllView();
			loading.setVisibility(View.GONE);

			bLoading = false;

			if(bPullRefresh)
				listView.onRefreshComplete();

			bPullRefresh = false;
		}
	};

	JSONObject retJson = null;
	JSONObject retPostJson = null;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Fires when the last row is visible. Loading more needs at least one full page already
		// shown, and getLbsKinds' own guards stop repeat calls while a load is running or after
		// paging ends.
		if(firstVisibleItem + visibleItemCount == totalItemCount){
			if(totalItemCount != 0 && kindList != null && kindList.size() >= page_len)
				getLbsKinds();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}


	/**
	 * Receives a late-loaded bitmap for a list row or a kind entry. Only the row variant refreshes
	 * the adapter, and a null bitmap clears the logo.
	 */
	class LoadImgCallBack implements SelnotiaLoadImageCallback
	{
		PindaoJiaInfo info = null;
		BbsKindInfo kindInfo = null;
		public LoadImgCallBack(BbsKindInfo tmp)
		{
			kindInfo = tmp;
		}

		public LoadImgCallBack(PindaoJiaInfo info)
		{
			this.info = info;
		}

		public void loadedImage(Bitmap tm)
		{
			if(tm != null){

				if(info != null)
					info.logo = new MyBitmapDrawable(tm);

				if(kindInfo != null)
					kindInfo.logo = new MyBitmapDrawable(tm);

				if(adapter == null || info == null)
					return;

				adapter.notifyDataSetChanged();
			}else{

				if(info != null)
					info.logo = null;

				if(kindInfo != null)
					kindInfo.logo = null;
			}
		}
	}

}
