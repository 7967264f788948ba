/*
 * Shows a paged list of active users for a given app kind, fetched from the server and grouped
 * into tiers by their position in the result. `init` resets the list and, after a short delay,
 * calls `getNetData`, which clears the paging state and posts a request through `NetApi` with the
 * page offset and the last known GPS location. The `memsLisenter` callbacks share `list`, `pno`
 * and `last_item_cnt`: `processResult` appends parsed users and advances or ends paging, and
 * `updateUi` rebuilds the tier list on a background thread before posting the new adapter to the
 * UI. The footer's "load more" and "refresh" buttons call `getNextNetData`, which keeps the
 * accumulated list and requests the page at `pno`.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoMemInfo;
import selnotia.sns.UserFeedAdapter;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LbbsHotVisitorsActivity extends LbbsBaseActivity implements CSShareLayout.CSShareStrLinsenter {

	public static String tag = "LbbsHotVisitorsActivity-TAG";

	/**
	 * Tier rows built by `setPdListView` from `list`; replaced as a whole on each rebuild rather
	 * than edited in place.
	 */
	private ArrayList<LbbsMainMemDTListInfo> dtList;
	private LbbsMainMemDTListAdapter adapter = null;
	
	/**
	 * Every user loaded so far across pages, in server order; set to null by `reInitPos` and
	 * recreated by `processResult`.
	 */
	private ArrayList<PindaoMemInfo> list;

	Drawable nmBmp = null;
	
	ListView listView;

	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	View newPostBtn = null;
	
	/**
	 * Static, so the "using last location" toast appears at most once per process, not once per
	 * activity.
	 */
	static boolean bCheckLocFlag = false;
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	String loc_addr = null;
	String kind = null;
	
	/**
	 * Zero-based index of the next page to request; -2 means the last page has been reached and
	 * `getMems` stops requesting.
	 */
	int pno = 0;
	int page_len = 40 ;
	/**
	 * Size of `list` captured in `preLoad`; zero selects the full-screen loading and error views
	 * instead of the list footer.
	 */
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil bigImgUtil = null;
	
	NetApi netApi = null;

	boolean bPullRefresh = false;
	
	ScreenUtil screenUtil = null;
	
	boolean bUserStart = false;
	String name=null,app_kind=null;

	final Handler updateUiHandler = new Handler();
	TitleLayout titleLayout = null;
	boolean bLoading = false;
	
	JSONObject retJson = null;

	NetApi.NetApiListener memsLisenter = new NetApi.NetApiListener() {
		@Override
		public boolean updateUi(JSONObject json) {

			try {

				loading.setVisibility(View.GONE);
				loadingStatus.hideAllView();
				
				// On success, tiering runs off the UI thread and only the adapter swap is posted
				// back, with the list's saved state restored so the scroll position survives.
				if (json != null && json.getBoolean("ret")) {
					new BackgroundProcessor(new Runnable() {
						public void run() {
							setPdListView();
							adapter = new LbbsMainMemDTListAdapter(
									LbbsHotVisitorsActivity.this, dtList, screenUtil);
							netApi.updateUiHandler.post(new Runnable() {
								public void run() {
									Parcelable state = listView.onSaveInstanceState();
									listView.setAdapter(adapter);
									listView.onRestoreInstanceState(state);
									// `list` holds exactly one full page only right after the
									// first page of a fresh load, so only then does the view jump
									// to the top.
									if(list!=null && list.size()==page_len){
										listView.setSelection(0);
									}
									if (pno != -2) loadingStatus.showLoadingMore();
								}
							});
						}
					}).start();
					
				} else {
					loadingStatus.hideAllView();

					// 只有无列表可显示的时候，才显示"重新加载"页面
					if (last_item_cnt <= 0) {
						String ret = "";
						if (json != null) {
							ret = "原因：" + json.getString("msg");
						}
						retText.setText("无法获取列表." + ret);
						loadResultView.setVisibility(View.VISIBLE);
						// 清空列表
						listView.setAdapter(new UserFeedAdapter(LbbsHotVisitorsActivity.this, null));
						
					} else {
						if (json != null && json.getBoolean("not_have") == true) {
							pno = -2; //到最后了
							loadingStatus.hideAllView(); 
						} else {
							String s = "";
							if (json != null) {
								s = "原因：" + json.getString("msg");
							}
							loadingStatus.showResultView("无法获取列表." + s);
						}
					}
				}
				
			} catch (Exception ex) {
				MyLog.d(tag, ""	+ (ex != null ? ex.getLocalizedMessage() : "null"));
			}

			
			loading.setVisibility(View.GONE);
			return false;
		}

		@Override
		public boolean processResult(JSONObject json) {
			try {
				
				if (json != null && json.getBoolean("ret")) {
					// Each entry must carry uid, name, distance, tx_id and save_time; a missing
					// key throws and aborts the rest of the page, leaving the earlier entries in
					// `list`.
					JSONArray jarr = json.getJSONArray("list");

					if (list == null) {
						list = new ArrayList<PindaoMemInfo>();
					}

					for (int i = 0; i < jarr.length(); i++) {
						JSONObject tmp = jarr.getJSONObject(i);
						final PindaoMemInfo info = new PindaoMemInfo();

						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");
						info.distance = tmp.getLong("distance");
						info.tx_id = tmp.getString("tx_id");
						info.jiaTime = tmp.getLong("save_time");
						
						// The avatar lookup returns a bitmap now and may deliver another later
						// through the callback, which replaces `info.tx` and refreshes the adapter
						// if one exists yet.
						info.tx = new MyBitmapDrawable(
								txUtil.getBitmapFromImgid(
										info.tx_id,
										new SelnotiaLoadImageCallback() {

											@Override
											public void loadedImage(Bitmap tm) {
												if (tm != null) {
													info.tx = new MyBitmapDrawable(
															tm);
													if (adapter != null) {
														adapter.notifyDataSetChanged();
													}
												}
											}
										}));

						info.tx = (info.tx == null) ? (new MyBitmapDrawable(
								txUtil.DEFAULT_IMG))
								: info.tx;
						
						list.add(info);
					}

					
					// 不到1页，最后一页
					if (jarr.length() < page_len) {
						pno = -2;
					} else {
						pno ++;
						loadingStatus.showLoadingMore();
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return false;
		}

		@Override
		public void preLoad() {
			// Snapshotting the count here lets `updateUi` choose between the full-page and footer
			// displays for this request.
			last_item_cnt = (list != null) ? list.size() : 0;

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.lbbs_main_mem_list_grid);

		nmBmp = getResources().getDrawable(R.drawable.nm);

		commImgUtil = new CommCutImgUtil(this, 200, 200);

		netApi = new NetApi(this);
		netApi.setListener(memsLisenter);

		screenUtil = new ScreenUtil(this);
		ScreenUtil.getScreenWidth(this);
		
		// Defaults to true, so the title bar is hidden only when a caller passes false;
		// `onNewIntent` does not re-read this flag.
		bUserStart = getIntent().getBooleanExtra("user_start", true);
		name = getIntent().getStringExtra("name");
		app_kind = getIntent().getStringExtra("app_kind");
		
		app_kind = (app_kind==null) ? getString(R.string.ibg_kind) : app_kind;
		
		txUtil = new TouxiangUtil(this);
		
		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);
		
		init();
	}
	
	/**
	 * Shared by `onCreate` and `onNewIntent`; the 50 ms delay defers the network request and
	 * history save until after the views are set up.
	 */
	void init() {
		// 获取从被点击页面传来的值
		getIntentInfo();
		
		// 初始化列表
		initWidget();

		// 初始化标题区域
		initTitleArea();

		// 清空列表（如果有）
		setEmptyPostList();
		
		updateUiHandler.postDelayed(new Runnable() {
			public void run() {
				// 刷新列表
				getNetData();
				
				// 保存历史点击记录
				saveHistoryCs();
			}
		}, 50);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 设置新的Intent
		setIntent(intent);
		// 刷新界面等
		init();
	}
	
	// 设置name,app_kind
	void getIntentInfo() {
		name = getIntent().getStringExtra("name");
		app_kind = getIntent().getStringExtra("app_kind");
		
		app_kind = (app_kind==null) ? getString(R.string.ibg_kind) : app_kind;
	}
	
	/**
	 * Full reload: `reInitPos` drops all loaded users and sets pno to 0 before requesting the
	 * first page.
	 */
	void getNetData() {
		MyLog.d(tag, "into getNetData");
		
		// 重新设置pno等信息
		reInitPos();
		
		getNextNetData();
	}
	
	void setListViewDividerHeight(int px) {
		Parcelable state = listView.onSaveInstanceState();
		// Any nonzero argument becomes a fixed 1.6 dp height and zero stays zero; the saved state
		// is restored so changing the divider does not reset the scroll position.
		px = 0 != px ? ScreenUtil.dip(this, 1.6) : px;
		listView.setDividerHeight(px);
		listView.onRestoreInstanceState(state);
	}

	/**
	 * Incremental load: keeps `list` and requests the page at the current `pno`.
	 */
	void getNextNetData() {
		// 直接取下一页等信息
		setListViewDividerHeight(0);
		
		getMems();
	}
	
	/**
	 * Logged in only when the stored login phone equals the stored `ibg_udid`; a missing login
	 * phone always gives false. This also updates the `ibg_udid` field.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		return (udid != null && udid.equals(ibg_udid));
	}
	
	void initWidget() {
		listView = (ListView) findViewById(R.id.list);
		
		// The footer is created and added once, so a repeated `init` from `onNewIntent` does not
		// stack a second footer; only its listeners are reassigned.
		if (loadingStatus == null) {
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);
		}
		
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});
		
		loadingStatus.setLoadingMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextNetData();
			}
		});
		
		loading = (View) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = (View) findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = (View) findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNextNetData();
			}
		});
		
	}


	// 延后的保存动作
	void saveHistoryCs() {
		// Runs one second after being posted, recording the portal string with a timestamp in
		// seconds and saving the history at once.
		updateUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CSHistoryCache historyCs = new CSHistoryCache(getApplicationContext());
				historyCs.addHeader(new CSHistoryInfo(getPortalStr(), System.currentTimeMillis()/1000));
				MyLog.d(tag, "force-save-cs:" + historyCs.forceSaveHistorys());
			}
		}, 1000);
	}

	@Override
	public String getPortalStr(){
		return "";
	}

	// 列表需要刷新时，或最初启动时
	void setEmptyPostList() {
		if (list != null && adapter != null) {
			list.clear();
		}
		list = new ArrayList<PindaoMemInfo>();
		dtList = new ArrayList<LbbsMainMemDTListInfo>();
		adapter = new LbbsMainMemDTListAdapter(LbbsHotVisitorsActivity.this, dtList, screenUtil);
		listView.setAdapter(adapter);
	}
	
	String getNullStr(String str){
		return str == null ? "" : str;
	}
	
	void initTitleArea() {
		titleLayout =  (TitleLayout)findViewById(R.id.title_area);

		titleLayout.setTitle((getNullStr(name)) + "的活跃用户");
		
		titleLayout.setRefreshListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNetData();
			}
		});
		
		titleLayout.setVisiable(true, false, true);
		titleLayout.setShareStrListener(this);
		
		if (bUserStart == false) {
			titleLayout.setVisibility(View.GONE);
		} else {
			titleLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// 列表和标题设置等
	void reInitPos() {
		if (list != null && adapter != null) {
			list.clear();
		}

		// After the empty adapter is attached, `list` and `adapter` are nulled so `processResult`
		// starts a new list and image callbacks skip refreshing until the new adapter is built.
		setEmptyPostList();
		
		list = null;
		adapter = null;
		pno = 0;
	}
	

	/**
	 * Each value is read separately, so a missing or mistyped one only logs and keeps the field's
	 * previous value.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication)getApplication();
		
		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		
		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		
		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		
		// 还没有获取到位置数据，就从数据库拿上次的
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng)  : 0.0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");
	
			// Both stored strings must exist; a non-numeric one becomes 0.0 through the `isDouble`
			// check rather than throwing.
			if (str_lng != null && str_lat != null ) {
				gps_lng = d_lng;
				gps_lat = d_lat;
				loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
				String gps_info = loc_addr + "("
						+ MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
				if (bCheckLocFlag == false) {
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + gps_info, Toast.LENGTH_LONG).show();
				}
				bCheckLocFlag = true;
			}
		}

		String addr = (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) ? "未知地点" : loc_addr;
		String gps_info = addr + "("
				+ MyFormat.getDoubleScaleVal(gps_lng, 3) + ","
				+ MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}
	
	
	/**
	 * Once pno is -2 no request is sent, and only the footer is hidden.
	 */
	void getMems() {
		if (pno == -2) {
			bPullRefresh = false;
			loadingStatus.hideAllView();
		} else {
			getLocInfo();
			
			netApi
			.postApi(
					R.string.hot_visitors,

					new Object[] { 
							"app_kind", app_kind,
							"day", getIntent().getStringExtra("app_kind") == null ? 0 : 30,
							"begin", pno * page_len, 
							"plen",	page_len, 
							"gps_lng", gps_lng, 
							"gps_lat", gps_lat, 
							"addr", loc_addr });
		}
	}
	

	

	// 取下标在[minLen, maxLen)之间的数据
	ArrayList<PindaoMemInfo> getDtData(ArrayList<PindaoMemInfo> datas, long minLen,
			long maxLen) {
		ArrayList<PindaoMemInfo> ret = new ArrayList<PindaoMemInfo>();
		// Null `datas` yields an empty list; the bounds are inclusive of `minLen` and exclusive of
		// `maxLen`.
		for (int i = 0; datas != null && i < datas.size(); i++) {
			PindaoMemInfo info = datas.get(i);
			if (i < maxLen && i >= minLen) {
				ret.add(info);
			}
		}
		return ret;
	}
	
	public void setPdListView() {
		// Each bound is the end of one tier and the start of the next; the first tier starts at
		// -1, which takes every index below 10.
		long lens[] ={10l,30l, Integer.MAX_VALUE};
		String tips[] ={"活跃TOP-10","活跃TOP-30", "更多活跃用户"};
		long maxLen = -1;
		dtList = new ArrayList<LbbsMainMemDTListInfo>();

		// With 25 users the tiers hold indexes 0–9, 10–24 and none; the empty third tier is
		// removed below.
		for (int i = 0; i < lens.length; i++) {
			long minLen = maxLen;
			maxLen = lens[i];
			LbbsMainMemDTListInfo info = new LbbsMainMemDTListInfo();
			info.tips = tips[i];
			info.maxDistance = maxLen;
			info.data = getDtData(list, minLen, maxLen);
			dtList.add(info);

			MyLog.d(tag, "dtlist-tips:" + info.tips + " data-size:"
					+ (info.data != null ? info.data.size() : 0));

		}
		
		
		//清除空的数据段
		for (int i = dtList.size() - 1; i >= 0; i--) {
			LbbsMainMemDTListInfo info = dtList.get(i);
			if (info.data == null || info.data.size() == 0) {
				dtList.remove(info);
			}
		}
	}
	
	void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	boolean bShowTextImg = false;
	/**
	 * Debounces repeated calls: the flag blocks further scheduling until the delayed run clears
	 * it, and is reset immediately if posting fails.
	 */
	void delayShowOrHideTextImgs() {
		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:" + bShowTextImg);
		
		if (bShowTextImg == false) {
			bShowTextImg = true;
			boolean bRet = new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);
			bShowTextImg = bRet == false ? false : bShowTextImg;
		} 
	}

	void setHide(int pos, boolean hide) {
	}
	
	void showOrHideTextViewImg() {
		// The visible range is widened by three rows on each side and then clamped, e.g. visible
		// 1–5 with 20 users gives 0–8.
		int start = listView.getFirstVisiblePosition() - 3;
		int end =  listView.getLastVisiblePosition() + 3;
		
		if (list == null || list.size() == 0) {
			return;
		}
		
		int cnt = list.size();
		
		start = (start < 0) ? 0 : start;
		end = (end >= cnt) ? (cnt - 1) : end;
		end = (end < 0) ? 0 : end;
		
		int middle = start;
		int last = end + 1;
		
		//设置前部分隐藏
		for (int i = 0; i < middle && i < cnt; i++) {
			setHide(i, true);
		}
		
		//设置中间显示
		for (int i = middle; i <= end && i < cnt; i++) {
			setHide(i, false);
		}
		
		for (int i = last; i < cnt; i++) {
			setHide(i, true);
		}
				
		notifyAdapter();
	}
	
	/**
	 * Sets the post's avatar to the loaded bitmap, or to null when loading fails, and posts the
	 * adapter refresh to the UI handler.
	 */
	class LoadTxImageCallback implements SelnotiaLoadImageCallback {
		LBbsPostInfo info = null;
		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}
		
		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null) {
					info.tx = null;
				} else {
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}
				
				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}				
		}	
	}
	
	/**
	 * Runs the given `Runnable` on a new thread; any UI work inside it must be posted back to a
	 * handler, as `updateUi` does.
	 */
	class BackgroundProcessor extends Thread {
		Runnable backRun = null;
		public BackgroundProcessor(Runnable run) {
			this.backRun = run;
		}
		@Override
		public void run() {
			backRun.run();
		} 
	}

}
