/*
 * Shows the current user's circles in a pull-to-refresh list, filled first from a locally cached
 * JSON reply and then from the server in pages of page_len entries. A request runs through
 * getCircles, whose reply is stored in retJson and handled on the activity's thread by
 * mUpdateResults. That runnable calls dealWithCirclesResult to turn the JSON into CircleInfo rows
 * and then updateUI to bind them and cache a first page. The fields pno, last_item_cnt, bLoading
 * and bPullRefresh carry paging and loading state between these steps. Scrolling to the bottom
 * loads the next page, and tapping a row opens that circle with its unread counts.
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
import selnotia.dbop.SdKeyValueDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCirclesActivity extends SelnotiaBaseActivity
		implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * The full key appends ibg_udid, so each user's first page is cached under its own entry.
	 */
	final static public String MY_CIRCLE_LIST_TIPS = "my-circles-list:";

	public static String tag = "CircleUsersActivity-TAG";
	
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
	 * Page index sent to the server as begin = pno * page_len; -2 means the last reply was short
	 * or empty, and getCircles then stops requesting.
	 */
	int pno = 0;
	int page_len = 200;
	/**
	 * List size when the current request began; 0 marks a first page that replaces the list
	 * instead of appending to it.
	 */
	int last_item_cnt = 0;

	SdKeyValueDb kvdb = null;
	Drawable defaultBmp = null;
	TouxiangUtil txUtil = null;
	
	
	/**
	 * Set only by a pull gesture, so onRefreshComplete is called just when the pull header is
	 * waiting for it.
	 */
	boolean bPullRefresh = false;

	TitleSimpleLayout titleLayout = null;

	/**
	 * Guards getCircles so repeated scroll events cannot start a second request before the first
	 * reply is handled.
	 */
	boolean bLoading = false;

	/**
	 * Shared by the network callback, the cache loader, dealWithCirclesResult and updateUI, which
	 * all read the latest reply from here.
	 */
	JSONObject retJson = null;

	final Handler updateUiHandler = new Handler();
	
	/**
	 * Runs on the thread that built the activity, because the Handler is created in a field
	 * initializer; list and view changes need that thread.
	 */
	final Runnable mUpdateResults = new Runnable() {

		public void run() {
			dealWithCirclesResult();
			updateUI();
			// bLoading is cleared only after updateUI, which uses it to tell a network reply
			// (saved to cache) from a cached one (not saved again).
			bLoading = false;
			loading.setVisibility(View.GONE);
			
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dgc_circle_list);

		this.defaultBmp = this.getResources()
				.getDrawable(R.drawable.users);

		this.txUtil = new TouxiangUtil(this);
		
		this.kvdb = new SdKeyValueDb(this);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initWidget();

		this.reInitPos();

		// The cached list is shown before the request is sent; if the cached page was short, pno
		// is already -2 and getCircles returns without a request.
		this.getCirclesFromCache();
		
		this.getCircles();

	}

	void initTitleArea() {
		titleLayout = (TitleSimpleLayout) this.findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(MyCirclesActivity.this,
						CircleListActivity.class);
				startActivity(i);
			}
		});

		titleLayout.setOPDrawable(R.drawable.dgc_friend_title_jia);
		titleLayout.setVisiable(true, true);
		titleLayout.setTitle(this.getString(R.string.dgc_circle));
	}

	/**
	 * Reuses the normal reply path on the stored JSON while bLoading is false, so updateUI does
	 * not write it back; a value that does not parse is caught and only logged.
	 */
	void getCirclesFromCache() 
	{
		String str = this.kvdb.queryOnlyValue(MY_CIRCLE_LIST_TIPS + this.ibg_udid);
		
		try {
			retJson = new JSONObject(str);
			if (retJson != null) {
				dealWithCirclesResult();
				this.updateUI();
				loading.setVisibility(View.GONE);
				
				if (bPullRefresh) {
					listView.onRefreshComplete();
				}
				bPullRefresh = false;

			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	//刷新状态列表
	void refreshStatus() {
		Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
		i.putExtra("op", "status");
		this.sendBroadcast(i);
		return;
	}
	
	void initWidget() {

		this.initTitleArea();

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// A pull clears the list and paging state first, so the reply counts as a new first page.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				bPullRefresh = true; //for 下拉更新
				reInitPos();

				getCircles();
			}
		});

		listView.setDividerHeight(ScreenUtil.dip(
				this, 2.0));
		listView.setDivider(this.getResources().getDrawable(
				R.drawable.more_center_line));

		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);

		View.OnClickListener clkListener = new View.OnClickListener() {

			public void onClick(View v) {
				reInitPos();
				getCircles();
			}
		};

		if (refreshView != null)
			refreshView.setOnClickListener(clkListener);
		if (refreshListView != null)
			refreshListView.setOnClickListener(clkListener);

		searchView = this.findViewById(R.id.search);
		if (searchView != null) {
			searchView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showSearchDialog();
				}
			});
		}

	}

	/**
	 * Drops the current rows and both references, so the next reply builds a fresh list and
	 * adapter.
	 */
	void reInitPos() {
		if (circleInfoList != null && circleInfoAdapter != null) {
			circleInfoList.clear();
			circleInfoAdapter.notifyDataSetChanged();
		}

		circleInfoList = null;
		circleInfoAdapter = null;

		pno = 0;
		last_item_cnt = 0;
	}

	/**
	 * Turns retJson into CircleInfo rows and advances pno; does nothing when ret is false, leaving
	 * the error display to updateUI.
	 */
	void dealWithCirclesResult() {
		JSONObject json = this.retJson;

		if (json != null) {
			try {
				if (json.getBoolean("ret")) {
					// A first page replaces the whole list, so pno and last_item_cnt are reset
					// before being set again below; later pages are appended.
					if (this.last_item_cnt <= 0) {
						this.reInitPos();
					}

					JSONArray list = json.getJSONArray("list");
					if (list != null && list.length() > 0) {

						if (this.circleInfoList == null) {
							this.circleInfoList = new ArrayList<CircleInfo>();
						}

						CircleInfo tmp = null;
						JSONObject tmp_json = null;
						for (int i = 0; i < list.length(); i++) {
							// A missing required key throws to the outer catch, which stops the
							// loop: rows added so far stay and pno is not advanced.
							tmp_json = list.getJSONObject(i);
							tmp = new CircleInfo();
							
							tmp.create_uid = tmp_json.getString("create_uid");
							tmp.desc = tmp_json.getString("desc");
							tmp.kind = tmp_json.getString("kind");
							tmp.name = tmp_json.getString("name");
							tmp.gps_lng = tmp_json.getDouble("gps_lng");
							tmp.gps_lat = tmp_json.getDouble("gps_lat");
							tmp.create_time = tmp_json.getLong("create_time");
							tmp.cid = tmp_json.getString("cid");
							tmp.user_flag = tmp_json.getInt("flag");
							tmp.user_name = tmp_json.getString("user_name");
							tmp.tx_id = tmp_json.getString("tx_id");
							tmp.img_id = tmp_json.getString("img_id");
							tmp.mem_num = tmp_json.getInt("num");
							tmp.cid = tmp_json.getString("cid");
							
							//未读计数，可能缺失
							try {
								// The counts are read in order, so if circle_cnt is missing none
								// of the five are set and they keep CircleInfo's starting values.
								tmp.circle_cnt = tmp_json.getInt("circle_cnt");
								tmp.mem_cnt  = tmp_json.getInt("mem_cnt");
								tmp.msg_cnt = tmp_json.getInt("msg_cnt");
								tmp.nfy_cnt = tmp_json.getInt("nfy_cnt");
								tmp.check_cnt = tmp_json.getInt("check_cnt");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// An img_id of "0" means no logo; otherwise the bitmap returned now is
							// shown, and LoadImageCallback replaces it when loading finishes.
							if (tmp.img_id == null 
								|| tmp.img_id.equals("0")) {
								tmp.logo = null;
							} else {
								Bitmap bmp = this.txUtil.getTxBmp(tmp.img_id, 
													new LoadImageCallback(tmp));
								tmp.logo = new MyBitmapDrawable(bmp);
							}
							
							tmp.defaultBmp = defaultBmp;
							this.circleInfoList.add(tmp);
						}

						circleInfoAdapter = new CircleInfoAdapter(this,
										circleInfoList);
						listView.setAdapter(circleInfoAdapter);

						loadResultView.setVisibility(View.GONE);
					}

					// With page_len 200, a reply of 200 rows moves pno from 1 to 2; a reply of 150
					// sets pno to -2 so no further page is asked for.
					if (list != null && list.length() >= this.page_len) {
						pno++;
					} else {
						pno = -2;
					}
				}
			} catch (Exception e) {
				MyLog.d(tag, "" + e.getLocalizedMessage());

				e.printStackTrace();
			}

		}
	}

	/**
	 * Requests the page at pno unless paging has ended or a request is already running; the reply
	 * reaches the UI through mUpdateResults.
	 */
	private void getCircles() {

		MyLog.d(tag, "getCircles:" + pno);

		if (pno == -2) {
			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
			
			return;
		}

		if (bLoading) {
			return;
		}
		bLoading = true;

		// Recorded before the request, so dealWithCirclesResult and updateUI know whether the
		// reply starts a new list or extends one.
		last_item_cnt = this.circleInfoList == null ? 0 : this.circleInfoList.size();

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(R.string.user_circles2_url, new HttpAsynCallback() {

			public void dealWithData(JSONObject json) {
				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}
		}, new Object[] { "uid", this.ibg_udid, "begin", pno * page_len,
						"len", page_len });
		
	}

	/**
	 * Rebinds a new adapter on each success and sets its selection to where the new rows begin; on
	 * failure it reports the error or ends paging.
	 */
	void updateUI() {
		try {
			if (retJson != null && retJson.getBoolean("ret")) {

				circleInfoAdapter = new CircleInfoAdapter(this, circleInfoList);
				
				listView.setAdapter(circleInfoAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnScrollListener(this);

				// last_item_cnt is 0 after a first page, so this selects row 1 in that case.
				int select = this.last_item_cnt <= 0 ? 1 : this.last_item_cnt;
				if (this.circleInfoList != null 
						&& this.circleInfoList.size() > 0) {
					listView.setSelection(select);
				}
				
				this.refreshStatus();
				
				// Only a first page is cached, as the list a later start shows first.
				if (this.bLoading && this.last_item_cnt <= 0) {
					this.kvdb.forceSaveKeyValue(MY_CIRCLE_LIST_TIPS+this.ibg_udid , 
											retJson.toString(), "");
				}

			} else {

				// An error on a first page is shown to the user; on a later page a not_have flag
				// only stops further paging.
				if (this.last_item_cnt <= 0) {
					String reason = "";
					if (this.retJson != null) {
						reason = "原因：" + this.retJson.getString("msg");
					}
					retText.setText("无法获取通讯录列表！" + reason);
					loadResultView.setVisibility(View.VISIBLE);
				} else if (this.retJson != null 
						&& this.retJson.getBoolean("not_have")) {
					pno = -2;
				}
			}
		} catch (Exception e) {
			MyLog.d(tag, ""
					+ (e != null ? e.getLocalizedMessage() : "null"));
		}
	}

	AlertDialog searchDialog = null;
	EditText searchText = null;
	String lastVal = "";

	/**
	 * The dialog is built on the parent activity and starts with the last searched text.
	 */
	void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getParent());

		builder.setTitle("搜索通讯录");
		searchText = new EditText(this);
		this.searchText.setLines(1);
		lastVal = lastVal == null ? "" : lastVal;
		this.searchText.setText(lastVal);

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
	 * Marks every circle whose name contains val as selected, clears the mark on the rest and
	 * scrolls to the first match; an empty query or an empty list does nothing.
	 */
	void searchVal(String val) {
		if (val == null || val.equals("")) {
			return;
		}

		if (this.circleInfoList == null 
				|| this.circleInfoList.size() <= 0) {
			return;
		}

		int iFirstPos = -1;
		CircleInfo tmp;
		for (int i = 0; i < this.circleInfoList.size(); i++) {
			tmp = this.circleInfoList.get(i);
			if (tmp.name != null
				&& tmp.name.indexOf(val) >= 0) {
				tmp.bSelected = true;
				if (iFirstPos < 0) {
					iFirstPos = i;
				}
			} else {
				tmp.bSelected = false;
			}
		}

		this.circleInfoAdapter.notifyDataSetChanged();

		if (iFirstPos >= 0) {
			listView.setSelection(iFirstPos);
		} else {
			Toast.makeText(this, "搜索结果为空！", Toast.LENGTH_SHORT)
				.show();
		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// True when the last visible row is the last row; getCircles' own guards stop repeated
		// calls while the list stays at the bottom.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			if (totalItemCount == 0)
				return;

			getCircles();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, 
													long id) {
		// Subtracts one because row 0 of the pull-to-refresh list is not a circle, so row n shows
		// circleInfoList item n-1.
		CircleInfo info = this.circleInfoList.get(position-1);

		Intent intent = new Intent(this, CircleViewActivity.class);

		intent.putExtra("cid", info.cid);
		intent.putExtra("name", info.name);
		intent.putExtra("desc", info.desc);
		intent.putExtra("flag", info.user_flag);
		intent.putExtra("uid", this.ibg_udid);
		intent.putExtra("img_id", info.img_id);
		intent.putExtra("msg_cnt", info.msg_cnt);
		intent.putExtra("mem_cnt", info.mem_cnt);
		intent.putExtra("nfy_cnt", info.nfy_cnt);
		intent.putExtra("check_cnt", info.check_cnt);
		
		//设置未读标志为0
		info.circle_cnt = 0;
		// Counts are cleared after being copied into the intent, so the opened screen still gets
		// the old numbers while this row redraws with none.
		info.check_cnt = 0;
		info.nfy_cnt = 0;
		info.mem_cnt = 0;
		info.msg_cnt = 0;
		
		if (this.circleInfoAdapter != null) {
			this.circleInfoAdapter.notifyDataSetChanged();
		}

		this.startActivity(intent);

	}
	
	/**
	 * Holds the CircleInfo a bitmap was asked for, so a late load updates that row even after the
	 * list has been rebuilt.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		CircleInfo info = null;
		
		public LoadImageCallback(CircleInfo info) {
			this.info = info;
		}
		
		public void loadedImage(Bitmap bmp) 
		{
			if (this.info != null) 
			{
				if (bmp == null) {
					this.info.logo = null;
				}else {
					this.info.logo = new MyBitmapDrawable(bmp);
				}
				
				// The adapter refresh is posted to updateUiHandler so it runs on the activity's
				// thread whichever thread delivers the bitmap.
				updateUiHandler.post(new Runnable() {
				public void run() {
					if (circleInfoAdapter != null) {
						circleInfoAdapter.notifyDataSetChanged();
					}
				}
			});//post 更新一下 view	
			}			
		}

	}

}
