package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.NearbyPostedAdapter;
import com.eltevio.seldefen.entity.ChannelPosted;
import com.eltevio.seldefen.entity.api.ChannelPindaoApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

/**
 * 功能：附近的话题
 */
public class NearbyPostedActivity extends BaseFragmentActivity implements
		XListView.IXListViewListener {

	/**
	 * Page size sent as plen. A reply shorter than this is treated as the last page.
	 */
	private final int PAGE_LEN = 10;
	/**
	 * Page number; begin is its first row, pno * PAGE_LEN. It is 0 at start and after a refresh,
	 * goes up by one per load-more and back by one when a request fails, so the third page sends
	 * begin=20, plen=10.
	 */
	int pno=0; // 请求页号
	private XListView xListView;
	private NearbyPostedAdapter adapter;
	private String kind_id;
	private String gps_lng;
	private String gps_lat;
	private boolean isRefresh = false;

	private CustomTitleLayout titleLayout;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_support_posted);
		Intent intent = getIntent();
		kind_id = intent.getStringExtra("kind_id");
		gps_lng = intent.getStringExtra("gps_lng");
		gps_lat = intent.getStringExtra("gps_lat");
		LogUtils.e("附近的话题"+"     kind_id"+kind_id+"   gps_lng:"+gps_lng+"  gps_lat:"+gps_lat);
	}

	@Override
	protected void initViews() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("附近的话题");
		xListView = (XListView) findViewById(R.id.support_list);
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);

		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked row is read through the tag the adapter set on the view, so its
				// ViewHolder must carry that row's ChannelPosted.
				NearbyPostedAdapter.ViewHolder holder = (NearbyPostedAdapter.ViewHolder) view.getTag();
				ChannelPosted cp = holder.posted;
				Intent intent = new Intent();
				intent.putExtra("page", "channel_posted");
				intent.putExtra("posted", cp);
				intent.putExtra("post_id", cp.getPost_id());
				intent.putExtra("kind_id", kind_id);
				intent.setClass(getmContext(),LbbsPostViewActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initData() {
		requestData();
	}

	public void requestData() {
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("id", kind_id, "gps_lng", gps_lng, "gps_lat", gps_lat,
				"begin", pno * PAGE_LEN, "plen", PAGE_LEN, "need_flag", "true",
				"need_imgs", "yes", "need_whs", "yes");
		String postUrl = UrlApi.getUrl(getmContext(), R.string.nearby_posts);
		// A reply for a page that is no longer current (a refresh reset paging meanwhile) is
		// dropped; the refresh's own reply fills the list.
		final int reqPno = pno;
		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST,postUrl, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException exception, String error) {
						LogUtils.e("NearbyPostActivity-TAG  数据加载失败，原因："+error);
						if (reqPno != pno) return;
						// The failed page number is given back, so the next load-more asks for the
						// same page; after a failed refresh that is page 0, which replaces the list.
						pno--;
						xListView.stopLoadMore();
						xListView.stopRefresh();
						xListView.setPullLoadEnable(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.e("NearbyPostActivity-TAG  数据请求数据："+responseInfo.result);
						if (reqPno != pno) return;
						Gson gson=new Gson();
						ChannelPindaoApi channelPindaoApi=gson.fromJson(responseInfo.result,ChannelPindaoApi.class);
						if (channelPindaoApi.isRet()){
                            if (channelPindaoApi.getList()!=null){
								// Fewer than PAGE_LEN items, a null list or a ret of false all end
								// load-more; a full page ends this load so the next can be asked.
								if (channelPindaoApi.getList().size()<PAGE_LEN){
                                    xListView.stopLoadMore();
								}else {
									xListView.stopLoadMore();
								}
							}else {
								xListView.stopLoadMore();
							}
							// A null adapter means this is the first load or a refresh, so the
							// reply replaces the list instead of being appended.
							if (adapter==null) {
								adapter = new NearbyPostedAdapter(NearbyPostedActivity.this,channelPindaoApi.getList());
								xListView.setAdapter(adapter);
							}else {
								adapter.addData(channelPindaoApi.getList());
								adapter.notifyDataSetChanged();
							}
						}else {
                            xListView.stopLoadMore();
						}
						// This ends the pull-down indicator after every successful reply, whether
						// or not a refresh started it, and gives back the load-more that a refresh
						// turns off.
						xListView.stopRefresh();
						xListView.setPullLoadEnable(true);

					}
				});
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request, and the new rows are appended.
		pno++;
		requestData();
	}

	@Override
	public void onRefresh() {
		pno=0;
		// Dropping the adapter makes the next reply build a fresh list from page 0 rather than
		// adding to the old rows.
		adapter=null;
		isRefresh = true;
		xListView.setPullLoadEnable(false);
		requestData();
	}

}
