/*
 * Shows the signed-in user's contact card in seven text fields, fetching it when the screen opens
 * and when either title bar's refresh control is used. requestDate posts the uid read from shared
 * preferences and, when ret is true, copies the returned name, phone, short number, QQ, email,
 * home address and description into the fields. saveDate first runs getAndCheckWidgetVal, which
 * stops at the first invalid field and shows a one-button dialog. It then posts all seven field
 * texts with the uid and closes the screen once the server answers ret true.
 */
package com.eltevio.seldefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.util.UserCardFormat;
import selnotia.widget.TitleLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardActivity extends Activity
{
	private final String tag = "MyCardActivity";
	
	//总头部
	TitleLayout titleLayout = null;
	
	//私有成员变量
	private String uid;
	private String sessionId;
	/**
	 * One client is reused for both the query and the save request.
	 */
	private WHttpUtils httpUtils;
	/**
	 * Params for requestDate and saveDate; each request replaces it with a fresh object.
	 */
	private WRequestParams params;
	private SelnotiaDb db_handler;
	
	//控件
	EditText nameText;
	EditText phoneText;
	EditText shortNumText;
	EditText qqText;
	EditText emailText;
	EditText homeAddrText;
	EditText descText;
	
	/**
	 * Snapshots of the field texts, refreshed by each getAndCheckWidgetVal call; only shortNum is
	 * altered after reading, set to null when empty.
	 */
	String name = null;
	String phone = null;
	String shortNum = null;
	String qq = null;
	String email = null;
	String homeAddr = null;
	String desc = null;
	
	View saveCardView = null;
	
	/**
	 * Set from the user_start intent extra; when true, the background area is switched to the
	 * white drawable.
	 */
	boolean bUserStart = false;
	
	/*///////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity Event
	*////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws at this call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.my_card);
		
		//功能句柄
		db_handler =  new SelnotiaDb(this);
		
		httpUtils = new WHttpUtils();
		params = new WRequestParams();
		
		//我的ID
		uid = SharedPrefUtils.getInstance().getsUdid();
		sessionId = SharedPrefUtils.getInstance().getsId();
		
		bUserStart = getIntent().getBooleanExtra("user_start", false);
		
		if(bUserStart)
			findViewById(R.id.bg_area).setBackgroundResource(R.drawable.white);
		
		initTitleArea();
		initWidget();

		// The fields must be looked up before this call, since its callback writes straight into
		// them.
		requestDate();
	}
	
	/*/////////////////////////////////////////////////////////////////////////////////////////////////////////
	 // 「顶部区域」的控件事件集合
	/////////////////////////////////////////////////////////////////////////////////////////////////////////*/
	View.OnClickListener onRefreshListener = new View.OnClickListener() 
	{
		// Wired to the TitleLayout's refresh control and reloads the card, overwriting any unsaved
		// edits in the fields.
		@Override
		public void onClick(View v) 
		{
			requestDate();
		}
	};
	
	void initTitleArea()
	{	
		CustomTitleLayout customTitleLayout= (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		customTitleLayout.setTitleText("我的名片");
		customTitleLayout.setRightBtnDrawable(R.drawable.head_refresh);
		// The custom title bar's right button gets the same reload action as the older title bar
		// below.
		customTitleLayout.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDate();
			}
		});
		titleLayout = (TitleLayout)this.findViewById(R.id.title_area);
		titleLayout.setTitle("我的名片");
		titleLayout.setRefreshListener(onRefreshListener);
		titleLayout.setVisiable(true, false, true);
	}
	
	/*/////////////////////////////////////////////////////////////////////////////////////////////////////
	// 「底部保存」的控件事件集合
	/////////////////////////////////////////////////////////////////////////////////////////////////////*/
	void initWidget()
	{
		nameText = (EditText)findViewById(R.id.name);		
		phoneText = (EditText)findViewById(R.id.phone);
		shortNumText = (EditText)findViewById(R.id.short_num);
		qqText = (EditText)findViewById(R.id.qq);  
		emailText = (EditText)findViewById(R.id.email);
		homeAddrText = (EditText)findViewById(R.id.home_addr);     
		descText = (EditText)findViewById(R.id.desc);
		
		saveCardView = findViewById(R.id.save_mycard);
		
		saveCardView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				saveDate();
			}
		});
		
	}
	private void requestDate(){
		String myCard_url = UrlApi.getUrl(this, R.string.query_card_info_url);
		params = new WRequestParams();
		params.addBodyParameter("uid", uid);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, myCard_url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException e, String s) {
				Toast.makeText(MyCardActivity.this,"网络访问失败，原因："+s,Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
		
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseInfo.result);
					// Fields are filled in order; getString throws on the first missing key, so
					// later fields keep their old text and the exception is only printed.
					if (jsonObject!=null&&jsonObject.getBoolean("ret")){
						nameText.setText(jsonObject.getString("name"));
						phoneText.setText(jsonObject.getString("phone"));
						shortNumText.setText(jsonObject.getString("short_num"));
						qqText.setText(jsonObject.getString("qq"));
						emailText.setText(jsonObject.getString("email"));
						homeAddrText.setText(jsonObject.getString("home_addr"));
						descText.setText(jsonObject.getString("desc"));

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	private void saveDate(){
		boolean b = getAndCheckWidgetVal();     //检查所有输入框,b为true为输入信息符合实际要求，可以提交服务器
		if(b==true){
			String myCard_url = UrlApi.getUrl(this, R.string.save_card_info_url);
			params = new WRequestParams();
			// Body values are read again from the EditTexts, not from the snapshot fields that
			// validation filled.
			params.addBodyParameter("uid",uid,"name", nameText.getText().toString(),"qq",qqText.getText().toString()
					,"phone",phoneText.getText().toString(),"short_num",shortNumText.getText().toString(),"email",emailText.getText().toString()
					,"home_addr",homeAddrText.getText().toString(),"desc",descText.getText().toString());
			
			httpUtils.send(WHttpRequest.WHttpMethod.POST, myCard_url, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(WHttpException e, String s) {
					Toast.makeText(MyCardActivity.this, "网络访问失败，原因："+s, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JSONObject jsonObject;
					try
					{
						jsonObject = new JSONObject(responseInfo.result);
						if(jsonObject!=null&&jsonObject.getBoolean("ret")){
							// The screen closes only on ret true; a false ret leaves it open and
							// shows no message.
							finish();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	/*///////////////////////////////////////////////////////////////////////////////////////////////////
	// Check Widget Method
	*////////////////////////////////////////////////////////////////////////////////////////////////////
	boolean getAndCheckWidgetVal()
	{
		name = nameText.getText().toString();  //名字
		phone = phoneText.getText().toString();  //电话
		qq = qqText.getText().toString();  //qq
		shortNum = shortNumText.getText().toString(); //短号
		email = emailText.getText().toString(); //邮箱
		homeAddr = homeAddrText.getText().toString(); // 家乡
		desc = descText.getText().toString(); //个人介绍
		
		// Checks run in field order and each failure returns at once, so only the first problem is
		// reported; a one-character name fails here before checkName is consulted.
		if(name==null || name.length()<2)
		{
			new AlertDialog.Builder(this)
			.setTitle("输入的名字过短")
			.setMessage("需为2个字符以上！")
			.setPositiveButton("确定", null )
			.create().show();
			
			return false;
		}
		
		// The upper bound on name length is decided by UserCardFormat.checkName; the dialog gives
		// it as 32 characters.
		if(UserCardFormat.checkName(name)==false){
			new AlertDialog.Builder(this)
			.setTitle("输入的名字过长")
			.setMessage("需为32字符以内！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		// An empty phone gets its own message before the format check runs.
		if(phone==null||phone.equals(""))
		{
			new AlertDialog.Builder(this)
			.setTitle("手机号码不能为空")
			.setMessage("请重新输入，手机号码为11位数字")
			.setPositiveButton("确定", null )
			.create().show();
			
			return false;
		}
		
		if(UserCardFormat.checkPhone(phone)==false)
		{
			new AlertDialog.Builder(this)
			.setTitle("手机号码格式不正确")
			.setMessage("请重新输入，手机号码为11位数字")
			.setPositiveButton("确定", null )
			.create().show();
			
			return false;
		}
		
		// The short number is optional: an empty entry becomes null, so the format check below is
		// skipped.
		if(shortNum!=null && shortNum.equals(""))
			shortNum=null;
		
		if(shortNum!=null && shortNum.length()>0 && UserCardFormat.checkShortNum(shortNum)==false)
		{
			new AlertDialog.Builder(this)
			.setTitle("短号格式不正确")
			.setMessage("请重新输入，应该为3-12位数字！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		// QQ has no emptiness check of its own, so whether an empty QQ passes depends on checkQQ
		// alone.
		if(UserCardFormat.checkQQ(qq)==false)
		{
			new AlertDialog.Builder(this)
			.setTitle("QQ号码格式不正确")
			.setMessage("请重新输入，应该为5位以上的整数！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		// Unlike QQ, email is mandatory, and empty text is rejected before the format check.
		if(email==null || email.equals(""))
		{
			new AlertDialog.Builder(this)
			.setTitle("电子邮箱不能为空")
			.setMessage("请重新输入，格式为：XX@YY.ZZ")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		if(UserCardFormat.checkEmail(email)==false)
		{
			new AlertDialog.Builder(this)
			.setTitle("输入的邮箱格式不正确")
			.setMessage("请重新输入，格式为：XX@YY.ZZ")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}

		// Home address is required; checkHomeAddress then bounds its length, which the dialog
		// gives as 128 characters.
		if(homeAddr==null || homeAddr.equals(""))
		{
			new AlertDialog.Builder(this)
			.setTitle("家乡不能为空")
			.setMessage("请重新输入您的家乡地址！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		if(UserCardFormat.checkHomeAddress(homeAddr)==false)
		{
			new AlertDialog.Builder(this)
			.setTitle("家乡地址输入过长")
			.setMessage("地址长度限制在128个字符以内，请重新输入！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		// The description only has to be non-empty; no length limit is applied here.
		if(desc==null || desc.length()<=0|| desc.equals(""))
		{
			new AlertDialog.Builder(this)
			.setTitle("个人介绍不能为空")
			.setMessage("别害羞，介绍一下自己！")
			.setPositiveButton("确定", null)
			.create().show();
			
			return false;
		}
		
		// Reached only when every required field is present and every format check has passed.
		return true;
	}
}
