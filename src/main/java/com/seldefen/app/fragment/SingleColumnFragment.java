/*
 * Shows a paged, pull-to-refresh list of goods for one category tab and opens a detail screen when
 * an item is tapped. The tab's TabInfo comes from the fragment arguments, and its extra info's
 * "categoryShort" entry names the category that requestData asks ApiClient for. The isRefresh and
 * pageNo fields are shared between the list's pull callbacks and the response callback: onRefresh
 * and onLoadMore set them and then call requestData, and the response reads isRefresh to decide
 * whether to replace or append adapter data. The inflated layout is kept across view recreation,
 * so the first request runs once per fragment instance.
 */
package com.seldefen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.GoodsSingleColumnAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseFragment;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.TabInfo;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.List;
import java.util.Map;

public class SingleColumnFragment extends BaseFragment implements XListView.IXListViewListener{

	private TabInfo tabInfo;

	private RelativeLayout singleColumnLayout;

	private XListView xListView;
	
	private GoodsSingleColumnAdapter goodsSingleColumnAdapter;
	
	/**
	 * True while the pending request is a refresh; it starts true so the first load replaces the
	 * adapter contents, and only a successful response clears it.
	 */
	private boolean isRefresh = true;
	
	/**
	 * Page being requested: reset to 1 on refresh, incremented on load more, and overwritten by
	 * the page the server reports after each successful response.
	 */
	private int pageNo = 1;
	
	public SingleColumnFragment() {
		super();
		LogUtils.d("[StartOrder] SingleColumnFragment->construcor");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d("[StartOrder] SingleColumnFragment->onCreate");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LogUtils.d("[StartOrder] SingleColumnFragment->onCreateView");
		// Inflating, wiring and the first request happen only on the first call; later calls
		// return the cached layout without requesting again.
		if (singleColumnLayout == null) {
			singleColumnLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_single_column, 
					container,false);
			initViews();
			// requestData reads tabInfo, so it must be assigned before the request below.
			tabInfo = (TabInfo)this.getArguments().getSerializable("tabInfo");
			requestData();
		}
		// A cached layout may still be attached to the previous container; detaching it lets the
		// framework add it to the new one without a child-already-has-a-parent error.
		ViewGroup parent = (ViewGroup)singleColumnLayout.getParent();
		if(parent != null) {
			parent.removeView(singleColumnLayout);
		}
		return singleColumnLayout;
	}

	private void initViews() {
		LogUtils.d("[StartOrder] SingleColumnFragment->initViews");
		xListView = (XListView)singleColumnLayout.findViewById(R.id.x_list_view);
		goodsSingleColumnAdapter = new GoodsSingleColumnAdapter(getmContext());
		xListView.setAdapter(goodsSingleColumnAdapter);
		xListView.setPullRefreshEnable(true);
		xListView.setDataError("加载中...");
		xListView.setXListViewListener(this);
		ImageButton returnTop = (ImageButton)singleColumnLayout.findViewById(R.id.single_column_return_top);
		xListView.setReturnTopView(returnTop);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		LogUtils.d("[StartOrder] SingleColumnFragment->onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
									long id) {
				// Position 0 is ignored; other positions are read through the adapter handed to
				// the listener rather than goodsSingleColumnAdapter directly.
				if(position != 0){
					Goods goods = (Goods) adapterView.getAdapter().getItem(position);
					Intent intent = new Intent();
					intent.setClass(getmContext(), GoodsDetailActivity.class);
					AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.CATEGORY;
					intent.putExtra("detailStartFrom", startFrom);
					intent.putExtra("detailStartGoods", goods);
					startActivity(intent);
				}
			}
		});
	}
	
	private void requestData() {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try{
					LogUtils.d(responseInfo.result);
					JsonResult jResult = new JsonResult(responseInfo.result);
					List<Goods> tmpList = Goods.parseSimpleList(jResult.getResultArray());
					// Taking the server's page means the next onLoadMore increments from that
					// value, not from a local count.
					pageNo = jResult.getPage();
					LogUtils.d("load data size: " + tmpList.size());
					// A refresh replaces the list through clearData; any other response appends
					// its items after stopping the load-more indicator.
					if(isRefresh){
						xListView.stopRefresh();
						isRefresh = false;
						goodsSingleColumnAdapter.clearData(tmpList);
					}else{
						xListView.stopLoadMore();
						goodsSingleColumnAdapter.addData(tmpList);
					}
					// An empty page turns off pull-to-load-more, so paging ends once the server
					// returns no items; any non-empty page turns it back on.
					if(tmpList.size() == 0){
						xListView.setPullLoadEnable(false);
					}else {
						xListView.setPullLoadEnable(true);
					}
				}catch(AppException e){
					LogUtils.e(e.toString());
					e.printStackTrace();
					// Parse failures reuse the network-failure path, with a null error.
					onFailure(null, e.toString());
				}
			}

			@Override
			public void onFailure(WHttpException error, String msg) {
				// Only a failed load-more rolls pageNo back, so the next pull asks for the same
				// page again; e.g. onLoadMore moves 3 to 4, a failure returns it to 3. A failed
				// refresh leaves isRefresh true.
				if(isRefresh){
					xListView.stopRefresh();
				}else{
					xListView.stopLoadMore();
					pageNo -= 1;
				}
			}
		};
		Map extraInfo = tabInfo.getExtraInfo();
		// Without a "categoryShort" entry no request is sent and neither callback runs.
		if(extraInfo != null && extraInfo.containsKey("categoryShort")){
			String cateName = (String)extraInfo.get("categoryShort");
			ApiClient.getCategoryGoods(getAppContext(), callBack, pageNo, cateName, isRefresh);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
		// Refresh restarts from page 1 and disables load-more until the response shows whether
		// items came back.
		pageNo = 1;
		isRefresh = true;
		xListView.setPullLoadEnable(false);
		requestData();
	}

	@Override
	public void onLoadMore() {
		// pageNo advances before the request; onFailure undoes this step if the request fails.
		pageNo += 1;
		isRefresh = false;
		requestData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
