/*
 * Lists the users who praised a post, whose id arrives as the "post_id" extra, in pages of len
 * rows. requestData posts the page index begin*len and parses the reply into supportPosteds. It
 * then sends message 1 to handlerUI, which rebuilds the adapter and shows the count in the title.
 * Pull-to-refresh clears the list and restarts at page 0. Load-more reuses begin, which a reply
 * advances only when it reports a full page.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.SupportPostedAdapter;
import com.eltevio.seldefen.entity.SupportPosted;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportPostedListActivity extends BaseFragmentActivity {

	private XListView xListView;
	/**
	 * Page number, not a row offset; the row offset sent is begin * len.
	 */
	private int begin = 0;
	private int len = 10;
	private CustomTitleLayout titleLayout;
	private OCHttpUtils httpUtils;
	private SupportPostedAdapter adapter;
	private List<SupportPosted> supportPosteds;
	private String post_id;
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_support_posted);
		
	}

	@Override
	protected void initViews() {
		httpUtils = new OCHttpUtils();
		post_id = getIntent().getStringExtra("post_id");
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		xListView = (XListView) findViewById(R.id.support_list);
		xListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				begin = 0;
				// Setting the list to null makes the next success start a new list instead of
				// appending to the old rows.
				supportPosteds = null;
				requestData();
			}
			
			@Override
			public void onLoadMore() {
				requestData();
			}
		});
		
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on each row view's tag holding its SupportPosted.
				SupportPosted tmp = (SupportPosted)view.getTag();
				
				Intent intent = new Intent();
				intent.putExtra("user_id", tmp.getUid());
				intent.setClass(getmContext(), PersonalMainActivity.class);
				startActivity(intent);
			}
			
		});
		
	}

	@Override
	protected void initData() {
		Log.e("---post_id---", "" + post_id);
		requestData();
	}

	public void requestData(){
		String url = UrlApi.getUrl(this, R.string.bbs_praise_topn_url);
		
		WRequestParams params = new WRequestParams();
		// With begin 2 and len 10 the request asks for rows starting at index 20.
		params.addBodyParameter("support_id", post_id, "praise_kind", 1, "index", begin * len, "size", len);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>(){

			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Log.e("请求失败", "数据请求失败，原因：" + arg1);
				Toast.makeText(getmContext(), "数据请求失败，原因：" + arg1, Toast.LENGTH_SHORT).show();
				// begin is left unchanged, so the next load-more asks for the same page again.
				xListView.stopRefresh();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				boolean flag = true;
				Log.e("arg0.result", "" + responseInfo.result);
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					if(supportPosteds == null){
						supportPosteds = new ArrayList<SupportPosted>();
					}
					if(jsonObj != null && jsonObj.getBoolean("ret")){
						// The server's "size" is compared with len to decide whether another page
						// may exist.
						int countNum = jsonObj.getInt("size");
						JSONArray array = jsonObj.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							SupportPosted post = new SupportPosted();
							post.setUid(object.getString("uid"));
							post.setName(object.getString("name"));
							post.setAddr(object.getString("addr"));
							post.setImg_id(object.getString("img_id"));
							post.setPhone(object.getString("phone"));
							post.setPraise_time(object.getString("praise_time"));
							supportPosteds.add(post);
							// flag lets begin grow at most once per reply even though the check
							// sits inside the item loop. A reply of size 10 moves begin from 0 to
							// 1. An empty "list" array skips the loop, so begin and the footer
							// stay as they were.
							if (flag && len == countNum) {
								begin = begin + 1;
								flag = false;
			                    xListView.setPullLoadEnable(false);
			                    xListView.setPullLoadEnable(true);
			                } else if (len != countNum) {
			                    xListView.setPullLoadEnable(false);
			                    xListView.setDataError("没有更多");
			                }
						}
					} else {
						xListView.setDataError("没有更多");
					}
					
				} catch (JSONException e1) {
					// Items parsed before the bad field stay in the list, and the UI update below
					// still runs.
					e1.printStackTrace();
				}
				
				xListView.stopRefresh();
				// The title and adapter are updated through handlerUI instead of inside this
				// callback.
				handlerUI.sendMessage(handlerUI.obtainMessage(1));
			}
			
		});
		
	}
	
	private Handler handlerUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 1:

				Log.e("------------", "有"+ (supportPosteds != null ? supportPosteds.size() :0) +"个人觉得帖子很赞");
				titleLayout.setTitleText("有" + (supportPosteds != null ? supportPosteds.size() :0) + "个人觉得帖子很赞");
				
				adapter = null;
				// A new adapter is built on every reply, which resets the scroll position, hence
				// the setSelection below.
				adapter = new SupportPostedAdapter(SupportPostedListActivity.this, supportPosteds);
				xListView.setAdapter(adapter);
				// Scrolls back to the first row of the page just loaded; with begin 2 that is row
				// 10.
				xListView.setSelection(((begin > 0) ? begin - 1 : 0) * 10);
				break;
			}
		}
	};
}
