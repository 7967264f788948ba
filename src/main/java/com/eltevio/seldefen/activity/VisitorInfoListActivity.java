/*
 * Serves four lists with one screen: channel fans, recent visitors, post visitors and
 * personal-page visitors. The "from" extra picks the list, and from it initViews picks the URL,
 * title and request key. The base class must call setContentView before initViews, and initViews
 * before initData. requestData fetches pages of PAGE_LEN starting at pno * PAGE_LEN. A refresh
 * replaces the list in place and a load-more appends to it, while a failure rolls pno back so the
 * same page can be asked for again.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.VisitorInfoListAdapter;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.entity.api.SectionMemsApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.pager.PersonalMainIndicator;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 访客或粉丝或论帖访客
 * 
 */
public class VisitorInfoListActivity extends BaseFragmentActivity implements XListView.IXListViewListener {

	private CustomTitleLayout titleLayout;
	private XListView xListView;
	private VisitorInfoListAdapter adapter;
	private List<VisitorInfo> list;
	/**
	 * Stays -1 when "from" matches none of the four strings; the switch then picks no case,
	 * leaving url empty and the title blank.
	 */
	private int from = -1;
	private String kind_id;

	// 1表示是粉丝;2表示是访客;3表示是论帖访客,4个人主页访客
	private final int FANS_INDEX = 1;
	private final int VISITOR_INDEX = 2;
	private final int LBBS_POST_INDEX = 3;
	private final int PESONAL_VISITOR_INDEX = 4;

	private String url = "";
	/**
	 * Holds the name of the body parameter that carries kind_id, not its value.
	 */
	private String requestParams = "";
	private boolean isRefresh = false;
	private final int PAGE_LEN = 20;
	/**
	 * Zero-based page number; pno 2 with PAGE_LEN 20 requests rows from index 40.
	 */
	int pno = 0;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_support_posted);

		Intent intent = getIntent();
		if (intent != null) {
			String postFrom = intent.getStringExtra("from");
			if (postFrom.equals("fans")) {
				from = FANS_INDEX;
			} else if (postFrom.equals("visitor")) {
				from = VISITOR_INDEX;
			} else if (postFrom.equals("lbbs_post")) {
				from = LBBS_POST_INDEX;
			} else if (postFrom.equals(PersonalMainIndicator.tvStr[3])) {
				from = PESONAL_VISITOR_INDEX;
			}

			kind_id = intent.getStringExtra("kind_id");
		}

	}

	@Override
	protected void initViews() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);

		String title = "";
		switch (from) {

		case FANS_INDEX:
			url = UrlApi.getUrl(this, R.string.bbs_index_mems2_url);
			title = "频道粉丝";
			requestParams = "id";
			break;
		case VISITOR_INDEX:
			url = UrlApi.getUrl(this, R.string.bbs_index_mems2_url);
			title = "最近访客";
			requestParams = "id";
			break;

		case LBBS_POST_INDEX:
			title = "最近访客";
			url = UrlApi.getUrl(this, R.string.post_visitors_url);
			requestParams = "post_id";
			break;
		case PESONAL_VISITOR_INDEX:
			title = "访客";
			url = UrlApi.getUrl(this, R.string.sns_get_visitors_url);
			requestParams = "to_uid";
			// For personal visitors the id sent comes from the "to_uid" extra, replacing any
			// "kind_id" value.
			kind_id = getIntent().getStringExtra("to_uid");
			break;

		}

		titleLayout.setTitleText(title);

		xListView = (XListView) findViewById(R.id.support_list);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VisitorInfo info = (VisitorInfo) view.getTag();
				Intent intent = new Intent();
				intent.putExtra("user_id", info.getUid());
				intent.setClass(getmContext(), PersonalMainActivity.class);
				startActivity(intent);
			}

		});
	}

	@Override
	protected void initData() {
		list = new ArrayList<VisitorInfo>();
		adapter = new VisitorInfoListAdapter(getmContext(), list);
		xListView.setAdapter(adapter);

		xListView.setDataError("加载中...");

		requestData();
	}

	/**
	 * 请求访客数据
	 */
	public void requestData() {

		OCHttpUtils httpUtils = new OCHttpUtils();

		WRequestParams requestParams = new WRequestParams();
		// The local requestParams shadows the field, so this.requestParams supplies the parameter
		// name chosen in initViews.
		requestParams.addBodyParameter(this.requestParams, kind_id, "gps_lng", SharedPrefUtils.getInstance()
				.getLongitude(), "gps_lat", SharedPrefUtils.getInstance().getLatitude(), "addr", SharedPrefUtils
				.getInstance().getAddress(), "begin", pno * PAGE_LEN, "plen", PAGE_LEN);

		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				// A failed load-more undoes the pno++ from onLoadMore, so pno 3 returns to 2.
				if (!isRefresh && pno > 0) {
					pno--;
				} else if (isRefresh) {
					// The list still holds the pages shown before the refresh.
					isRefresh = false;
					// Recomputes the last page still shown: 45 rows give (44)/20 = 2, and an empty
					// list gives -1/20 = 0 under Java's truncating division.
					pno = (list.size() - 1) / PAGE_LEN;
					xListView.setPullLoadEnable(true);
				}
				xListView.stopErrorRefresh();
				xListView.stopLoadMore();
				showCustomToast("请求失败:" + arg1);

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				SectionMemsApi apiInfo = gson.fromJson(responseInfo.result, SectionMemsApi.class);
				LogUtils.e(kind_id + responseInfo.result);

				if (apiInfo.isRet()) {
					if (isRefresh) {
						xListView.stopRefresh();
						isRefresh = false;
						// the adapter holds this list, so refill it in place
						list.clear();
						list.addAll(apiInfo.getList());
						adapter.notifyDataSetChanged();

					} else {
						xListView.stopLoadMore();
						list.addAll(apiInfo.getList());
						adapter.notifyDataSetChanged();

					}

					// A short page, such as 7 rows, marks the end with setNotMoreData; a full page
					// of 20 leaves load-more open.
					if (apiInfo.getList().size() < PAGE_LEN) {
						xListView.setPullLoadEnable(true);
						xListView.setNotMoreData();

					} else {
						xListView.setPullLoadEnable(true);
					}

				} else {
					xListView.stopErrorRefresh();
					xListView.setPullLoadEnable(true);
					// A reply with ret false shows the server message in the list footer and keeps
					// the current rows.
					xListView.setDataError("" + apiInfo.getMsg());
				}

			}
		});
	}

	@Override
	public void onRefresh() {
		pno = 0;
		isRefresh = true;
		// Load-more stays off during a refresh so pno cannot move mid-request; every callback path
		// except a failed refresh turns it back on.
		xListView.setPullLoadEnable(false);
		requestData();

	}

	@Override
	public void onLoadMore() {
		// pno advances before the request, so onFailure must decrement it to keep it on the last
		// loaded page.
		pno++;
		requestData();
	}

}
