/*
 * Shows a circle's notices in a pull-to-refresh list, opens a dialog with the poster's details
 * when a row is tapped, and lets users whose flag is 0 or 1 publish and delete notices. Fetching,
 * publishing and deleting share one pattern: an HttpAsyn POST whose callback stores the JSON in a
 * field and posts a Runnable to updateUiHandler, which then runs the matching dealWith method to
 * update views. Boolean guards (bLoading, bSeting, bDelLoading) drop repeat requests while one is
 * pending. A successful publish or delete starts a fresh fetch.
 */
package selnotia.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.sns.UserMsgActivity;
import selnotia.util.MyLog;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleNoticeActivity extends SelnotiaBaseActivity	implements AdapterView.OnItemClickListener{

	public static String tag = "CircleNoticeActivity-TAG";

	PullToRefreshListView listView = null;
	View setNoticeView = null;
	private List<CircleNoticeInfo> circleNoticeList = null;
	private CircleNoticeAdapter circleNoticeAdapter = null;
	View dividerView = null;

	LinearLayout loading =  null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View refreshListView = null;
	String cid  = null;
	/**
	 * Defaults to 2 when the intent carries no "flag"; only 0 and 1 unlock publishing and
	 * deleting.
	 */
	int flag = 2; //1、0 可发布和删除公告
	boolean bNoPmFlag = false;
	/**
	 * Set only by the pull gesture so that mUpdateNoticesResults knows it must close the
	 * pull-to-refresh header.
	 */
	boolean bPullRefresh = false;

	AudioTextRecord editNoticeWidget = null;
	/**
	 * These three hold the draft copied out of the previous editor, so reopening the publish
	 * dialog restores unsent text and audio.
	 */
	String audioId = null;
	String notice = null;
	long audioLen = 0;

	boolean bSeting = false;
	/**
	 * Hands the publish response from the HTTP callback to mUpdateCheckResults.
	 */
	JSONObject sendResultJson = null;

	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateCheckResults = new Runnable(){
		public void run(){
			// The guard is cleared before the result is handled, so a failed publish can be
			// retried straight away.
			bSeting = false;
			dealWithSetNoticeResult();
		}
	};

	boolean bLoading = false;
	/**
	 * Hands the fetch response from the HTTP callback to mUpdateNoticesResults.
	 */
	JSONObject retJson = null;
	final Runnable mUpdateNoticesResults = new Runnable(){
		public void run(){

			dealWithCircleNoticesResult();
			bLoading = false;
			loading.setVisibility(View.GONE);
			
			// A load started by the retry views leaves the header alone; a pull that arrives while
			// a load is in flight keeps bPullRefresh true, so the running load closes it.
			if(bPullRefresh){
			  listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}
	};

	//用户信息视图
	MyAlertDialog userInfoDialog = null;
	View userCardInfoView = null;
	AudioPlayLayout audioPlay = null;
	TextView nameText , phoneText , qqText , descText , emailText , shortNumText , noticeText;
	View delOpView = null;

	boolean bDelLoading = false;
	/**
	 * Hands the delete response from the HTTP callback to mUpdateDelResults.
	 */
	JSONObject delResultJson = null;
	final Runnable mUpdateDelResults = new Runnable(){
		public void run(){
			bDelLoading = false;
			dealWithDelResult();
		}
	};

	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. initIntentInfo must run before
		// initWidget, which reads bNoPmFlag. The dialog views must exist before any row can be
		// tapped.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_notice);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initIntentInfo();

		initWidget();
		initNoticeInfoWidget();
		getCircleNotices();
	}


	void initIntentInfo(){
		cid = getIntent().getStringExtra("cid");
		flag = getIntent().getIntExtra("flag" , 2);

		// For example, flag 2 (the default) gives true and hides the publish header; flag 0 or 1
		// gives false.
		bNoPmFlag = !(flag == 1 || flag == 0);

		MyLog.d(tag , "cid----:" + cid + " flag:" + flag + " b-no-pm:" + bNoPmFlag);
	}


	/**
	 * The shared list is cleared and the adapter notified, so old rows vanish while the reload
	 * runs. The references are then dropped, and the next successful result builds a new list and
	 * adapter.
	 */
	void reInitPos(){
		if(circleNoticeList != null && circleNoticeAdapter != null){
			circleNoticeList.clear();
			circleNoticeAdapter.notifyDataSetChanged();
		}

		circleNoticeList = null;
		circleNoticeAdapter = null;
	}


	void initWidget(){
		listView = (PullToRefreshListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull empties the list before fetching. If a load is already running,
				// getCircleNotices returns early and that load's result fills the list.
				bPullRefresh = true;
				reInitPos();
				getCircleNotices();
			}
		});

		setNoticeView = (View)findViewById(R.id.set_notice);
		dividerView = findViewById(R.id.divider_header2);

		if(bNoPmFlag){
			setNoticeView.setVisibility(View.INVISIBLE);
			dividerView.setVisibility(View.INVISIBLE);
			if(setNoticeView.getLayoutParams() != null){
			  // Height is set to 0 as well, because INVISIBLE alone would still reserve the
			  // header's space.
			  setNoticeView.getLayoutParams().height = 0;
			  setNoticeView.setLayoutParams(setNoticeView.getLayoutParams());
			}
		}
		else{
			setNoticeView.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.VISIBLE);
		}
		setNoticeView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				showSetNoticeDialog();
			}
		});
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);
		// Both retry views share one listener that simply refetches.
		View.OnClickListener clkListener = new View.OnClickListener(){
			public void onClick(View v){
				getCircleNotices();
			}
		};
		refreshView.setOnClickListener(clkListener);
		refreshListView.setOnClickListener(clkListener);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(tag, "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);

		// For request codes above 100, an editor whose image upload layout is null reopens its
		// upload dialog whatever the result code.
		if(requestCode > 100 && editNoticeWidget != null && editNoticeWidget.getImgUploadWidget().getImgUploadLayout() == null){
			editNoticeWidget.getImgUploadWidget().showUploadDialog();
		}

		if (resultCode == Activity.RESULT_OK) {
			// Only RESULT_OK results are forwarded to the upload layout, after which the upload
			// dialog is shown again.
			if(editNoticeWidget != null && editNoticeWidget.getImgUploadWidget().getImgUploadLayout() != null){
				editNoticeWidget.getImgUploadWidget().getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
				editNoticeWidget.getImgUploadWidget().showUploadDialog();
			}
		}
	}


	void showSetNoticeDialog(){

		LayoutInflater.from(this);

		// Each call builds a new AudioTextRecord. The old one's text, audio id and length are
		// saved first and loaded into the new one through setContent.
		if(editNoticeWidget != null){
			notice = editNoticeWidget.getText().toString();
			audioId = editNoticeWidget.getAudioId();
			audioLen = editNoticeWidget.getAudioLen();
		}

		editNoticeWidget = new AudioTextRecord(this);
		editNoticeWidget.initImgUploadWidget(this);
		editNoticeWidget.setInitInfo(new AudioTextRecord.InitParamInfo(ibg_udid  , "circle_notice" , true , false));
		editNoticeWidget.setContent(notice, audioId,  audioLen);

		MyAlertDialog noticeDialog = MyAlertDialog.getInstance(this);
		noticeDialog.setTitle("发布公告");
		noticeDialog.setView(editNoticeWidget);
		noticeDialog.setBtnLisenter("确定",1 ,new OnClickListener(){
			public void onClick(View v){
				// Reads the current text when tapped, so setNotice validates what is in the editor
				// at that moment.
				notice = editNoticeWidget.getText().toString();
				setNotice(notice);
			}
		});

		noticeDialog.setScrollViewCanScroll(true);
		noticeDialog.show();
	}

	void setNotice(String notice){
		// Anything shorter than two characters, such as "a", shows an alert and sends no request.
		if(notice == null || notice.length() < 2){
			new AlertDialog.Builder(this)
			.setMessage("公告内容过短，请重新输入。")
			.setNegativeButton("确定", null).create().show();
			return;
		}

		// Taps while a publish is in flight are ignored until mUpdateCheckResults clears bSeting.
		if(!bSeting){

			bSeting = true;

			// Audio id and length come from the live editor at send time, not from the saved
			// audioId and audioLen fields.
			String xid = editNoticeWidget.getAudioId();
			long xlen = editNoticeWidget.getAudioLen();

			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.set_circle_notice_url, new HttpAsynCallback(){
				public void dealWithData(JSONObject json){
					sendResultJson  = json;
					updateUiHandler.post(mUpdateCheckResults);
				}
			}, new Object[]{ "cid" , cid , "uid" , ibg_udid , "notice" ,  notice , "xid" , xid , "xlen" , xlen , "xkind" , "audio"});

		}
	}

	void dealWithSetNoticeResult(){
		JSONObject json = sendResultJson;
		try{
			// A null result or ret false shows a failure toast, with the server's msg appended
			// when a JSON object exists. A missing msg makes getString throw into the catch, so no
			// toast appears.
			if(json == null || !json.getBoolean("ret")){
				Toast.makeText(this, "发布失败！" + ( (json !=null)?("原因:" + json.getString("msg")):""), Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(this, "发布成功！", Toast.LENGTH_SHORT).show();
				if(editNoticeWidget != null){
				  // Clearing the editor means the next showSetNoticeDialog copies empty content
				  // instead of the notice just sent.
				  editNoticeWidget.setContent(null, null, 0);
				}

				// reInitPos is not called here, so the old rows stay visible until the new result
				// replaces the adapter.
				getCircleNotices();
			}
		}catch(Exception ex){
			MyLog.d(tag , "" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}



	private void getCircleNotices() {
		// Later calls return without effect until mUpdateNoticesResults clears bLoading.
		if (bLoading)
			return;

		bLoading = true;
		loading.setVisibility(View.VISIBLE);
		// The empty or error message stays hidden until the outcome is known.
		loadResultView.setVisibility(View.GONE);

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(R.string.get_circle_notices_url,
				new HttpAsynCallback() {
					public void dealWithData(JSONObject json) {
						retJson = json;
						updateUiHandler.post(mUpdateNoticesResults);
					}
				}, new Object[] {"cid" , cid , "begin" , 0  , "len" , 20});
	}

	void dealWithCircleNoticesResult() {
		JSONObject json = retJson;
		try{
			if(json != null && json.getBoolean("ret")){
				JSONArray list = json.getJSONArray("list");
				// An empty list shows loadResultView with whatever retText already holds.
				if(list != null && list.length() > 0 ){
					circleNoticeList = new ArrayList<CircleNoticeInfo>();
					int i = 0;
					for(i=0;i<list.length();++i){
						JSONObject tmp = list.getJSONObject(i);
						CircleNoticeInfo info = new CircleNoticeInfo();
						// These keys are required: if any is missing, getString throws into the
						// outer catch, and the whole batch is dropped without changing the views.
						info.nid = tmp.getString("nid");
						info.cid = cid;
						info.create_time = tmp.getLong("create_time");
						info.uid = tmp.getString("uid");
						info.name = tmp.getString("name");
						info.desc = tmp.getString("desc");
						info.email = tmp.getString("email");
						info.home_addr = tmp.getString("home_addr");
						info.phone = tmp.getString("phone");
						info.qq = tmp.getString("qq");
						info.notice = tmp.getString("notice");
						
						// Audio fields are optional and caught separately, so a notice without
						// them is still added. Fields read before the missing key keep their
						// values, and xlen stays 0 if it was not reached.
						try{
						info.xid = tmp.getString("xid");
						info.xlen = tmp.getLong("xlen");
						info.xkind = tmp.getString("xkind");
						}catch(Exception ex){
						  ex.printStackTrace();
						}
						
						circleNoticeList.add(info);
					}

					// A new adapter is built on each successful load, wrapping the list just
					// built.
					circleNoticeAdapter = new CircleNoticeAdapter(this , circleNoticeList);
					listView.setAdapter(circleNoticeAdapter);

					loadResultView.setVisibility(View.GONE);
				}
				else{
					loadResultView.setVisibility(View.VISIBLE);
				}
			}
			else{
				// optBoolean yields false when "not_have" is absent, which falls through to the
				// generic error text.
				if(json != null && json.optBoolean("not_have")){
					retText.setText("本通讯录尚无公告。");
				  loadResultView.setVisibility(View.VISIBLE);
				}
				else{
					// If msg is missing here, getString throws into the catch, and retText and the
					// result view stay as they were.
					String s = (json != null)? ("原因:" + json.getString("msg")):"";
				  retText.setText("无法获取公告纪录！" + s);
				  loadResultView.setVisibility(View.VISIBLE);
				}
			}

		}catch(Exception ex){
			MyLog.d(tag , "" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The pull header takes position 0. For example, a tap at position 1 maps to index 0, and
		// taps on the header are ignored by the bounds check.
		int i = position -1; //列表头占第 0 项
		if(circleNoticeList != null && i >= 0 && i < circleNoticeList.size()){
			CircleNoticeInfo info = circleNoticeList.get(i);
			setDialogUserInfoWidgetVal(info);
			
			if(userInfoDialog != null){
				userInfoDialog.show();
			}
			else{
				MyLog.d(tag ,"userInfoDialog is null!");
			}
		}
	}

	//用户联系信息
	void initNoticeInfoWidget(){
		// The dialog and its views are built once; setDialogUserInfoWidgetVal rebinds them for
		// each tapped notice.
		userCardInfoView = LayoutInflater.from(this).inflate(R.layout.circle_notice_info, null);
		nameText = (TextView)userCardInfoView.findViewById(R.id.name);
		phoneText = (TextView)userCardInfoView.findViewById(R.id.phone);
		shortNumText = (TextView)userCardInfoView.findViewById(R.id.short_num);
		qqText = (TextView)userCardInfoView.findViewById(R.id.qq);
		descText = (TextView)userCardInfoView.findViewById(R.id.desc);
		emailText = (TextView)userCardInfoView.findViewById(R.id.email);
		noticeText = (TextView)userCardInfoView.findViewById(R.id.notice);
		delOpView = userCardInfoView.findViewById(R.id.del_notice);
		audioPlay = (AudioPlayLayout)userCardInfoView.findViewById(R.id.audio_play);
		audioPlay.setVisibility(View.GONE);

		userInfoDialog = MyAlertDialog.getInstance(this);
		userInfoDialog.setTitle("查看公告");
		userInfoDialog.setView(userCardInfoView);

	}


	/**
	 * Every call replaces the name, button and delete listeners, so each captures the notice
	 * currently shown.
	 */
	void setDialogUserInfoWidgetVal(CircleNoticeInfo info){

		if(info != null){
			final CircleNoticeInfo tmpInfo = info;
			final CircleNoticeInfo noticeInfo = info;
			
			// The name is underlined because tapping it opens that user's home activity.
			nameText.setText(Html.fromHtml("<u>" + info.name + "</u>"));
			nameText.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent i = new Intent(CircleNoticeActivity.this , LbbsUserHomeActivity.class);
					i.putExtra("uid" , tmpInfo.uid);
					i.putExtra("name" , tmpInfo.name);
					i.putExtra("tx_id" , "0");
					startActivity(i);
				}
			});
			
			userInfoDialog.setBtnLisenter("私信" ,1,  new OnClickListener(){
				public void onClick(View v){
					Intent i = new Intent(CircleNoticeActivity.this , UserMsgActivity.class);
					i.putExtra("uid" , tmpInfo.uid);
					i.putExtra("tx_id" , "0");
					i.putExtra("name" , tmpInfo.name);
					startActivity(i);
				}
			}).setBtnLisenter("短信" , 2, new OnClickListener(){
				public void onClick(View v){
					//调用系统短信软件预编辑
					  String body="";
					  // Opens the system SMS composer addressed to the poster's phone, with an
					  // empty body.
					  Intent i = new Intent(Intent.ACTION_SENDTO , Uri.fromParts("smsto","" + tmpInfo.phone,null));
					  i.putExtra("sms_body", body);
					  startActivity(i);
				}
			});
			delOpView.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					new AlertDialog.Builder(CircleNoticeActivity.this)
					.setTitle("确定删除该公告？")
					.setMessage("删除该公告，别人将查看不到该公告内容！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The info dialog is dismissed before the delete request is sent.
							userInfoDialog.dismiss();
							delNotice(noticeInfo.nid);
						}
					})
					.setNegativeButton("取消" , null).create().show();
				}
			});
			// Only flags 0 and 1 make the delete control visible; otherwise its visibility is left
			// as the layout defines it.
			if(flag == 1 | flag == 0){
				delOpView.setVisibility(View.VISIBLE);
			}

			// Concatenating with "" turns a null field into the text "null" instead of passing
			// null to setText.
			qqText.setText("" + info.qq);
			descText.setText("" + info.desc);
			emailText.setText("" + info.email);
			noticeText.setText("" + info.notice);

			audioPlay.setAudioInfo(info.xid, info.xlen);
			// The player is shown only when setAudioInfo leaves it initialised, and hidden
			// otherwise, so a notice without audio never shows the previous notice's player.
			if(audioPlay.isInit()){
				audioPlay.setVisibility(View.VISIBLE);
			}
			else{
				audioPlay.setVisibility(View.GONE);
			}

		}
	}


	void delNotice(String nid){
		// Repeat delete confirmations are ignored until mUpdateDelResults clears bDelLoading.
		if(!bDelLoading){
			bDelLoading = true;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.del_circle_notice_url, 
					new HttpAsynCallback(){
				        public void dealWithData(JSONObject json){
				        	delResultJson = json;
							updateUiHandler.post(mUpdateDelResults);
				        }
			        }, new Object[]{"nid" , nid , "cid" , cid , "uid" , ibg_udid});
		}
	}

	void dealWithDelResult(){
		JSONObject json = delResultJson;

		try{
			// On success the list is emptied and reloaded. On failure a toast is shown, and a
			// missing msg skips the toast through the catch.
			if(json != null && json.getBoolean("ret")){
				Toast.makeText(this, "删除成功！", Toast.LENGTH_SHORT).show();
				reInitPos();
				getCircleNotices();
			}
			else{
				Toast.makeText(this, "删除失败！" + ((json != null)?("原因：" + json.getString("msg")):"") , Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){
			MyLog.d(tag , "" + ex.getLocalizedMessage());
		}
	}

}
