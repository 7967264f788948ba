/*
 * Loads the logged-in user's delivery addresses from the server into a list, lets the user pick
 * one, and deletes entries after a confirmation dialog. onCreate builds the widgets and calls
 * getUserAddrs only once checkLogin passes. HttpAsyn's callback stores the reply in retJson and
 * posts mUpdateResults, which runs dealWithRetData on the handler's thread and then clears
 * bLoading. Picking a row copies its fields into SelnotiaDb under the "p-user-*" keys, and a later
 * load uses the stored id to mark the selected row. A delete runs the request on a worker thread
 * and posts the list update back through updateUiHandler.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.UserAddrInfo;
import selnotia.adapter.UserAddrInfoAdapter;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.util.MyLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAddrListActivity extends SelnotiaBaseListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

	public static String tag = "UserAddrListActivity-TAG";
	private ListView listView;
	private UserAddrInfoAdapter userAddrInfoAdapter;
	/**
	 * Backs the adapter and is replaced by a new list on each successful load; it stays null until
	 * then, which is why the selection and delete paths check it first.
	 */
	private List<UserAddrInfo> userAddrInfoList;
	private List<UserAddrInfo> userAddrInfoListTemp;

	protected Intent intent = null;

	TextView addAddrText = null;
	View addAddrImg = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	/**
	 * Lets only one address load run at a time; it is set in getUserAddrs and cleared only by
	 * mUpdateResults.
	 */
	boolean bLoading = false;
	/**
	 * Hands the server reply from the HTTP callback to mUpdateResults.
	 */
	JSONObject retJson = null;

	SelnotiaDb selnotiaDb = null;

	/**
	 * Request code 1 makes onActivityResult recheck the login and reload the list when the add
	 * screen returns.
	 */
	protected View.OnClickListener addAddrListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent i = new Intent(UserAddrListActivity.this, UserAddrInfoActivity.class );
			startActivityForResult(i,1);
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * runnables posted here can touch views.
	 */
	final Handler updateUiHandler = new Handler(); 
	final Runnable mUpdateResults = new Runnable(){
		public void run()
		{
			dealWithRetData();
			bLoading = false;
		}
	};

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_addr_list);

		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();

		initWidget();

		if( checkLogin() ){
			getUserAddrs();
		}
	}

	void initWidget(){
		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				getUserAddrs();
			}
		});
		addAddrText = (TextView)findViewById(R.id.add_new_address);
		addAddrImg = findViewById(R.id.add_new_addr_img);
		// Wraps the layout's existing label in <u> tags and parses it as HTML to underline it.
		addAddrText.setText(Html.fromHtml("<u>"+addAddrText.getText()+"</u>"));
		addAddrText.setOnClickListener(addAddrListener);
		addAddrImg.setOnClickListener(addAddrListener);
	}

	/**
	 * Stores ibg_udid in the inherited field that the fetch and delete requests later send as
	 * phone_uid. It fails when login_phone is missing, or when ibg_udid exists and differs from
	 * it. A null ibg_udid with a stored login_phone passes. On failure it returns false at once
	 * and leaves a dialog: register or login both use request code 1 so the list reloads on
	 * return, and cancel closes the screen.
	 */
	boolean checkLogin(){
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
		String login_phone = selnotiaDb.queryOnlyValue("login_phone");
		if(login_phone == null ||
			(ibg_udid != null && !login_phone.equals(ibg_udid) ) ){
			new AlertDialog.Builder(this).setTitle("您未登录帐户")
			.setMessage("1、您已经注册周百通，请登录。\n2、未注册帐户，请花1分钟即可完成注册。\n\n周百通，周边生活百事通，你的生活管家。欢迎你注册周百通帐号！")
			.setPositiveButton("注册",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Intent i = new Intent( UserAddrListActivity.this,UserRegistActivity.class );
						startActivityForResult(i,1);
					}
				})
			.setNeutralButton("登录",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Intent i = new Intent( UserAddrListActivity.this,UserLoginActivity.class );
						startActivityForResult(i,1);
					}
				})
			.setNegativeButton("取消",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						finish();
					}
				})
			.create().show();
			return false;
		}
		return true;
	}

	/**
	 * A request-code-1 result whose data has edit=true closes this screen with select=true instead
	 * of reloading. Any other request-code-1 return, including one with null data, reloads only if
	 * checkLogin passes.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if( data != null ){
			MyLog.d("dbg","onActivityResult: req:"
				+requestCode+" ret:"+resultCode+" intent:"+data );

			if( requestCode == 1 &&
				data.getBooleanExtra("edit",false) == true ){
				Intent i = new Intent();
				i.putExtra("select",true);
				setResult(0,i);
				finish();
				return;
			}
		}
		if( requestCode == 1 && checkLogin() ){
			getUserAddrs();
		}
	}

	/**
	 * Sets select=true as the result on every pause, so the caller receives it whether or not a
	 * row was picked.
	 */
	public void onPause(){
		MyLog.d(tag,"into onPause");
		Intent i = new Intent();
		i.putExtra("select",true);
		setResult(0,i);
		super.onPause();
	}

	/**
	 * Empty bodies that the OnScrollListener interface requires.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int
		visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Ignores positions outside 0..size-1 and any call made before the list has loaded. It saves
	 * the row under the four keys, returns select=true and finishes.
	 */
	public void setSelectItem(int iPos){
		if(iPos >= 0 && userAddrInfoList != null
			&& iPos < userAddrInfoList.size() ){
			UserAddrInfo info = userAddrInfoList.get(iPos);
			selnotiaDb.forceSaveKeyValue("p-user-name",info.getName(),"");
			selnotiaDb.forceSaveKeyValue("p-user-phone",info.getPhone(),"");
			selnotiaDb.forceSaveKeyValue("p-user-address",info.getAddress(),"");
			selnotiaDb.forceSaveKeyValue("p-user-addrid",info.getAddrId(),"");

			//自动立即选择

			Intent i = new Intent();
			i.putExtra("select",true);
			setResult(0,i);
			Toast.makeText(this,"你已经选择了收货人地址信息", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void onItemClick(AdapterView<?> arg0, View view, int pos,
		long id) {
		// setSelectItem has already called finish() by the time the radio button is checked.
		setSelectItem(pos);
		((RadioButton)view.findViewById(R.id.select_btn)).setChecked(true);
	}


	/**
	 * Does nothing while retJson is null. If ret is true it rebuilds the list from "list", where
	 * each entry needs addr_id, address, name and phone, and an empty array gives an empty
	 * adapter. Otherwise it shows the server's msg. A missing key throws, is only logged, and
	 * skips hiding the loading view.
	 */
	public void dealWithRetData(){
		if( retJson != null ){
			try{
				//获取本地已经选择的地址
				String addr_id = selnotiaDb.queryOnlyValue("p-user-addrid");

				if(retJson != null && retJson.getBoolean("ret") ){
					JSONArray list = retJson.getJSONArray("list");
					userAddrInfoList = new LinkedList<UserAddrInfo>();

					UserAddrInfo userAddrInfo; 

					if( list != null && list.length() > 0 ){
						for(int i = 0; i < list.length(); i++){
							JSONObject json = list.getJSONObject(i);
							userAddrInfo = new UserAddrInfo();
							
							String new_addrid = json.getString("addr_id");
							userAddrInfo.setAddrId(new_addrid);
							userAddrInfo.setAddress(json.getString("address"));
							userAddrInfo.setName(json.getString("name"));
							userAddrInfo.setPhone(json.getString("phone"));

							// Example: if the stored "p-user-addrid" is "12", only the entry whose
							// addr_id is "12" is marked. If the stored value is null, no entry
							// matches.
							if( new_addrid != null && new_addrid.equals(addr_id) ){
								userAddrInfo.setSelected(true);
							}

							userAddrInfoList.add(userAddrInfo);
						}
						
					}

					// A new adapter is set on each load, so any earlier adapter is discarded.
					userAddrInfoAdapter = new UserAddrInfoAdapter(this,userAddrInfoList);
					listView.setAdapter(userAddrInfoAdapter);

				}else{
					String s = ( retJson != null ? "原因：" + retJson.getString("msg") : "" );
					retText.setText("云同步收货人地址信息失败！"+s );
					loadResultView.setVisibility(View.VISIBLE);
				}

				loading.setVisibility(View.GONE);
			}catch(Exception ex){
				MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null") );
			}
		}
	}

	/**
	 * Returns at once while a load is pending. It resets the views to the loading state and posts
	 * phone_uid=ibg_udid. The callback touches no views itself; it passes the reply to the UI
	 * thread through updateUiHandler.
	 */
	public void getUserAddrs(){
		if( bLoading == true ){
			return;
		}
		bLoading = true;

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		String url = httpUtil.getUrl( R.string.get_user_addrs_url );

		MyLog.d(tag,"url:"+url);
		HttpAsyn asyn = new HttpAsyn(db_handler);
		asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
			public void dealWithData( JSONObject json){
				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}
		}, "phone_uid",ibg_udid);
	}

	/**
	 * Positions outside the list are ignored. The URL and address id are read before the worker
	 * thread starts, and the Toast and list changes run only in the runnable posted back to
	 * updateUiHandler.
	 */
	public void delNetWorkAddr(int iPos){
		if( userAddrInfoList != null
			&& iPos >= 0 && iPos < userAddrInfoList.size() ){
			UserAddrInfo info = userAddrInfoList.get(iPos);
			
			final String url = httpUtil.getUrl(R.string.del_user_addr_url);
			final String addrId = info.getAddrId();
			new Thread(new Runnable(){
			public void run(){
			// Sends the address id along with the user id twice (phone_uid and s_udid) and the
			// inherited session_id.
			final JSONObject json = HttpPostJson.getJson(url, "phone_uid", 
				ibg_udid, "addr_id", addrId, "s_id", session_id, "s_udid", 
				ibg_udid);
			updateUiHandler.post(new Runnable(){
			public void run(){
			try{
				if(json != null && json.getBoolean("ret") ){
					Toast.makeText(UserAddrListActivity.this,"删除收货人地址信息成功",Toast.LENGTH_SHORT).show();
					// Removes the same object that was read at the start, so this still works if
					// positions shift before the reply arrives.
					userAddrInfoList.remove(info);
					userAddrInfoAdapter.notifyDataSetChanged();


					//列表已空时清除本地保存的选择
					if( userAddrInfoList.size() <= 0 ){
						selnotiaDb.deleteRecord("p-user-name");
						selnotiaDb.deleteRecord("p-user-phone");
						selnotiaDb.deleteRecord("p-user-address");
						selnotiaDb.deleteRecord("p-user-addrid");
					}
				}else{
					Toast.makeText(UserAddrListActivity.this,"删除收货人地址信息失败！"+
						(json != null ?  "原因:"+ json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				MyLog.d(tag,""+(ex != null ? ex.getLocalizedMessage() : "null") );
			}
			}
			});
			}
			}).start();
			
		}
	}

	/**
	 * Shows name, phone and address for the confirmation; the request is sent only when the
	 * positive button is pressed.
	 */
	public void processDelAddr(final int iPos){
		if( userAddrInfoList != null ){
			UserAddrInfo info = userAddrInfoList.get(iPos);
			String msg = "联系人信息："+info.getName()+","+info.getPhone()+","+info.getAddress();
			new AlertDialog.Builder(this).setTitle("确定删除该收货人信息？").setMessage(msg)
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							delNetWorkAddr(iPos);
						}
					})
				.setNegativeButton("取消",
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
						}
					})
				.create().show();
		}
	}


}
