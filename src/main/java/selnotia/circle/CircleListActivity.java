/*
 * Shows a paged, pull-to-refresh list of circles fetched as JSON from the not-joined URL, or from
 * the search URL once a key is entered, and lets a logged-in user send a join request for a tapped
 * circle. Every restart goes through reInitPos, which empties the list, zeroes the page counter
 * and bumps reqSeq. getCircles then sends a request whose reply is posted to updateUiHandler,
 * checked against reqSeq, stored in retJson and processed by mUpdateResults
 * (dealWithCirclesResult, then updateUI). Scrolling to the bottom asks for the next page until pno
 * holds -2. Join requests take a similar path through joinCircle, joinRetJson and
 * mUpdateJoinResults, guarded by bJoinLoading.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleListActivity extends SelnotiaBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CSShareLayout.CSShareLinsenter {

	public static String tag = "CircleUsersActivity-TAG";

	// widget
	PullToRefreshListView listView = null;
	private List<CircleInfo> circleInfoList = null;
	private CircleInfoAdapter circleInfoAdapter = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View refreshListView = null;
	View searchView = null;
	
	
	/**
	 * Zero-based page index, sent as begin = pno * page_len; -2 means the last page has been seen,
	 * and getCircles sends nothing more until reInitPos sets it back to 0.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * Row count before the current request, which updateUI uses to scroll to where the new page
	 * starts.
	 */
	int last_item_cnt = 0;
	
	// search view
	EditText keyText = null;
	View searchBth = null;
	String searchKey = "";
	/**
	 * Selects the search URL in getCircles; searchKey is sent with both URLs.
	 */
	boolean bSearchStatus = false;
	Drawable defaultBmp = null;
	

	TouxiangUtil txUtil = null;

	/**
	 * Set by the pull gesture so the refresh header is closed when the request finishes or is
	 * skipped.
	 */
	boolean bPullRefresh = false;

	TitleSimpleLayout titleLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_list);
		defaultBmp = getResources().getDrawable(R.drawable.users);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏虚拟键盘
		txUtil = new TouxiangUtil(this);
		initTitleArea();
		initWidget();
		initSearchArea();
		// Starts with no list at page 0; onCreate itself sends no request, and the refresh views,
		// search button or pull gesture start one.
		reInitPos();
	}

	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(CircleListActivity.this, CircleCreatorActivity.class);
				startActivity(i);
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_title_jia_selector);
		titleLayout.setVisiable(true, true);
		titleLayout.setTitle(getString(R.string.dgc_circle_jia));
	}
	
	@Override
	public PortalInfo getPortalInfo() {
		return CSInnerPage.getPortalInfo(titleLayout.getTitle());
	}	
	
	void initWidget() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull restarts from page 0; bPullRefresh tells getCircles and mUpdateResults to
				// close the header.
				bPullRefresh = true;
				reInitPos();
				getCircles();
			}
		});
		
		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);
		if (refreshView != null) {
			refreshView.setOnClickListener(onRefreshListener);
		}
		if (refreshListView != null) {
			refreshListView.setOnClickListener(onRefreshListener);
		}
		searchView = findViewById(R.id.search);
		if (searchView != null) {
			searchView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showSearchDialog();
				}
			});
		}
	}
	
	View.OnClickListener onRefreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reInitPos();
			getCircles();
		}
	};
	
	/**
	 * Treats the user as logged in only when the stored login_phone equals the stored ibg_udid; it
	 * also refreshes ibg_udid, which the list and join requests send as uid. Otherwise it offers
	 * the login screen under request code 1 and returns false.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		if (udid == null || !udid.equals(ibg_udid)) {
			new AlertDialog.Builder(this)
			.setTitle("请先登录帐号")
			.setMessage(getResources().getString(R . string . not_login_info2))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(CircleListActivity.this, UserLoginActivity.class);
					startActivityForResult(intent, 1); 
				}
			}).create().show();
			
			return false;
		} else return true;
	}

	void initSearchArea() {
		keyText = (EditText) findViewById(R.id.key);
		searchBth = findViewById(R.id.search_btn);
		setSearchStatus(false);

		if (searchBth != null) {
			searchBth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchKey = keyText.getText().toString();

					// An empty key is rejected with a dialog and leaves the current list and
					// search state as they were.
					if (searchKey == null || searchKey.length() < 1) {
						new AlertDialog.Builder(CircleListActivity.this)
								.setMessage("搜索关键词过短，须为1个字符以上")
								.setPositiveButton("确定", null).create().show();
						return;
					}

					// Switches to the search URL and restarts paging so the results replace the
					// current list.
					setSearchStatus(true);
					reInitPos();
					getCircles();
				}
			});
		}
	}

	void setSearchStatus(boolean bSearch) {
		bSearchStatus = bSearch;
	}

	/**
	 * Incrementing reqSeq makes any reply still in flight stale, and clearing bLoading lets the
	 * next getCircles start at once even if that reply never arrives.
	 */
	void reInitPos() {
		if (circleInfoList != null && circleInfoAdapter != null) {
			// The old list is emptied and notified before being dropped so the ListView, still
			// bound to this adapter, shows no stale rows.
			circleInfoList.clear();
			circleInfoAdapter.notifyDataSetChanged();
		}

		circleInfoList = null;
		circleInfoAdapter = null;

		pno = 0;
		last_item_cnt = 0;
		bLoading = false;
		reqSeq++;
	}

	/**
	 * Broadcasts the change_page action with op=status after each successful load.
	 */
	void refreshStatus() {

		// 刷新圈子
		Intent i = new Intent(
				"com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		sendBroadcast(i);
	}

	JSONObject retJson = null;
	final Handler updateUiHandler = new Handler();

	/**
	 * Appends each entry of the reply's list to circleInfoList, creating it on the first page, and
	 * binds a new adapter. A missing field makes getString, getDouble or getInt throw, which ends
	 * the loop: rows parsed before it stay, and pno is not advanced.
	 */
	void dealWithCirclesResult() {
		JSONObject json = retJson;
		if (json != null) {
			try {
				if (json.getBoolean("ret")) {
					JSONArray list = json.getJSONArray("list");
					if (list != null && list.length() > 0) {
						if (circleInfoList == null) {
							circleInfoList = new ArrayList<CircleInfo>();
						}

						for (int i = 0; i < list.length(); i++) {
							JSONObject tmp = list.getJSONObject(i);

							CircleInfo info = new CircleInfo();
							info.create_uid = tmp.getString("create_uid");
							info.desc = tmp.getString("desc");
							info.kind = tmp.getString("kind");
							info.name = tmp.getString("name");
							info.gps_lng = tmp.getDouble("gps_lng");
							info.gps_lat = tmp.getDouble("gps_lat");
							info.create_time = tmp.getLong("create_time");
							info.user_name = tmp.getString("user_name");
							info.tx_id = tmp.getString("tx_id");
							info.img_id = tmp.getString("img_id");
							info.cid = tmp.getString("cid");
							info.mem_num = tmp.getInt("num");

							// A null or "0" img_id means no logo; otherwise the bitmap from txUtil
							// is wrapped, and LoadImageCallback replaces it once the image has
							// loaded.
							info.logo = info.img_id == null
									|| info.img_id.equals("0") ? null
									: new MyBitmapDrawable(
											txUtil.getTxBmp(info.img_id,
													new LoadImageCallback(info)));
							info.defaultBmp = defaultBmp;

							circleInfoList.add(info);
						}

						circleInfoAdapter = new CircleInfoAdapter(this, circleInfoList);
						listView.setAdapter(circleInfoAdapter);
						loadResultView.setVisibility(View.GONE);

					} else {
						loadResultView.setVisibility(View.VISIBLE);
					}

					// Fewer than page_len rows marks the last page: with page_len 10, a reply of
					// 10 rows moves pno from 0 to 1 (next begin 10), while 7 rows sets pno to -2
					// and stops paging.
					if (list == null || list.length() < page_len) {
						pno = -2;
					} else {
						pno++;
					}
				}
			} catch (Exception ex) {
				MyLog.d(tag, "" + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
	}

	boolean bLoading = false;
	int reqSeq = 0;

	private void getCircles() {

		// The last page was already loaded, so only the pull header is closed.
		if (pno == -2) {
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			return;
		}
		
		// onScroll keeps firing while the bottom row is visible. This guard allows one request in
		// flight, and mUpdateResults or reInitPos clears it.
		if (bLoading == true) return;
		bLoading = true;
		// Captures the current reset generation so the reply can be matched against reqSeq when it
		// arrives.
		final int seq = reqSeq;

		// Remembers how many rows exist so updateUI can scroll to the first new one.
		last_item_cnt = circleInfoList == null ? 0 : circleInfoList.size();

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		int urlId = bSearchStatus ? R.string.search_circles_url
				: R.string.notjoin_circles_url;
		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(urlId, new HttpAsynCallback() {
			@Override
			public void dealWithData(final JSONObject json) {
				// The reply is handed to updateUiHandler, created with the activity on its main
				// thread, so all list and view changes happen there.
				updateUiHandler.post(new Runnable() {
					public void run() {
						// A response to a request made before the last reset is dropped.
						if (seq != reqSeq) return;
						retJson = json;
						mUpdateResults.run();
					}
				});
			}
		}, new Object[] { "uid", ibg_udid, "key", searchKey, "begin",
				pno * page_len, "len", page_len });
	}

	/**
	 * Order matters: the reply is parsed and the list rebuilt first, and only then are bLoading,
	 * the spinner and the pull header cleared.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealWithCirclesResult();
			updateUI();
			
			bLoading = false;
			loading.setVisibility(View.GONE);
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}
	};

	/**
	 * On success binds a fresh adapter and scrolls to position last_item_cnt, or to 1 on the first
	 * page. Position 0 is the pull-to-refresh header (onItemClick subtracts 1), so after a first
	 * page of 10 rows the next load scrolls to position 10, the last of the old rows.
	 */
	void updateUI() {
		try {
			if (retJson != null && retJson.getBoolean("ret")) {

				circleInfoAdapter = new CircleInfoAdapter(this, circleInfoList);
				listView.setAdapter(circleInfoAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				int i = last_item_cnt <= 0 ? 1 : last_item_cnt;

				if (circleInfoList != null && circleInfoList.size() > 0) {
					listView.setSelection(i);
				}

				refreshStatus();
			} else {
				if (last_item_cnt <= 0) {
					String s = (retJson != null ? ("原因：" + retJson.getString("msg")) : "");
					retText.setText("无法获取通讯录列表！" + s);
					loadResultView.setVisibility(View.VISIBLE);
				} else {
					if (retJson != null && retJson.getBoolean("not_have")) {
						pno = -2;
					}
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}

	String lastVal = "";
	EditText searchText = null;
	AlertDialog searchDialog = null;
	/**
	 * Filters the loaded rows locally rather than asking the server; the dialog is pre-filled with
	 * the previous term from lastVal.
	 */
	void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("搜索通讯录");
		searchText = new EditText(this);
		searchText.setLines(1);
		lastVal = lastVal == null ? "" : lastVal;
		searchText.setText(lastVal);
		builder.setView(searchText);
		
		builder.setPositiveButton("搜索", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				lastVal = searchText.getText().toString();
				searchVal(lastVal);
			}
		});
		
		builder.setNegativeButton("取消", null);
		searchDialog = builder.create();
		searchDialog.show();
	}
	
	/**
	 * Marks every loaded circle whose name contains val (case-sensitive substring) as bSelected,
	 * clears the mark on the rest, and scrolls to the first match. An empty term or an empty list
	 * returns without changing anything.
	 */
	void searchVal(String val) {
		if (val == null || val.equals("")) return;
		
		if (circleInfoList == null || circleInfoList.size() <= 0) return;
		
		int iFirstPos = -1;
		for (int i = 0; i < circleInfoList.size(); i++) {
			CircleInfo info = circleInfoList.get(i);
			if (info.name != null && info.name.indexOf(val) >= 0) {
				info.bSelected = true;
				if (iFirstPos < 0) {
					iFirstPos = i;
				}
			} else info.bSelected = false;
		}
		
		circleInfoAdapter.notifyDataSetChanged();
		if (iFirstPos >= 0) {
			listView.setSelection(iFirstPos);
		} else {
			// No name matched, so every mark was cleared.
			Toast.makeText(this, "搜索结果为空！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Bound to one CircleInfo: stores the loaded bitmap as its logo, or null when none came back,
	 * then posts notifyDataSetChanged to updateUiHandler so the row redraws. The adapter check
	 * covers a reset that dropped the adapter in the meantime.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {

		CircleInfo info = null;

		public LoadImageCallback(CircleInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(final Bitmap bm) {
			if (this.info != null) {
				if (bm == null) {
					this.info.logo = null;
				} else {
					this.info.logo = new MyBitmapDrawable(bm);
				}
				updateUiHandler.post(new Runnable() {
					public void run() {
						if (circleInfoAdapter != null) {
							circleInfoAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int first, int cnt, int total) {
		// Loads the next page when the last row is visible. The size check stops a first page
		// shorter than page_len from triggering it, and getCircles ignores the call while a
		// request is running or pno is -2.
		if (first + cnt == total
				&& total != 0
				&& (circleInfoList != null && circleInfoList.size() >= page_len)) {
			getCircles();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// position - 1 skips the pull-to-refresh header at position 0.
		final CircleInfo info = circleInfoList.get(position-1);
		if (checkLogined()) {
			new AlertDialog.Builder(this)
			.setTitle("发送加入“" + info.name +"”的验证请求")
			.setMessage("验证请求通过后，你将能查看该通讯录所有成员的手机、QQ、邮箱等信息，并且可以灌水、查看活动公告！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					joinCircle(info);
				}
			}).setNegativeButton("取消", null)
			.create().show();
		}
	}

	/**
	 * Allows one join request at a time; cleared by mUpdateJoinResults.
	 */
	boolean bJoinLoading = false;
	JSONObject joinRetJson = null;
	/**
	 * Three outcomes: success, a card prompt, or failure with the server's msg. optBoolean yields
	 * false when not_have_card is absent, so only an explicit flag opens the card prompt. A
	 * failure reply without msg throws in getString and is only logged, with no dialog.
	 */
	void dealWithJoinResult() {
		JSONObject json = joinRetJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				new AlertDialog.Builder(this)
				.setTitle("验证请求发送成功")
				.setMessage("请等待通讯录管理员审核！").setPositiveButton("确定", null)
				.create().show();
			} else if (json != null && json.optBoolean("not_have_card")) {
				//提示用户设置个人名片
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.need_set_card_title))
				.setMessage(getResources().getString(R.string.need_set_user_card_tips))
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(CircleListActivity.this, MyCardActivity.class);
						startActivity(i);
					}
				}).setNegativeButton("取消", null)
				.create().show();
			} else {
				MyLog.d(tag, "json:" + json);
				String s = (json != null ? ("原因：" + json.getString("msg")) : "");
				new AlertDialog.Builder(this)
				.setTitle("发送申请请求失败").setMessage("" + s)
				.setPositiveButton("确定", null).create().show();
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}

	/**
	 * Clears bJoinLoading before reporting, so a new join can be sent after any outcome, including
	 * a null reply.
	 */
	final Runnable mUpdateJoinResults = new Runnable() {
		public void run() {
			bJoinLoading = false;
			dealWithJoinResult();
		}
	};

	/**
	 * Further taps are ignored until the reply has been handled; the reply is stored in
	 * joinRetJson and processed on updateUiHandler's thread.
	 */
	void joinCircle(final CircleInfo info) {
		if (bJoinLoading == true) return;
		bJoinLoading = true;

		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.join_circle_url, new HttpAsynCallback() {
			@Override
			public void dealWithData(JSONObject json) {
				joinRetJson = json;
				updateUiHandler.post(mUpdateJoinResults);
			}
		}, new Object[] { "uid", ibg_udid, "cid", info.cid });

	}


}
