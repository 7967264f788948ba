/*
 * Shows the user's liked items as a paged list with pull-to-refresh and load-more; tapping a row
 * opens the goods detail screen. onRefresh and onLoadMore change pageNo and isRefresh and then
 * call requestData, and the response callback reads isRefresh to either replace or append to the
 * list the adapter was given. A failed load-more steps pageNo back. The title bar's edit toggle
 * shows or hides the delete control on the rows currently on screen.
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.PraiseListAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.PraiseItem;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我喜欢的列表
 */
public class PraiseListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private CustomTitleLayout titleLayout;
	private XListView xListView;
	private PraiseListAdapter adapter;
	private List<PraiseItem> list;
	/**
	 * Zero-based page sent with each request: onRefresh sets it to 0 and onLoadMore adds 1 before
	 * requesting. A failed load-more subtracts 1, so going from page 2 to 3 and failing leaves it
	 * at 2 and the next load-more asks for 3 again.
	 */
	private int pageNo = 0;
	private int pageLen = 10;
	/**
	 * True from onRefresh until its response arrives; the callback then uses it to pick replace
	 * over append and clears it.
	 */
	private boolean isRefresh = false;
	private long userId;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_post_list);
		// Defaults to 0 when the launching intent carries no "userId" extra.
		userId = getIntent().getLongExtra("userId", 0);

	}

	@Override
	protected void initViews() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("我喜欢的");
		// 查看是否编辑
		View view = getLayoutInflater().inflate(R.layout.praise_list_right_top,
				null);
		titleLayout.getRightExpandLL().addView(view);
		final RelativeLayout editRl = (RelativeLayout) view
				.findViewById(R.id.praise_right_top_rl);
		final TextView editText = (TextView) view
				.findViewById(R.id.praise_edit_text);
		// The tag holds the toggle state: true means the next tap enters edit mode, so the first
		// tap shows the delete controls and sets the label to "完成".
		editRl.setTag(true);
		editRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean f = (Boolean) editRl.getTag();
				if (f) {
					editText.setText("完成");
					// Any running refresh or load-more indicator is stopped before rows switch
					// mode.
					xListView.stopRefresh();
					xListView.stopLoadMore();
					int count = xListView.getChildCount();
					// The loop runs over the visible children only. Header and footer views carry
					// no PraiseViewHolder tag and are skipped.
					for (int i = 0; i < count; i++) {
						Object tag = xListView.getChildAt(i).getTag();
						if (tag instanceof PraiseListAdapter.PraiseViewHolder) {
							((PraiseListAdapter.PraiseViewHolder) tag).praiseDelete.setVisibility(View.VISIBLE);
						}
					}
				} else {
					editText.setText("编辑");
					xListView.stopRefresh();
					xListView.stopLoadMore();
					int count = xListView.getChildCount();
					for (int i = 0; i < count; i++) {
						Object tag = xListView.getChildAt(i).getTag();
						if (tag instanceof PraiseListAdapter.PraiseViewHolder) {
							((PraiseListAdapter.PraiseViewHolder) tag).praiseDelete.setVisibility(View.GONE);
						}
					}

				}
				// Flips the stored state so the next tap does the opposite.
				editRl.setTag(!f);
			}

		});
		xListView = (XListView) findViewById(R.id.post_list);
		// The adapter is built with this instance, and the callback changes it in place and then
		// calls notifyDataSetChanged, so the field must keep pointing at the same list.
		list = new ArrayList<PraiseItem>();
		adapter = new PraiseListAdapter(getmContext(), getAppContext(), list);
		xListView.setAdapter(adapter);
		// Placeholder text shown until the first response.
		xListView.setDataError("加载中");

		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 跳转商品详情
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PraiseItem info = (PraiseItem) arg0.getAdapter().getItem(arg2);
				Intent intent = new Intent();
				// Only the item's id is copied into the Goods handed on, and the detail screen is
				// told it was opened from PRAISE_LIST.
				Goods goods = new Goods();
				goods.setId(info.getId());
				AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.PRAISE_LIST;
				intent.putExtra("detailStartFrom",
						startFrom);
				intent.putExtra("detailStartGoods", goods);
				intent.setClass(PraiseListActivity.this,
						GoodsDetailActivity.class);
				startActivity(intent);
			}

		});
		// Pull gestures now call this activity's onRefresh and onLoadMore.
		xListView.setXListViewListener(this);

	}

	@Override
	protected void initData() {
		// The first load runs with pageNo 0 and isRefresh false, so it goes through the append
		// branch into the empty list.
		requestData();
	}

	/**
	 * 请求数据
	 */
	private void requestData() {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try {
					JsonResult apiRet = new JsonResult(responseInfo.result);
					LogUtils.d(responseInfo.result);
					if (apiRet.isSuccess()) {
						List<PraiseItem> favoriteList = PraiseItem
								.parseList(apiRet.getResultArray());
						// A refresh clears the list before adding the new page. A load-more adds
						// the page after the rows already shown.
						if (isRefresh) {
							xListView.stopRefresh();
							isRefresh = false;
							list.clear();
							list.addAll(favoriteList);
							adapter.notifyDataSetChanged();
						} else {
							xListView.stopLoadMore();
							list.addAll(favoriteList);
							adapter.notifyDataSetChanged();
						}
						// An empty page marks the end of data with setNotMoreData; load-more stays
						// enabled in both branches.
						if (favoriteList.size() == 0) {
							xListView.setPullLoadEnable(true);
							xListView.setNotMoreData();
						} else {
							xListView.setPullLoadEnable(true);
						}

					} else {
						xListView.stopErrorRefresh();
						xListView.setPullLoadEnable(true);
						xListView.setDataError(apiRet.getMessage());
					}
				} catch (AppException e) {
					LogUtils.e(e.toString());
					e.printStackTrace();
					// A parse error goes through the same failure handling, with the exception
					// text as the message, so the page rollback applies here too.
					onFailure(null, e.toString());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				if (isRefresh) {
					xListView.stopErrorRefresh();
					isRefresh = false;
				} else {
					xListView.stopLoadMore();
					// The guard keeps pageNo from going below 0.
					if (pageNo > 0) {
						pageNo--;
					}
				}
				xListView.setPullLoadEnable(true);
				xListView.setDataError(s);
			}
		};
		ApiClient.getGoodsListByUrl(getAppContext(), callBack,
				"http://api.shopapp.example/v2/my_praises", pageNo, true);

	}

	/*
	 * 刷新
	 * 
	 * @see com.ixmerel.tools.widget.listview.XListView.IXListViewListener#
	 * onRefresh()
	 */
	@Override
	public void onRefresh() {
		pageNo = 0;
		isRefresh = true;
		// Load-more is turned off while a refresh runs. Every response path in the callback turns
		// it back on.
		xListView.setPullLoadEnable(false);
		requestData();
	}

	/*
	 * 加载更多
	 * 
	 * @see com.ixmerel.tools.widget.listview.XListView.IXListViewListener#
	 * onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		// The page is advanced before the request, so the request asks for the new page.
		pageNo++;
		requestData();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

}
