/*
 * Shows one user's feed entries in a pull-to-refresh list and loads them from the network a page
 * at a time. The user id, name and avatar id come from the launching Intent. init builds the
 * widgets and installs an empty adapter. After a short delay it starts the first load and records
 * this user's portal in the history cache. Each load goes through getFeeds, which posts the uid,
 * page offset and location to NetApi; feedsLisenter parses the page into bbsFeedList in
 * processResult and rebuilds the adapter in updateUi. The fields pno, bLoading and bPullRefresh
 * carry paging state between the scroll, refresh and network callbacks.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.emoji.UserPortal;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.sns.UserFeedAdapter;
import selnotia.sns.UserFeedInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsUserFeedsActivity extends LbbsBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareStrLinsenter 
{
	public static String tag = "LbbsUserFeedsActivity-TAG";
	/**
	 * Static, so it is shared by every instance for the life of the process; once set, the
	 * stored-location toast in getLocInfo is not shown again.
	 */
	static boolean bCheckLocFlag = false;

	/**
	 * Feed entries on screen. setEmptyPostList replaces the list, reInitPos sets it to null, and
	 * processResult creates it again when a page arrives.
	 */
	private List<UserFeedInfo> bbsFeedList;
	private BbsFeedAdapter bbsFeedAdapter = null;
	PullToRefreshListView listView;
	int lastItemCnt = 0;
	int scrolledX = 0;
	int scrolledY = 0;
	Drawable nmBmp = null;

	View postLabelArea = null;
	View[] postLabels = new View[3];
	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View newPostBtn = null;
	double gps_lng = 0;
	double gps_lat = 0;
	String loc_addr = null;
	String uid = null;
	String name = null;
	String tx_id = null;

	/**
	 * Zero-based page number; the request offset is pno * page_len, so pno 2 with page_len 10
	 * starts at 20. The value -2 marks the end of the feed, and getFeeds then sends no request.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * First visible position from the last onScroll. At 0 the full-screen loading and error views
	 * are used; otherwise the footer LoadingStatusLayout is used.
	 */
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil bigImgUtil = null;
	NetApi netApi = null;
	/**
	 * True while a pull-to-refresh started the load, so onRefreshComplete is called once that load
	 * ends or is skipped.
	 */
	boolean bPullRefresh = false;

	final Handler updateUiHandler = new Handler();
	TitleSimpleLayout titleLayout = null;

	/**
	 * Set before each request and cleared in updateUi; onScroll checks it so reaching the bottom
	 * does not start a second request while one is running.
	 */
	boolean bLoading = false;

	JSONObject retJson = null;
	NetApi.NetApiListener feedsLisenter = new NetApi.NetApiListener() {
		@Override
		public boolean updateUi(JSONObject json) 
		{
			try {
				loading.setVisibility(View.GONE);
				loadingStatus.hideAllView();
				if (json != null 
						&& json.getBoolean("ret")) 
				{
					// A successful reply gets a fresh adapter over bbsFeedList, and the list state
					// is saved and restored around setAdapter so the scroll position survives the
					// swap.
					bbsFeedAdapter = new BbsFeedAdapter(LbbsUserFeedsActivity.this,
							bbsFeedList);;
					
					Parcelable state = listView.onSaveInstanceState();

					listView.setAdapter(bbsFeedAdapter);

					listView.onRestoreInstanceState(state);

					// Only a list of exactly page_len entries, the size after the first page, is
					// moved to position 1; later pages keep the restored position.
					if(bbsFeedList != null 
							&& bbsFeedList.size() == page_len)
					{
						listView.setSelection(1);
					}
				} else {
					loadingStatus.hideAllView();
					// Near the top, a failure fills the full-screen result panel and an empty
					// UserFeedAdapter. Further down, a not_have flag ends paging, and any other
					// failure shows a message in the footer.
					if (last_item_cnt <= 0) 
					{
						String ret = "";
						if(json != null)
						{
							ret = "原因："+json.getString("msg");
						}
						
						retText.setText("无法获取频道动态！"+ret);
						loadResultView.setVisibility(View.VISIBLE);
						listView.setAdapter(new UserFeedAdapter(LbbsUserFeedsActivity.this, null));
					} 
					else if(json != null 
							&& json.getBoolean("not_have"))
					{
						//没有了,跳出所有的加载
						pno = -2;
					}
					else 
					{
						String s = "";
						if(json != null)
						{
							s = "原因："+json.getString("msg");
						}
						
						loadingStatus
								.showResultView("获取频道动态失败!"+s);
					}

				}
			} catch (Exception ex) { 
				// JSON errors are only logged; the cleanup below still runs, so the loading flags
				// and the refresh state are reset either way.
				MyLog.d(tag, "" + ((ex != null)? ex.getLocalizedMessage() : "null"));
			}

			loading.setVisibility(View.GONE);
			bLoading = false;
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			
			loadingStatus.hideAllView();
			return false;
		}

		@Override
		public boolean processResult(JSONObject json) {
			try {
				if (pno == 0) {
					
				}

				// Each element of list becomes a UserFeedInfo appended to bbsFeedList. A missing
				// required field throws and abandons the rest of the page, but entries already
				// added stay.
				if (json != null && json.getBoolean("ret")) {
					JSONArray jarr = json.getJSONArray("list");

					if (bbsFeedList == null)
						bbsFeedList = new ArrayList<UserFeedInfo>();
					
					for (int i = 0; i < jarr.length(); i++) 
					{
						JSONObject tmp = jarr.getJSONObject(i);
						UserFeedInfo info = new UserFeedInfo();
						info.feed_id = tmp.getString("feed_id");
						info.userName = tmp.getString("user_name");
						info.uid = tmp.getString("uid");
						info.title = tmp.getString("title");
						info.content = tmp.getString("content");
						info.loc_addr = tmp.getString("loc_addr");

						info.msg = tmp.getString("msg");
						info.kind_id = tmp.getString("kind_id");
						info.save_time = tmp.getLong("save_time");

						info.tx_id = tmp.getString("tx_id");
						
						// cs is optional, and a missing value leaves it null; onItemClick turns
						// null into an empty string.
						try {
							info.cs = tmp.getString("cs");
						} catch (Exception ex) {
						}
						
						//////////////////////////////
						// From Network!!!
						info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id,
								new SelnotiaLoadImageCallback() {
									// info.tx first holds whatever getBitmapFromImgid returns at
									// once. When this callback later delivers a bitmap, info.tx is
									// replaced and the adapter, if one exists, is refreshed.
									public void loadedImage(Bitmap tm) {
										if (tm != null) {
											info.tx = new MyBitmapDrawable(tm);
											if (bbsFeedAdapter != null) {
												bbsFeedAdapter
														.notifyDataSetChanged();
											}
										}

									}
								}));
						
						//////////////////////////////						
			
						bbsFeedList.add(info);

					}

					// A short page ends paging with -2, and a full page advances the page number.
					// For example, 10 items with page_len 10 move pno from 0 to 1, so a full final
					// page leads to one more request.
					if (jarr.length() < page_len) { 
						pno = -2;
					} else {
						pno++;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			
			try {
				String kind = json.getString("kind");
			} catch (Exception ex) {
				
			}
			return false;
		}

		@Override
		public void preLoad() {
			// Hides both indicators, then shows the full-screen spinner when the view is at the
			// top and the footer spinner otherwise.
			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);

			loadingStatus.hideAllView();
			if (last_item_cnt <= 0) {
				loading.setVisibility(View.VISIBLE);
			} else {
				loadingStatus.showLoading();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示title
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // 显示进度
		setContentView(R.layout.lbbs_main_feed_list);

		nmBmp = this.getResources().getDrawable(R.drawable.nm);
		commImgUtil = new CommCutImgUtil(this, 200, 200);
		netApi = new NetApi(this);
		txUtil = new TouxiangUtil(this);
		commImgUtil.DEFAULT_IMG = commImgUtil
				.decodeImageRes(R.drawable.home_commercial_top_bg);

		init();

	}

	/**
	 * Runs from onCreate and again from onNewIntent, so each call rereads the Intent and empties
	 * the list. The load and the history save are posted 50 ms later on updateUiHandler, after the
	 * current message finishes.
	 */
	void init() { 
		getIntentInfo();
		initWidget();
		initTitleArea();
		setEmptyPostList();

		updateUiHandler.postDelayed(new Runnable() {
			public void run() {
				getNetData();
				saveHistoryCs();
			}
		}, 50);

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Needed so getIntentInfo in init reads the new extras instead of those that first started
		// the activity.
		setIntent(intent);

		init();
	}

	void getIntentInfo() {
		Intent i = getIntent();
		uid = i.getStringExtra("uid");
		name = i.getStringExtra("name");
		tx_id = i.getStringExtra("tx_id");
	}

	/**
	 * A full reload: reInitPos empties the list and resets pno to 0 before the first page is
	 * fetched.
	 */
	void getNetData() {

		MyLog.d(tag, "into getNetData");
		
		reInitPos();
		getNextNetData();
	}

	/**
	 * Any nonzero px gives a fixed 1.6 dip divider and 0 gives none; the list state is saved and
	 * restored around the change.
	 */
	void setListViewDividerHeight(int px) { 
		
		Parcelable state = listView.onSaveInstanceState();
		
		int divider_h = px; 
		if (px != 0) {
			divider_h = ScreenUtil.dip(this, 1.6);
		}

		listView.setDividerHeight(divider_h);

		listView.onRestoreInstanceState(state);

	}

	void getNextNetData() { 
		setListViewDividerHeight(1);
		
		getFeeds();
	}

	/**
	 * Logged in only when the stored login_phone is non-null and equals the stored ibg_udid; the
	 * ibg_udid field is refreshed as a side effect.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone"); 
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		if (udid == null || !udid.equals(ibg_udid)) { 
			return false;
		}

		return true; 
	}

	void initWidget() { 
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MyLog.d(tag, "into onRefresh!");
				bPullRefresh = true;
				getNetData();
			}
		});

		// The footer is added only once, because initWidget runs again on each new Intent while
		// loadingStatus keeps its value.
		if (loadingStatus == null) {
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);
		}

		listView.setOnScrollListener(this);

		// Both this footer button and the full-screen refresh view fetch the next page without
		// clearing the list.
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});

		loading = findViewById(R.id.loading); 
		loadText = (TextView) findViewById(R.id.loadText); 
		loadResultView = findViewById(R.id.load_result); 
		retText = (TextView) findViewById(R.id.ret_info); 
		refreshView = findViewById(R.id.refresh); // 点击刷新
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});

	}
	
	
	/**
	 * Waits a further second, then adds this user's portal string with the current time in seconds
	 * to CSHistoryCache as a header entry and forces the history to be saved.
	 */
	void saveHistoryCs()
	{
		updateUiHandler.postDelayed(new Runnable() {
			public void run() {
				
				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				
				historyCs.addHeader(new CSHistoryInfo(getPortalStr(), System.currentTimeMillis()/1000));
				
				MyLog.d(tag, "force-save-cs:"+historyCs.forceSaveHistorys());
				
			}
		}, 1000L);
		
	}

	/**
	 * Always installs a new empty list and adapter, so the ListView stops showing stale entries.
	 * The old list is cleared first only when an adapter also exists.
	 */
	void setEmptyPostList() {
		if (bbsFeedList != null && bbsFeedAdapter != null) {
			bbsFeedList.clear();
		}

		bbsFeedList = new ArrayList<UserFeedInfo>();

		bbsFeedAdapter = new BbsFeedAdapter(this, bbsFeedList);
		listView.setAdapter(bbsFeedAdapter);
		listView.setOnItemClickListener(this);

	}

	public String getPortalStr()
	{
		return UserPortal.getUserPortalStr(tx_id, name, uid);
	}
	
	
	String getNullStr(String str) {
		if (str == null)
			return "";
		else
			return str;
	}

	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) this.findViewById(R.id.title_area);

		titleLayout.setTitle(getNullStr(name) + "的动态"); 

		titleLayout.setOPListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						getNetData();
					}
				});

		titleLayout.setVisiable(true, true);
	}

	/**
	 * After the empty adapter is installed, both fields are nulled so that processResult builds a
	 * new list and updateUi a new adapter. Until then the empty adapter stays on the view.
	 */
	void reInitPos() {
		if (bbsFeedList != null && bbsFeedAdapter != null) {
			bbsFeedList.clear();
		}

		setEmptyPostList();

		bbsFeedList = null;
		bbsFeedAdapter = null;
		pno = 0;
	}

	/**
	 * Reads the coordinates and address from the application. A missing value, or one of another
	 * type, throws; the exception is logged and the earlier value is kept.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null)? ex.getLocalizedMessage() : "null"));
		}
		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null)? ex.getLocalizedMessage() : "null"));
		}
		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex != null)? ex.getLocalizedMessage() : "null"));

		}
		
		// A sum of absolute values below 0.1 counts as no fix; for example, 0.05 and 0.03 give
		// 0.08, so the values last stored in the database are used instead.
		if(Math.abs(gps_lng)+Math.abs(gps_lat) < 0.1)
		{
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = 0.0;
			if(MyFormat.isDouble(str_lng))
			{
				d_lng = Double.parseDouble(str_lng);
			}
			double d_lat = 0.0;
			if(MyFormat.isDouble(str_lat))
			{
				d_lat = Double.parseDouble(str_lat);
			}
			loc_addr = db_handler.queryOnlyValue("loc_addr"); 
			// Stored values replace the fix only when both keys exist; text that is not a number
			// gives 0.0.
			if(str_lng != null && str_lat != null)
			{
				gps_lng = d_lng;
				gps_lat = d_lat;

				// An address that is null, the text "null", or shorter than 3 characters is
				// replaced by a placeholder.
				if(loc_addr == null
						|| loc_addr.equals("null") 
						|| loc_addr.length() < 3)
				{
					loc_addr = "未知地点";
				}
				
				String loc_info = loc_addr+"("
				+ MyFormat.getDoubleScaleVal(d_lng, 2)
				+ ","+MyFormat.getDoubleScaleVal(d_lat, 2)+")";
				
				if (!bCheckLocFlag) 
				{
					
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据："+loc_info, Toast.LENGTH_LONG).show();	
				
				}
				bCheckLocFlag = true;
			}
			
		}
		
		
		String addr_info = loc_addr;
		if(loc_addr == null 
				|| loc_addr.equals("null") 
				|| loc_addr.length() < 3){
			addr_info = "未知地点";
		}
		
		String loc_info = addr_info+"("
			+ MyFormat.getDoubleScaleVal(gps_lng, 3)
			+ ","+MyFormat.getDoubleScaleVal(gps_lat, 3)+")"; 
	}

	/**
	 * With pno at -2 there are no more pages, so this only ends the refresh and hides the footer.
	 * Otherwise it refreshes the location and posts a request starting at pno * page_len for
	 * page_len items.
	 */
	void getFeeds() { 
		
		if(pno == -2)
		{
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			loadingStatus.hideAllView();
		}
		else
		{
			getLocInfo(); 
			
			netApi.setListener(feedsLisenter);
			bLoading = true;
			netApi.postApi(R.string.userfeeds_src_url,
					new Object[] { "uid", uid, "begin", pno * page_len,
							"plen", page_len, "gps_lng", gps_lng, "gps_lat",
							gps_lat, "addr", loc_addr });
		}
		
		
	}

	/**
	 * The bottom is reached when first plus visible equals total, e.g. 5 + 6 = 11 of 11 rows. The
	 * next page loads only if no request is running and at least one full page is held, so a short
	 * first list does not request again.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) { 

		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) { 
			if(!bLoading && bbsFeedList != null 
					&& bbsFeedList.size() >= page_len)
			{
				getNextNetData();
			}
		}

		last_item_cnt = firstVisibleItem;
	}

	void notifyAdapter() {
		if (bbsFeedAdapter != null) {
			bbsFeedAdapter.notifyDataSetChanged();
		}
	}

	boolean bShowTextImg = false;

	/**
	 * Merges calls: while one run is pending, bShowTextImg stays true and further calls are
	 * ignored. If postDelayed returns false, the flag is reset so a later call can try again.
	 */
	void delayShowOrHideTextImgs() {
		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:" + bShowTextImg);

		if (!bShowTextImg) {
			bShowTextImg = true;

			boolean bRet = new Handler().postDelayed(new Runnable() {
				public void run() {
					LbbsUserFeedsActivity.this.showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);

			if (!bRet)
				bShowTextImg = false;
		}
	}

	void setHide(int pos, boolean hide) {
		if (bbsFeedList != null && bbsFeedList.size() > pos) {
			bbsFeedList.get(pos).hideImg = hide;
		}

	}

	/**
	 * Shows images for the visible rows plus 3 on each side and hides the rest. For example, with
	 * 30 items, first 10 and last 14, rows 0–6 are hidden, 7–17 shown and 18–29 hidden.
	 */
	void showOrHideTextViewImg() { // called by the delay function
		int start = listView.getFirstVisiblePosition() - 3;
		int end = listView.getLastVisiblePosition() + 3;

		if (bbsFeedList == null || bbsFeedList.size() == 0) {
			return;
		}

		int size = bbsFeedList.size();
		if (start < 0)
			start = 0;
		if (end >= size)
			end = size - 1;
		if (end < 0)
			end = 0;

		for (int i = 0; i < start; i++) {
			if (i >= size)
				break;
			setHide(i, true);
		}

		for (int i = start; i <= end; i++) {
			if (i >= size)
				break;
			setHide(i, false);
		}

		for (int i = end + 1; i < size; i++) {
			setHide(i, true);
		}

		notifyAdapter();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { 
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
		}
			break;

		// When scrolling stops, the scroll offset is recorded and the image update is scheduled.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: { 

			scrolledX = listView.getScrollX();
			scrolledY = listView.getScrollY();

			delayShowOrHideTextImgs();
		}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_FLING: { 

		}
			break;

		}
	}

	/**
	 * The position is shifted past header rows; anything outside the list, such as the footer, is
	 * ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) { 
		
		position -= listView.getHeaderViewsCount();
		MyLog.d(tag, "list-pos:::" + position 
				+ " list-size:"
				+ ((bbsFeedList != null) ? bbsFeedList.size() : 0));
		
		if(bbsFeedList == null 
				|| position >= bbsFeedList.size()
				|| position < 0) return;
		
		UserFeedInfo info = bbsFeedList.get(position);
		if(info == null) return;
		
		if(GlobalEmojiParser.csManager == null)
		{
			GlobalEmojiParser.initParser(this);
		}
		
		// Newlines become a backslash-n pair before parsing. The result is stored back into
		// info.cs, and a second click changes nothing because no newlines remain.
		info.cs = (info.cs!=null)?info.cs.replace("\n", "\\n"):"";
		
		// The first processor parsed from cs supplies the Intent to start; with no processor, or
		// no Intent, a toast is shown instead.
		CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(retText, info.cs);
		
		if(processor == null)
		{
			Toast.makeText(this, "未知的传送门", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			Intent i = processor.getIntent();
			if(i != null)
			{
				this.startActivity(i);
			}
			else
			{
				Toast.makeText(this, "无法打开传送门", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	/**
	 * Stores a loaded avatar on an LBbsPostInfo, and a null bitmap clears it. The adapter refresh
	 * is posted through updateUiHandler, so it runs on the thread that created the activity.
	 */
	class LoadTxImageCallback  implements SelnotiaLoadImageCallback
	{
		LBbsPostInfo  info = null;

		public LoadTxImageCallback(LBbsPostInfo i)
		{
			info = i;
		}
		@Override
		public void loadedImage(Bitmap bm)
		{
			if(info == null) return;
			if(bm == null)
			{
				info.tx = null;
			}
			else
			{
				Drawable bmp = new MyBitmapDrawable(bm);
						
				info.tx = bmp;
			}

			updateUiHandler.post(new Runnable() 
			{

				@Override
				public void run() 
				{
					if(bbsFeedAdapter != null)
					{
						bbsFeedAdapter.notifyDataSetChanged();;
					}						
				}			
			});
		}
	};	

}
