/*
 * Searches users by the keyword in the text box, twenty at a time, and lists them. A tap opens
 * that user's personal page, and a long press offers a dialog that sends a friend request.
 * getSearch posts the keyword and offset, parses the reply into a fresh infos list and then posts
 * UPLOADING to handler. handleMessage either builds a new adapter or appends to the existing one.
 * Setting chartUserAdapter to null before a search marks it as new, so its first page replaces the
 * list instead of being appended. begin is advanced only when a full page comes back.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.adapter.ChartUserAdapter;
import com.eltevio.seldefen.entity.ChartUser;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加朋友列表
 */
public class AddFriendActivity extends Activity {

	private XListView listView;
	private OCHttpUtils wHttpUtils;
	private CustomTitleLayout titleLayout;
	private int begin=0;
	/**
	 * Page size; it is also compared with the server's size field to decide whether more pages
	 * exist.
	 */
	private static final int len = 20;
	private EditText editKey;
	private TextView searchBtn;
	private List<ChartUser> infos;
	private ChartUserAdapter chartUserAdapter;
	private RelativeLayout msgLayout;
	private TextView msgText;
	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_add_list);
		// The search address is resolved once here and reused by every getSearch call.
		url = UrlApi.getUrl(this,R.string.search_users);
		initWidget();
	}

	public void initWidget() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("添加朋友");
		editKey = (EditText) findViewById(R.id.key);
		msgLayout = (RelativeLayout) findViewById(R.id.search_msg);
		msgLayout.setVisibility(View.GONE);
		msgText = (TextView) findViewById(R.id.search_msg_text);
		msgText.setText("");
		searchBtn = (TextView) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {// 搜索按钮单击
					@Override
					public void onClick(View view) {
						// A new search resets paging and drops the adapter, so its results replace
						// the old list.
						begin = 0;
						chartUserAdapter = null;
						getSearch();
					}
				});
		listView = (XListView) findViewById(R.id.user_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// The user is read from the row view's tag, so each row view must carry its
				// ChartUser as its tag.
				ChartUser chartUser = (ChartUser)view.getTag();
				Intent intent = new Intent();
				intent.putExtra("user_id",chartUser.getUid());
				intent.setClass(AddFriendActivity.this,PersonalMainActivity.class);
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

				ChartUser chartUser = (ChartUser) view.getTag();
				addBuilder(chartUser);
				// Returning true consumes the long press, so the item click does not run after it.
				return true;
			}
		});
		// Load-more stays off until a search returns a full page.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				chartUserAdapter = null;
				begin = 0;
				getSearch();
			}

			@Override
			public void onLoadMore() {
				// No reset here: begin was already advanced when the last full page arrived, so
				// this fetches the next page.
				getSearch();
			}
		});

	}

	private void addBuilder(ChartUser chartUser) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 // A null user shows an empty name; the two add buttons then only show a toast.
		 builder.setMessage("请求加  "+(chartUser!=null?chartUser.getName():"")+" 为好友");
		 builder.setTitle("提示");
		 builder.setPositiveButton("加为网友", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 if(chartUser==null){
					 Toast.makeText(AddFriendActivity.this,"请求用户为空",Toast.LENGTH_SHORT).show();
				 }else{
					 // Flag 1 is sent for 加为网友 and flag 2 for 加为朋友; uid is the value returned by
					 // SharedPrefUtils.getsUdid.
					 rsqRequset(1,chartUser.getUid());
				 }

			 }
		 });
		 builder.setNeutralButton("加为朋友", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 if(chartUser==null){
					 Toast.makeText(AddFriendActivity.this,"请求用户为空",Toast.LENGTH_SHORT).show();
				 }else{
					 rsqRequset(2,chartUser.getUid());
				 }
			 }
		 });
		 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			 }
		 });
		 AlertDialog ad = builder.create();
		  ad.show();
	}
	private void rsqRequset(int flag,String to_uid){
		String url = UrlApi.getUrl(this,R.string.make_friend_req);
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid(),"to_uid",to_uid,"flag",flag);
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(WHttpException e, String msg) {
				Log.e("请求失败","请求失败，原因："+msg);
				Toast.makeText(AddFriendActivity.this,"请求失败，原因："+msg,Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// getBoolean throws if ret is missing; the catch below only prints the trace,
					// so no toast is shown.
					if(json!=null&&json.getBoolean("ret")){
						Toast.makeText(AddFriendActivity.this,"请求发送成功",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(AddFriendActivity.this,"请求发送失败",Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public void getSearch() {
		Log.e("getSearch","getSearch");
		infos=null;
		wHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		// The keyword is read when the request is built, so a load-more uses whatever the box
		// holds at that moment. The offset is begin times len, e.g. begin 1 sends 20.
		params.addBodyParameter("key", editKey.getText().toString(),"begin",begin* len,"len",len,"app_kind",getString(R.string.ibg_kind));
		wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
			// 返回值的json格式 {"ret":'true',
			// "msg":"ok"
			// "size":list_size,
			// "list":[{"uid":uid1,"name":name1},{"uid":uid2,"name":name2},..]}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("responseInfo.result",responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					if(json!=null&&json.getBoolean("ret")){
						infos = new ArrayList<ChartUser>();
						JSONArray array = json.getJSONArray("list");
						for (int i=0;i<array.length();i++){
							JSONObject object = array.getJSONObject(i);
							ChartUser info = new ChartUser();
							info.setUid(object.getString("uid"));
							// Each entry needs uid, time, name and tx_id; a missing one throws,
							// the catch skips the rest of this block, and the list is not updated.
							info.setTime(object.getLong("time"));
							info.setName(object.getString("name"));
							info.setTx_id(object.getString("tx_id"));
							infos.add(info);
						}
						// A full page means more may follow, so the next page is prepared, e.g.
						// size 20 moves begin from 0 to 1.
						if (json.getInt("size")==len){
							LogUtils.e("搜索加载...");
							begin++;
							listView.setPullLoadEnable(false);
							listView.setPullLoadEnable(true);
						}else{
							// A shorter page ends paging and turns load-more off.
							listView.setPullLoadEnable(false);
							listView.stopLoadMore();
						}
						msgLayout.setVisibility(View.GONE);
						msgText.setText("");
					}else{
						msgLayout.setVisibility(View.VISIBLE);
						msgText.setText(json!=null?json.getString("msg"):"");

					}
					listView.stopRefresh();
					// The list update is handed to handler, which runs handleMessage on the thread
					// that created it. Here that is the main thread, since the field is set while
					// the activity is built.
					handler.sendMessage(handler.obtainMessage(UPLOADING));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(WHttpException e, String s) {
				LogUtils.e(e.getMessage() + s);
			}
		});
	}
	private final int UPLOADING=11;
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what){
				case UPLOADING:
					// A null adapter means a new search, so a fresh adapter replaces the list's
					// contents; otherwise the page is appended to the existing data.
					if(chartUserAdapter==null){
						chartUserAdapter = new ChartUserAdapter(AddFriendActivity.this,infos);
						listView.setAdapter(chartUserAdapter);
					}else{
						chartUserAdapter.addData(infos);
						chartUserAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};
}
