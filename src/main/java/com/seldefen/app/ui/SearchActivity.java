/*
 * Searches goods by text. A SearchView built in code sits in the title bar. Submitting a query
 * saves it to a local history capped at SEARCH_HISTORY_SIZE, resets to page 1 and loads results
 * into an XListView with refresh and load-more. currQuery, pageNo and isRefresh are shared by the
 * query listener, the list listener and the response callback. The callback takes the page number
 * from the reply and either replaces or appends adapter data. A query in the launch intent is
 * submitted on the first onResume. Later resumes, including the return from a detail screen, only
 * put the text back without searching.
 */
package com.seldefen.app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.GoodsSingleColumnAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.Query;
import com.seldefen.app.common.LocalDbUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {

	public static final String INTENT_QUERY = "query";
	/**
	 * Maximum number of saved queries, counting the one being added.
	 */
	public static final int SEARCH_HISTORY_SIZE = 12;

	private CustomTitleLayout titleLayout;
	private SearchView searchView;
	private XListView searchResultView;
	private GoodsSingleColumnAdapter searchResultAdapter;
	/**
	 * One-based page. Each successful reply overwrites it with the page the server reports.
	 */
	private int pageNo = 1;
	private boolean isRefresh;
	private LocalDbUtils localDbUtils;
	private String currQuery;
	/**
	 * True only until the first onResume that has a query, so the query from the intent is
	 * submitted once.
	 */
	private boolean isSubmit;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_search);
	}

	@Override
	protected void initViews() {
		localDbUtils = LocalDbUtils.getInstance();
		titleLayout = (CustomTitleLayout) findViewById(R.id.search_custom_title_layout);
		searchView = new SearchView(getmContext());
		searchView.setOnQueryTextListener(this);
		searchView.setId(R.id.search_edit_box);
		// 去掉搜索框的放大镜
		int magId = getResources().getIdentifier("android:id/search_mag_icon",
				null, null);
		ImageView magImage = (ImageView) searchView.findViewById(magId);
		if (magImage != null) {
			// Zero-size layout params hide the icon while leaving it in the view tree.
			magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		// 去掉搜索框的上下边线
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlateView = searchView.findViewById(searchPlateId);
		if (searchPlateView != null) {
			searchPlateView.setBackgroundResource(R.drawable.bottom_line);
		}
		// Keeps the search field always expanded instead of collapsing to an icon.
		searchView.setIconifiedByDefault(false);
		titleLayout.getCenterExpandRL().addView(searchView);
		ViewGroup.LayoutParams params = searchView.getLayoutParams();
		params.width = (int) getResources().getDimension(
				R.dimen.search_box_width);

		searchResultView = (XListView) findViewById(R.id.search_x_list_view);
		searchResultAdapter = new GoodsSingleColumnAdapter(getmContext());
		searchResultView.setAdapter(searchResultAdapter);
		searchResultView.setPullRefreshEnable(true);
		searchResultView.setDataError("加载中...");
		// A separate listener object is used because this activity itself implements the
		// query-text listener.
		searchResultView.setXListViewListener(goodsListListener);
		searchResultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Goods goods = (Goods) parent.getAdapter().getItem(position);
				Intent intent = new Intent();
				intent.setClass(getmContext(), GoodsDetailActivity.class);
				AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.SEARCH_RESULT;
				intent.putExtra("detailStartFrom",
						startFrom);
				intent.putExtra("detailStartGoods", goods);
				// Started for a result so that onActivityResult runs on return and clears
				// isSubmit.
				startActivityForResult(intent, 0);
			}

		});

		ImageButton returnTop = (ImageButton) findViewById(R.id.search_return_top);
		searchResultView.setReturnTopView(returnTop);
	}

	@Override
	protected void initData() {
		// May be null when the intent has no query; onResume checks for that.
		currQuery = getIntent().getStringExtra(INTENT_QUERY);
		isSubmit = true;

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (currQuery != null && currQuery.length() > 0) {
			// With isSubmit true, setQuery also submits, which runs onQueryTextSubmit; otherwise
			// it only fills in the text.
			searchView.setQuery(currQuery, isSubmit);
			isSubmit = false;
		}
	}

	private void requestData() {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try {
					JsonResult jResult = new JsonResult(responseInfo.result);
					List<Goods> tmpList = Goods.parseSimpleList(jResult
							.getResultArray());
					// The next load-more adds 1 to the page the server says it returned, not to
					// the page that was requested.
					pageNo = jResult.getPage();
					LogUtils.d("load data size: " + tmpList.size());
					// A refresh scrolls to the top and replaces the data through clearData. A
					// load-more appends through addData.
					if (isRefresh) {
						searchResultView.smoothScrollToPosition(0);
						searchResultView.stopRefresh();
						isRefresh = false;
						searchResultAdapter.clearData(tmpList);
					} else {
						searchResultView.stopLoadMore();
						searchResultAdapter.addData(tmpList);
					}
					// An empty page turns load-more off; any non-empty page turns it on.
					if (tmpList.size() == 0) {
						searchResultView.setPullLoadEnable(false);
					} else {
						searchResultView.setPullLoadEnable(true);
					}
				} catch (AppException e) {
					LogUtils.e(e.toString());
					e.printStackTrace();
					// A parse error reuses the failure path, including the page rollback on
					// load-more.
					onFailure(null, e.toString());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				if (isRefresh) {
					searchResultView.stopRefresh();
					isRefresh = false;
				} else {
					searchResultView.stopLoadMore();
					// A failed load-more undoes the page step: after 2, asking for 3 and failing
					// returns pageNo to 2.
					pageNo -= 1;
				}
			}
		};
		Map<String, String> extraParams = new HashMap<String, String>();
		// The current query is sent as parameter "q".
		extraParams.put("q", currQuery);
		ApiClient.getGoodsListByUrl(getAppContext(), callBack,
				"http://api.shopapp.example/v2/search/goods", pageNo,
				isRefresh, extraParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("get result " + resultCode);
		isSubmit = false;
	}

	/**
	 * 把查询添加到历史记录中
	 * 
	 * @param query
	 */
	private void addQueryToHistory(String query) {
		List<Query> queryList = localDbUtils.getObjectList(Query.class);
		if (queryList.size() > 0) {
			// 历史查询记录进行排序
			Collections.sort(queryList);
			// Only the first SEARCH_HISTORY_SIZE entries are searched for the same text, and at
			// most one match is removed.
			for (int i = 0; i < queryList.size() && i < SEARCH_HISTORY_SIZE; i++) {
				// 删除历史中重复
				if (queryList.get(i).getQuery().equals(query)) {
					queryList.remove(i);
					break;
				}
			}
			// 只保留指定条数
			if (queryList.size() >= SEARCH_HISTORY_SIZE - 1) {
				queryList = queryList.subList(0, SEARCH_HISTORY_SIZE - 1);
			}
		}
		// The new query goes first, stamped with the current time.
		queryList.add(0, new Query(query, new Date()));
		// The stored history is rewritten in full: all saved queries are removed, then the new
		// list is saved.
		localDbUtils.removeAllObject(Query.class);
		localDbUtils.addObjectList(queryList, Query.class);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		currQuery = query;
		addQueryToHistory(query);
		// A new search restarts at page 1 with isRefresh set, so its results replace the old ones.
		pageNo = 1;
		isRefresh = true;
		requestData();
		// Hides the keyboard and moves focus to the result list.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchResultView.requestFocus();
		// Returning true marks the submit as handled here.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling.
		return false;
	}

	XListView.IXListViewListener goodsListListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			pageNo = 1;
			isRefresh = true;
			// Load-more is off during a refresh; the success callback turns it back on when the
			// page has items.
			searchResultView.setPullLoadEnable(false);
			requestData();
		}

		@Override
		public void onLoadMore() {
			pageNo += 1;
			// Cleared so the callback appends the next page instead of replacing the list.
			isRefresh = false;
			requestData();
		}
	};

}
