/*
 * Shows the signed-in user's pending friend requests in a paged pull-to-refresh list and lets the
 * user accept or refuse each one. dataRequset posts the paging offset with the stored uid and
 * session id, and parses the reply into friendReqInfos. It then sends handlerUI message 1, which
 * rebuilds the adapter. rsqRequset posts the chosen answer and, on success, drops that entry from
 * friendReqInfos before sending message 2, which refreshes the existing adapter. begin and
 * friendReqInfos are shared by the refresh, load-more and response callbacks, so a refresh clears
 * both before fetching again.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.FriendReqAdapter;
import com.eltevio.seldefen.entity.FriendReqInfo;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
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

/**
 * 好友请求列表
 */
public class FriendRequestListActivity extends Activity {
	private CustomTitleLayout titleLayout;
	private RelativeLayout loadingStatus;
	private ProgressBar bar;
	private TextView barView;
	private XListView listView;
	private FriendReqAdapter adapter;
	OCHttpUtils httpUtils;
	private String uid;
	private String sessionId;
	private String phone;
	/**
	 * Page counter, not a row offset: the request sends begin * 20, so the second page (begin 1)
	 * starts at row 20.
	 */
	private int begin = 0;
	/**
	 * Only compared against the server's size field; the request body itself always sends 20.
	 */
	private int len = 20;
	/**
	 * Accumulates every loaded page; null means the next successful load starts a new list, which
	 * is how onRefresh discards old rows.
	 */
	private List<FriendReqInfo> friendReqInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_req_list);

		// uid, session id and phone are read once here, so a session stored later is not seen
		// until the activity is created again.
		httpUtils = new OCHttpUtils();
		uid = SharedPrefUtils.getInstance().getsUdid();
		sessionId = SharedPrefUtils.getInstance().getsId();
		phone = SharedPrefUtils.getInstance().getPhoneNum();
		initWidget();
	}

	/**
	 * 初始化View
	 */
	private void initWidget() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("好友请求列表");
		loadingStatus = (RelativeLayout) findViewById(R.id.loading_data);
		// Hidden only when a load returns ret true; on failure just its progress bar is hidden and
		// its text changed.
		loadingStatus.setVisibility(View.VISIBLE);
		bar = (ProgressBar) findViewById(R.id.loading_pro);
		barView = (TextView) findViewById(R.id.loading_info);
		listView = (XListView) findViewById(R.id.x_list_view);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final FriendReqInfo info = (FriendReqInfo) parent.getAdapter().getItem(position);
				Log.e("position", position + "  " + info.getUid() + "  "
						+ info.getUser_name());
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FriendRequestListActivity.this);
				// The wording depends on flag: 1 selects the first relationship label, any other
				// value the second.
				builder.setMessage(info.getUser_name() + "请求加您为"
						+ (info.getFlag() == 1 ? "网友" : "好友"));
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirm sends check 1 and refuse sends check 2; cancel only
								// closes the dialog and sends nothing.
								rsqRequset(1, info.getMf_id(), position);
							}
						});

				builder.setNeutralButton("拒绝",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								rsqRequset(2, info.getMf_id(), position);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		/**
		 * 刷新
		 */
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Resetting begin and dropping the list together makes the next reply start again
				// from offset 0 instead of appending to old rows.
				begin = 0;
				friendReqInfos = null;
				dataRequset();
			}

			@Override
			public void onLoadMore() {
				// Keeps begin and the list, so the reply for the current page is appended to what
				// is already shown.
				dataRequset();
			}
		});

		dataRequset();
	}

	/**
	 * FriendReqAdapter adapter数据
	 */
	private void dataRequset() {
		String url = UrlApi.getUrl(this, R.string.get_mkf_reqs);
		WRequestParams params = new WRequestParams();
		// Example: after two full pages begin is 2, so offset 40 is sent with a length of 20.
		params.addBodyParameter("uid", uid, "s_id", sessionId, "s_udid", uid,
				"begin", begin * 20, "len", 20);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(WHttpException error,
							String msg) {
						Log.e("好友请求列表失败", "好友请求列表失败，原因：" + msg);
						// The list stays as it was; stopping the refresh header lets the user pull
						// again.
						listView.stopRefresh();
						bar.setVisibility(View.GONE);
						barView.setText("数据加载失败");
						Toast.makeText(FriendRequestListActivity.this, "数据加载失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						Log.e("好友请求列表是否成功？？？", "" + resp.result);
						try {
							JSONObject json = new JSONObject(resp.result);
							// A reply that is not JSON or lacks ret, size, list or an item key
							// throws JSONException, which is only printed, so handlerUI gets no
							// message and stopRefresh is not called.
							if (json != null && json.getBoolean("ret")) {
								loadingStatus.setVisibility(View.GONE);
								// flag makes the paging decision once per reply, on its first
								// item; an empty list array skips the loop and leaves begin and
								// the load-more setting unchanged.
								boolean flag = true;
								int num = json.getInt("size");
								JSONArray arr = json.getJSONArray("list");
								if (friendReqInfos == null)
									friendReqInfos = new ArrayList<FriendReqInfo>();
								for (int i = 0; i < arr.length(); i++) {
									JSONObject object = arr.getJSONObject(i);
									FriendReqInfo info = new FriendReqInfo();
									info.setFlag(object.getInt("flag"));
									info.setMf_id(object.getString("mf_id"));
									info.setTime(object.getLong("time"));
									info.setTx_id(object.getString("tx_id"));
									info.setUid(object.getString("uid"));
									info.setUser_name(object
											.getString("user_name"));

									// Example: size 35 is at least 20, so begin becomes 1 and
									// load-more stays enabled; size 12 disables load-more and
									// begin stays.
									if (flag && len <= num) {
										begin++;
										flag = false;
										listView.setPullLoadEnable(false);
										listView.setPullLoadEnable(true);
									} else if (flag) {
										listView.setPullLoadEnable(false);
									}
									friendReqInfos.add(info);
								}

							} else {
								bar.setVisibility(View.GONE);
								barView.setText("数据加载失败");
								listView.setPullLoadEnable(false);
							}

							// Sent whether or not ret was true, so the refresh header is stopped
							// in both cases.
							handlerUI.sendMessage(handlerUI.obtainMessage(1));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 处理好友请求
	 * 
	 * @param mf_id
	 */
	private void rsqRequset(int check, String mf_id, final int removeItem) {
		// check is the dialog's answer code (1 or 2), mf_id names the request on the server, and
		// removeItem is the clicked list position.
		String url = UrlApi.getUrl(this, R.string.rsp_mkf_req);
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("uid", uid, "s_id", sessionId, "s_udid", uid,
				"mf_id", mf_id, "check", check);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(WHttpException error,
							String msg) {
						// The list and adapter stay untouched and nothing is shown to the user.
						Log.e("处理好友请求失败", "处理好友请求失败，原因：" + msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						Log.e("处理好友请求是否成功？？？", "" + resp.result);
						try {
							JSONObject json = new JSONObject(resp.result);
							if (json != null && json.getBoolean("ret")) {
								// The clicked position minus one indexes friendReqInfos; the entry
								// goes only on ret true, while message 2 is sent either way.
								friendReqInfos.remove(removeItem - 1);
							}
							handlerUI.sendMessage(handlerUI.obtainMessage(2));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Message 1 follows a page load and rebuilds the adapter; message 2 follows a handled request.
	 */
	public Handler handlerUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listView.stopRefresh();
				// A fresh adapter is built over the whole accumulated list on every load, not just
				// the new page.
				adapter = null;
				adapter = new FriendReqAdapter(FriendRequestListActivity.this,
						friendReqInfos);
				listView.setAdapter(adapter);
				break;

			case 2:
				// Relies on adapter set by an earlier message 1, which was given friendReqInfos,
				// the list the removal just changed.
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}
}
