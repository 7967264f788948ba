/*
 * Loads the feeds page by page through one NetApi. getFeeds posts begin = pno * page_len, and
 * feedsListener's updateUi, on the UI thread, appends the rows, advances pno and redraws the list.
 * Refresh, pull-to-refresh and onCreate start over from page 0, and onScroll asks for the next
 * page. bLoading is set before each post and cleared in updateUi, so getFeeds sends one request at
 * a time. Avatars arrive later through TouxiangUtil's callback.
 */
package selnotia.sns;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.TouxiangUtil;
import selnotia.net.NetApi;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's feeds, one tab of HuashuoFeedActivity/DGCFeedActivity: extra "k" picks the
 * kind (4 @me, 2 friends', 1 all), "refresh" reloads. Rows are UserFeedAdapter's; a full page
 * asks for the next when the list is scrolled to its end.
 */
public class UserFeedsActivity extends SelnotiaBaseActivity implements AbsListView.OnScrollListener {

	public static String tag = "UserFeedsActivity-TAG";

	int k = 1;
	/**
	 * Index of the next page to request; -2 means no more pages, until a refresh resets it to 0.
	 */
	int pno = 0;
	int page_len = 10;
	boolean bLoading = false;

	List<UserFeedInfo> feedList = new ArrayList<UserFeedInfo>();
	UserFeedAdapter feedAdapter = null;
	PullToRefreshListView listView = null;
	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	View loadResultView = null;
	TextView retText = null;
	TouxiangUtil txUtil = null;
	NetApi netApi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_comm_pull2refresh);

		k = getIntent().getIntExtra("k", 1);
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		txUtil = new TouxiangUtil(this);
		netApi = new NetApi(this);
		netApi.setListener(feedsListener);

		findViewById(R.id.title_area).setVisibility(View.GONE);
		findViewById(R.id.custom_title_layout).setVisibility(View.GONE);
		loading = findViewById(R.id.loading);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		loadingStatus = new LoadingStatusLayout(this);
		// The footer shows loading for later pages; page 0 uses the full-screen loading view
		// instead (see preLoad).
		listView.addFooterView(loadingStatus);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				getFeeds(true);
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFeeds(true);
			}
		});
		feedAdapter = new UserFeedAdapter(this, feedList);
		listView.setAdapter(feedAdapter);
		getFeeds(true);
	}

	int getUrlId() {
		// Kinds 4 and 2 have endpoints of their own; 1 and any other value use userfeeds_sec_url.
		switch (k) {
		case 4:
			return R.string.user_feeds_url;
		case 2:
			return R.string.user_friend_feeds_url;
		default:
			return R.string.userfeeds_sec_url;
		}
	}

	void getFeeds(boolean fromStart) {
		if (bLoading) return;
		// A refresh resets pno before the -2 check, so reloading works even after paging has
		// ended.
		if (fromStart) pno = 0;
		// pno -2: the last page was short, nothing more to ask for.
		if (pno == -2) return;
		bLoading = true;
		// Example: with page_len 10, pno 2 posts begin 20 and plen 10.
		netApi.postApi(getUrlId(), "uid", ibg_udid, "k", k, "begin", pno * page_len, "plen", page_len);
	}

	NetApi.NetApiListener feedsListener = new NetApi.NetApiListener() {
		public void preLoad() {
			loadResultView.setVisibility(View.GONE);
			if (pno == 0) loading.setVisibility(View.VISIBLE);
			else loadingStatus.showLoading();
		}

		// Parsing is left to updateUi, which runs on the UI thread because this NetApi keeps the
		// default of processing results there.
		public boolean processResult(JSONObject json) {
			return false;
		}

		public boolean updateUi(JSONObject json) {
			bLoading = false;
			loading.setVisibility(View.GONE);
			loadingStatus.hideAllView();
			listView.onRefreshComplete();
			try {
				if (json != null && json.getBoolean("ret")) {
					// The old rows are dropped only once page 0's reply arrives, so a refresh
					// keeps the list on screen until the new data is in.
					if (pno == 0) feedList.clear();
					JSONArray jarr = json.getJSONArray("list");
					for (int i = 0; i < jarr.length(); i++) {
						feedList.add(getFeedInfo(jarr.getJSONObject(i)));
					}
					// Example: a full page of 10 moves pno from 0 to 1; a reply of 7 sets pno to
					// -2 and ends paging.
					pno = jarr.length() < page_len ? -2 : pno + 1;
					feedAdapter.notifyDataSetChanged();
					if (feedList.isEmpty()) showResult("还没有动态");
				} else if (json != null && json.optBoolean("not_have")) {
					pno = -2;
					if (feedList.isEmpty()) showResult("还没有动态");
				} else {
					showResult("获取动态失败！" + (json != null ? "原因：" + json.optString("msg") : ""));
				}
			} catch (Exception ex) {
				MyLog.d(tag, "" + ex.getLocalizedMessage());
			}
			return false;
		}
	};

	void showResult(String s) {
		retText.setText(s);
		loadResultView.setVisibility(View.VISIBLE);
	}

	/**
	 * Fields read with getString and getLong are required and throw when absent; cs stays null
	 * when missing, and tx_id defaults to "0", meaning no avatar is fetched.
	 */
	UserFeedInfo getFeedInfo(JSONObject tmp) throws Exception {
		final UserFeedInfo info = new UserFeedInfo();
		info.feed_id = tmp.getString("feed_id");
		info.uid = tmp.getString("uid");
		info.userName = tmp.getString("user_name");
		info.title = tmp.getString("title");
		info.content = tmp.getString("content");
		info.msg = tmp.optString("msg");
		info.kind_id = tmp.optString("kind_id");
		info.loc_addr = tmp.optString("loc_addr");
		info.cs = tmp.optString("cs", null);
		info.tips = tmp.optString("tips");
		info.save_time = tmp.getLong("save_time");
		info.readed = tmp.optBoolean("readed");
		info.tx_id = tmp.optString("tx_id", "0");
		if (!info.tx_id.equals("0")) {
			// Whatever getBitmapFromImgid returns is wrapped at once. A bitmap delivered later to
			// the callback replaces tx, and the redraw is posted to the UI thread.
			info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, new SelnotiaLoadImageCallback() {
				public void loadedImage(Bitmap bm) {
					if (bm != null) {
						info.tx = new MyBitmapDrawable(bm);
						runOnUiThread(new Runnable() {
							public void run() {
								feedAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}));
		}
		return info;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header and footer rows. The size check keeps a list shorter
		// than one page from asking for more, and getFeeds ignores calls while loading or once pno
		// is -2.
		if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount
				&& feedList.size() >= page_len) {
			getFeeds(false);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** On a read feed, the time shows the exact time it was written. */
	public class TimeClickLisenter implements View.OnClickListener {
		UserFeedInfo info = null;

		public TimeClickLisenter(UserFeedInfo info) {
			this.info = info;
		}

		public void onClick(View v) {
			if (info != null) {
				// save_time is in seconds, so it is scaled to milliseconds.
				Toast.makeText(UserFeedsActivity.this, TimeTool.longToStr(info.save_time * 1000L), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
