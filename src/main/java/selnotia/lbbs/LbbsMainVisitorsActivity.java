/*
 * Shows the visitors of one channel, picked by the kind_id and kind intent extras, as a list split
 * into today, yesterday and earlier sections. init runs at creation and on each new intent. It
 * clears the list and, after a short delay, posts a paged request through NetApi that carries the
 * current or last saved location. The shared listener appends parsed entries to list, moves paging
 * forward or ends it through pno, then regroups list into dtList on a background thread and hands
 * a new adapter to the UI through netApi's handler. A history record for the channel is saved
 * about a second after each init.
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
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPindao;
import com.eltevio.seldefen.emoji.PortalInfo;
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
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the share listener for the title bar, which is registered in initTitleArea.
 */
public class LbbsMainVisitorsActivity extends LbbsBaseActivity 
	implements CSShareLayout.CSShareLinsenter 
	{
	public static String tag = "LbbsMainVisitorsActivity-TAG";

	/**
	 * Static, so the fallback-location toast in getLocInfo appears at most once for as long as the
	 * class stays loaded, across every instance.
	 */
	static boolean bCheckLocFlag = false;

	private LbbsMainMemDTListAdapter adapter = null;
	int lastItemCnt = 0;
	int scrolledX = 0;
	int scrolledY = 0;

	Drawable nmBmp = null;
	View postLabelArea = null;
	View[] postLabels = new View[3];

	LoadingStatusLayout loadingStatus = null;

	View loading = null;
	TextView loadText = null;
	String kind_id;

	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View newPostBtn = null;

	double gps_lng = 0.0;
	double gps_lat = 0.0;
	String loc_addr = null;
	String kind = null;

	// page number; -2 means there are no more pages to load
	int pno = 0;

	/**
	 * Entries per request; begin is sent as pno * page_len, so pno 2 asks for entries starting at
	 * 200.
	 */
	int page_len = 100;
	/**
	 * Entry count taken in preLoad before each request; updateUi uses it to choose a full-screen
	 * error or a footer error.
	 */
	int last_item_cnt = 0;

	TouxiangUtil txUtil = null;

	ListView listView = null;

	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil bigImgUtil = null;

	NetApi netApi = null;

	boolean bPullRefresh = false;
	ScreenUtil screenUtil = null;

	/**
	 * Raw visitors appended by processResult across pages; it is null right after reInitPos until
	 * the next response recreates it.
	 */
	private ArrayList<PindaoMemInfo> list;

	/**
	 * Sectioned view of list that the adapter displays, rebuilt from scratch by setPdListView.
	 */
	private ArrayList<LbbsMainMemDTListInfo> dtList;

	final Handler updateUiHandler = new Handler();

	TitleLayout titleLayout = null;

	boolean bLoading = false;

	JSONObject retJson = null;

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

		txUtil = new TouxiangUtil(this);

		commImgUtil.DEFAULT_IMG = commImgUtil.decodeImageRes(R.drawable.home_commercial_top_bg);



		init();

	}

	/**
	 * Runs the setup in order because initTitleArea and setEmptyPostList use listView, which
	 * initWidget assigns. The network load waits 50 ms so the empty list is in place first.
	 */
	void init() {
		getIntentInfo();

		initWidget();
		initTitleArea();

		setEmptyPostList();

		// getNetData is posted, not called, so its preLoad changes to loading views come after the
		// layout set up here.
		updateUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getNetData();
				saveHistoryCs();
			}
		}, 50);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so getIntentInfo reads the new kind_id and kind, not the ones
		// from the first launch.
		setIntent(intent);

		init();
	}

	void getIntentInfo() {
		Intent i = getIntent();
		kind_id = i.getStringExtra("kind_id");

		kind = i.getStringExtra("kind");
	}

	/**
	 * A full reload: reInitPos sets pno back to 0, so the request starts at begin 0 however far
	 * paging had gone.
	 */
	void getNetData() {
		MyLog.d(tag, "into getNetData");

		reInitPos();
		getNextNetData();
	}

	/**
	 * Any nonzero height is replaced by 1.6 dip, and 0 stays 0. The list state is saved and
	 * restored so the scroll position survives the divider change.
	 */
	void setListViewDividerHeight(int height) {
		Parcelable listState = listView.onSaveInstanceState();

		if(height != 0) {
			height = ScreenUtil.dip(this, 1.6);
		}
		listView.setDividerHeight(height);

		listView.onRestoreInstanceState(listState);
	}

	/**
	 * The footer, the retry views and getNetData all come here. It continues from the current pno,
	 * or only hides the footer once pno is -2.
	 */
	void getNextNetData() {
		setListViewDividerHeight(0);
		getMems();
	}

	boolean checkLogined() {
		// Returns true only when login_phone is non-null and equal to ibg_udid. As a side effect
		// it refreshes the inherited ibg_udid field.
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);

		if (udid != null && udid.equals(ibg_udid))
			return true;

		return false;
	}

	void initWidget() {

		listView = (ListView) findViewById(R.id.list);

		// The footer is created and added only once, so a re-init from onNewIntent does not stack
		// duplicate footers. Its listeners are reset each time.
		if (loadingStatus == null) {
			loadingStatus = new LoadingStatusLayout(this);
			listView.addFooterView(loadingStatus);
		}

		loadingStatus.setRefreshListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNextNetData();
			}
		});

		loadingStatus.setLoadingMoreListener(new View.OnClickListener() {
			public void onClick(View view) {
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

	void saveHistoryCs() {
		updateUiHandler.postDelayed(new Runnable() {
			public void run() {
				// Runs one second after it is posted, so it reads kind_id and kind as they are at
				// that moment.
				CSHistoryCache historyCs = new CSHistoryCache(
						getApplicationContext());

				PortalInfo info = getPortalInfo();

				historyCs.addHeader(new CSHistoryInfo(CSParser.parsePortalInfo(info),
						System.currentTimeMillis() / 1000));

				MyLog.d(tag, "force-save-cs:" + historyCs.forceSaveHistorys());

			}
		}, 1000);
	}

	void setEmptyPostList() {
		if (list != null && adapter != null)
			list.clear();

		// A fresh dtList and adapter are bound to the list view, so the old sections disappear at
		// once.
		list = new ArrayList<PindaoMemInfo>();
		dtList = new ArrayList<LbbsMainMemDTListInfo>();

		adapter = new LbbsMainMemDTListAdapter(this, dtList, screenUtil);

		listView.setAdapter(adapter);

	}

	public PortalInfo getPortalInfo() {
		return CSPindao.getPortalInfo(kind_id, kind);
	}

	String getNullStr(String str) {
		return str == null ? "" : str;
	}

	void initTitleArea() {
		titleLayout = (TitleLayout) findViewById(R.id.title_area);

		// A null kind gives the title just the suffix, with no "null" text.
		titleLayout.setTitle(getNullStr(kind)+"的访客");

		titleLayout.setRefreshListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNetData();
			}
		});

		titleLayout.setVisiable(true, false, true);

		titleLayout.setShareListener(this);
	}

	/**
	 * setEmptyPostList sets list and adapter, and then both are nulled. Until a response arrives,
	 * processResult recreates list and notifyAdapter does nothing.
	 */
	void reInitPos() {
		if (list != null && adapter != null)
			list.clear();

		setEmptyPostList();

		list = null;
		adapter = null;
		pno = 0;
	}

	void getLocInfo() {
		SelnotiaApplication app = ((SelnotiaApplication) getApplication());

		try {
			// Each value is read on its own, so a missing or wrongly typed entry only leaves that
			// field unchanged and logs the exception.
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag,
					"" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag,
					"" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag,
					"" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		// no current GPS fix: fall back to the last location saved in the db
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng = 0;
			double d_lat = 0;

			if (MyFormat.isDouble(str_lng)) {
				d_lng = Double.parseDouble(str_lng);
			}

			if (MyFormat.isDouble(str_lat)) {
				d_lat = Double.parseDouble(str_lat);
			}

			// loc_addr takes the stored value even when the coordinates are not replaced below.
			loc_addr = db_handler.queryOnlyValue("loc_addr");

			if (str_lng != null && str_lat != null) {
				gps_lng = d_lng;
				gps_lat = d_lat;

				// An address that is null, the text "null" or shorter than 3 characters is shown
				// as an unknown place.
				loc_addr = (loc_addr == null || loc_addr.equals("null") || loc_addr
						.length() < 3) ? "未知地点" : loc_addr;

				String gps_info = loc_addr + "("
						+ MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

				if (!bCheckLocFlag) {
					Toast.makeText(
							this,
							"GPS定位较慢，使用上次的定位数据：" + gps_info,
							Toast.LENGTH_LONG).show();
				}

				bCheckLocFlag = true;

			}

		}

		String locInfo = (loc_addr == null || loc_addr.equals("null") || loc_addr
				.length() < 3) ? "未知地点" : loc_addr;

		String gpsInfo = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3)
				+ "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}

	void getMems() {
		// pno -2 means paging has ended, so no request is sent and only the footer is hidden.
		if (pno == -2) {
			bPullRefresh = false;
			loadingStatus.hideAllView();
		} else {
			getLocInfo();
			netApi.postApi(R.string.bbs_index_visitor_url, new Object[] {
					"id", kind_id, "begin", pno * page_len, "plen",
					page_len, "gps_lng", gps_lng, "gps_lat", gps_lat,
					"addr", loc_addr });
		}
	}

	/**
	 * Keeps entries whose jiaTime lies in the half-open range (maxLen, minLen]. Despite the names,
	 * minLen is the upper bound.
	 */
	ArrayList<PindaoMemInfo> getDtData(ArrayList<PindaoMemInfo> list, long minLen,
			long maxLen) {
		ArrayList<PindaoMemInfo> ret = new ArrayList<PindaoMemInfo>();

		for (int i = 0; list != null && i < list.size(); i++) {
			PindaoMemInfo info = list.get(i);

			long len = info.jiaTime;

			if (len > maxLen && len <= minLen) {
				ret.add(info);
			}

		}

		return ret;
	}

	// groups the visitors into today / yesterday / earlier sections
	public void setPdListView() {
		long maxLen = System.currentTimeMillis() / 1000;

		long[] lens = new long[] {
		TimeTool.getToday().getTimeInMillis() / 1000,
				TimeTool.getYesterday().getTimeInMillis() / 1000,
				 Integer.MIN_VALUE
		};

		String[] tips = new String[] {
		"今天", "昨天", "昨天之前"
		};

		dtList = new ArrayList<LbbsMainMemDTListInfo>();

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

		// Goes backward so removing an empty section does not shift sections not yet checked.
		for (int i = dtList.size() - 1; i >= 0; i--) {
			LbbsMainMemDTListInfo info = dtList.get(i);

			if (info.data == null || info.data.size() == 0) {
				dtList.remove(info);
			}
		}

	}

	/**
	 * True while a delayed refresh is pending, so repeated calls post only one runnable.
	 */
	boolean bShowTextImg = false;

	void notifyAdapter() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	void delayShowOrHideTextImgs() {

		MyLog.d(tag, "delayShowOrHideTextImgs-bShowTextImg:" + bShowTextImg);

		if (!bShowTextImg) {

			bShowTextImg = true;

			boolean bRet = new Handler().postDelayed(new Runnable() {
				public void run() {
					showOrHideTextViewImg();
					bShowTextImg = false;
				}
			}, 50);

			// If postDelayed fails, the flag is cleared so a later call can try again.
			if (!bRet)
				bShowTextImg = false;
		}

	}

	void setHide(int pos, boolean hide) {
	}

	void showOrHideTextViewImg() {

		// The window is the visible rows plus 3 on each side, clamped to the list. With first
		// visible 1, last visible 8 and size 6, start -2 becomes 0 and end 11 becomes 5.
		int start = listView.getFirstVisiblePosition() - 3;
		int end = listView.getLastVisiblePosition() + 3;

		if (list == null || list.size() == 0) {
			return;
		}

		int size = list.size();

		if (start < 0)
			start = 0;

		if (end >= size)
			end = size - 1;

		if (end < 0)
			end = 0;

		for (int i = 0; i < start && i < size; i++) {
			setHide(i, true);
		}

		for (int i = start; i <= end && i < size; i++) {
			setHide(i, false);
		}

		for (int i = end + 1; i < size; i++) {
			setHide(i, true);
		}

		notifyAdapter();
	}

	class LoadTxImageCallback implements SelnotiaLoadImageCallback {
		LBbsPostInfo info = null;

		public LoadTxImageCallback(LBbsPostInfo info) {
			this.info = info;
		}

		/**
		 * A null bitmap clears tx. Either way the adapter refresh is posted to updateUiHandler.
		 */
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null) {
					info.tx = null;
				} else {
					Drawable bmp = new MyBitmapDrawable(bm);
					info.tx = bmp;
				}

				updateUiHandler.post(new Runnable() {
					public void run() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});

			}

		}
	}

	NetApi.NetApiListener memsLisenter = new NetApi.NetApiListener() {
		public boolean processResult(JSONObject json) {

			try {

				// Entries are appended to whatever list holds, so pages add up until reInitPos
				// clears them.
				if (json != null && json.getBoolean("ret")) // success!
				{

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

						// tx first wraps whatever getBitmapFromImgid returns now. When the
						// callback later delivers a bitmap, it replaces tx and refreshes the
						// adapter.
						info.tx = new MyBitmapDrawable(
								txUtil.getBitmapFromImgid(
										info.tx_id,
										new SelnotiaLoadImageCallback() {
											@Override
											public void loadedImage(Bitmap tm) {
												if (tm != null) {
													info.tx = new MyBitmapDrawable(
															tm);
													if (adapter != null)
														adapter.notifyDataSetChanged();
												}
											}
										}
								));

						info.tx = info.tx == null
						? new MyBitmapDrawable(
								txUtil.DEFAULT_IMG)
								: info.tx;

						list.add(info);
					}

					// A short page ends paging. A full page of 100 moves pno from 0 to 1, so the
					// next request begins at 100.
					if (jarr.length() < page_len) {
						pno = -2;

					} else {
						pno++;
						loadingStatus.showLoadingMore();
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return false;
		}

		public void preLoad() {
			last_item_cnt = list != null ? list.size() : 0;

			loadResultView.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			loadingStatus.hideAllView();

			// With nothing shown yet, the full-screen loading view appears. Otherwise only the
			// footer spinner does.
			if (last_item_cnt <= 0)
				loading.setVisibility(View.VISIBLE);
			else
				loadingStatus.showLoading();

		}

		public boolean updateUi(JSONObject json) {
			try {

				loading.setVisibility(View.GONE);

				loadingStatus.hideAllView();

				if (json != null && json.getBoolean("ret")) {
					// setPdListView and building the adapter run on a new thread. The adapter
					// swap, which touches views, is posted back through netApi's handler.
					BackgroundProcessor processor = new BackgroundProcessor(
							new Runnable() {
								public void run() {
									setPdListView();

									adapter = new LbbsMainMemDTListAdapter(
											LbbsMainVisitorsActivity.this,
											dtList, screenUtil);

									netApi.updateUiHandler
											.post(new Runnable() {
												public void run() {
													Parcelable listState = listView
															.onSaveInstanceState();
													listView.setAdapter(adapter);
													listView.onRestoreInstanceState(listState);

													// A list size of exactly page_len means this was the
													// first full page, so the view jumps to the top.
													if (list != null
															&& list.size() == page_len) {
														listView.setSelection(0);
													}

													if (pno != -2)
														loadingStatus
																.showLoadingMore();

												}
											});
								}
							});

					processor.start();
				} else {

					loadingStatus.hideAllView();

					// With no entries loaded before this request, a full-screen error replaces the
					// list. Otherwise the list stays and the footer shows the outcome.
					if (last_item_cnt <= 0) {
						String ret = json != null ? ("原因：" + json
								.getString("msg")) : "";
						retText.setText("无法获取频道访客！" + ret);
						loadResultView.setVisibility(View.VISIBLE);

						listView.setAdapter(new UserFeedAdapter(
								LbbsMainVisitorsActivity.this, null));

					}
					else if (json != null && json.getBoolean("not_have")) {
						pno = -2;
						loadingStatus.hideAllView();
					}
					else {
						String ret = json != null ? ("原因：" + json
								.getString("msg")) : "";
						loadingStatus.showResultView("获取频道访客列表失败!" + ret);
					}
				}

			} catch (Exception ex) {
				MyLog.d(tag,
						"" + (ex != null ? ex.getLocalizedMessage() : "null"));
			}

			loading.setVisibility(View.GONE);

			return false;
		}
	};

	/**
	 * run is called on the new thread only through start(). Calling run() directly would run it on
	 * the caller's thread.
	 */
	class BackgroundProcessor extends Thread {
		Runnable backRun = null;

		public BackgroundProcessor(Runnable run) {
			backRun = run;
		}

		public void run() {
			backRun.run();
		}

	}

}
