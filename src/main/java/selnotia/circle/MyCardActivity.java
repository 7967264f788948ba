/*
 * Shows and edits the signed-in user's contact card. onCreate first fills the text fields from a
 * cached JSON copy, then requests a fresh copy from the server and checks that the user is logged
 * in. Server replies go through HttpAsyn callbacks that store the JSON in a field and post a
 * Runnable to updateUiHandler, so the result handlers run on the activity's thread. Saving reads
 * the fields, validates them in a fixed order and posts them back. A successful save returns
 * RESULT_OK and closes the screen.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;
import selnotia.util.UserCardFormat;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class MyCardActivity extends SelnotiaBaseActivity {

	public static String tag = "MyCardActivity-TAG";
	/**
	 * Card values shared by setWidgetVal, which fills them from JSON, getAndCheckWidgetVal, which
	 * reads them back from the widgets, and saveMyCardInfo, which sends them.
	 */
	String name = null;
	String phone = null;
	String short_num = null;
	String qq = null;
	String email = null;
	String home_addr = null;
	String desc = null;
	
	EditText nameText;
	EditText phoneText;
	EditText shortNumText;
	EditText qqText;
	EditText emailText;
	EditText homeAddrText;
	EditText descText;
	
	View saveCardView = null;

	/**
	 * Set from the "user_start" intent extra; when true, onCreate swaps the bg_area background for
	 * the white drawable.
	 */
	boolean bUserStart = false;

	TitleLayout titleLayout = null;

	View.OnClickListener onRefreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			queryMyCardInfo();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features requested before setContentView, so both requests
		// come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_card);

		bUserStart = getIntent().getBooleanExtra("user_start", false);
		if (bUserStart) {
			View view = findViewById(R.id.bg_area);
			view.setBackgroundResource(R.drawable.white);
		}

		initTitleArea();

		initWidget();

		// The cached card is shown at once, then replaced when the network reply arrives in
		// dealWithCardInfo.
		initCardInfoFromCache();
		queryMyCardInfo();
		checkLogined();
	}

	void initTitleArea() {
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("我的名片");
		titleLayout.setRefreshListener(onRefreshListener);
		titleLayout.setVisiable(true, false, true);
	}

	void initWidget() {
		nameText = (EditText) findViewById(R.id.name);
		phoneText = (EditText) findViewById(R.id.phone);
		shortNumText = (EditText) findViewById(R.id.short_num);
		qqText = (EditText) findViewById(R.id.qq);
		emailText = (EditText) findViewById(R.id.email);
		homeAddrText = (EditText) findViewById(R.id.home_addr);
		descText = (EditText) findViewById(R.id.desc);

		saveCardView = findViewById(R.id.save_mycard);
		saveCardView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveMyCardInfo();
			}
		});
	}

	/**
	 * Treats the user as logged in only when the stored "login_phone" value exists and equals
	 * ibg_udid. Otherwise it shows a dialog whose button opens UserLoginActivity for a result with
	 * request code 1. It returns false in that case, which lets saveMyCardInfo stop before
	 * validating.
	 */
	boolean checkLogined()
	{
        boolean ret = true;
        String udid = db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        
        MyLog.d(tag,"udid:"+udid+" ibg_udid:"+ibg_udid);
        if(udid == null || udid.equals(ibg_udid) == false )
        {
        	ret = false;
    		MyAlertDialog dialog = MyAlertDialog.getInstance(this);
    		dialog.setTitle("请先登录帐号");
    		dialog.setMessage(getResources().getString(R.string.not_login_info2));
    		dialog.setBtnLisenter("确定", 1,
    				new View.OnClickListener() {
    					public void onClick(View v) {
    						Intent intent = new Intent(MyCardActivity.this,
    								UserLoginActivity.class);
    						startActivityForResult(intent, 1);
    					}
    				});
    		dialog.show();
        }
        return ret;
	}
	
	/**
	 * Reads the same "mycard_info:" + ibg_udid key that dealWithCardInfo writes. Unparseable JSON
	 * is only logged, leaving the fields empty.
	 */
	void initCardInfoFromCache() {
		String json_str = db_handler
				.queryOnlyValue("mycard_info:" + ibg_udid);
		if (json_str != null) {
			try {
				JSONObject json = new JSONObject(json_str);
				setWidgetVal(json);
			} catch (Exception ex) {
				MyLog.d(tag, "" + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * getString throws on the first missing key, so the fields read before it take new values and
	 * the rest keep their previous values. For example, a reply without "qq" updates name, phone
	 * and short_num but leaves qq, email, home_addr and desc unchanged. Any field still null then
	 * becomes "" before being shown.
	 */
	void setWidgetVal(JSONObject cardInfoJSOn) {
		JSONObject json = cardInfoJSOn;

		if (json != null) {

			try {
				name = json.getString("name");
				phone = json.getString("phone");
				short_num = json.getString("short_num");
				qq = json.getString("qq");
				email = json.getString("email");
				home_addr = json.getString("home_addr");
				desc = json.getString("desc");
			} catch (Exception ex) {
				MyLog.d(tag, "" + ex.getLocalizedMessage());
			}
			name = name == null ? "" : name;
			phone = phone == null ? "" : phone;
			short_num = short_num == null ? "" : short_num;
			qq = qq == null ? "" : qq;
			email = email == null ? "" : email;
			home_addr = home_addr == null ? "" : home_addr;
			desc = desc == null ? "" : desc;

			nameText.setText("" + name);
			phoneText.setText("" + phone);
			shortNumText.setText("" + short_num);
			qqText.setText("" + qq);
			emailText.setText("" + email);
			homeAddrText.setText("" + home_addr);
			descText.setText("" + desc);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which shows its own dialog and makes the
	 * method return false. For example, a one-character name never reaches the phone check.
	 */
	boolean getAndCheckWidgetVal() {

		boolean ret = true;
		name = nameText.getText().toString();
		phone = phoneText.getText().toString();
		qq = qqText.getText().toString();
		short_num = shortNumText.getText().toString();
		email = emailText.getText().toString();
		home_addr = homeAddrText.getText().toString();
		desc = descText.getText().toString();

		if (name == null || name.length() < 2) {
			new AlertDialog.Builder(this).setTitle("输入的名字过短")
					.setMessage("需为2个字符以上！")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (UserCardFormat.checkName(name) == false) {
			new AlertDialog.Builder(this).setTitle("输入的名字过长")
					.setMessage("需为32字符以内！").setPositiveButton("确定", null)
					.create().show();

			ret = false;
		} else if (phone == null || phone.equals("")) {
			new AlertDialog.Builder(this).setTitle("手机号码不能为空")
					.setMessage("请重新输入，手机号码为11位数字")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (UserCardFormat.checkPhone(phone) == false) {
			new AlertDialog.Builder(this).setTitle("手机号码格式不正确")
					.setMessage("请重新输入，手机号码为11位数字")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if ((short_num = (short_num != null && short_num.equals("") ? null : short_num)) != null
				&& short_num.length() > 0
				&& !UserCardFormat.checkShortNum(short_num)) {
			// an empty short number is stored as null and skips the check
			new AlertDialog.Builder(this).setTitle("短号格式不正确")
					.setMessage("请重新输入，应该为3-12位数字！")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (UserCardFormat.checkQQ(qq) == false) {
			new AlertDialog.Builder(this).setTitle("QQ号码格式不正确")
					.setMessage("请重新输入，应该为5位以上的整数！")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (email == null || email.equals("")) {
			new AlertDialog.Builder(this).setTitle("电子邮箱不能为空")
					.setMessage("请重新输入，格式为：XX@YY.ZZ")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (UserCardFormat.checkEmail(email) == false) {
			new AlertDialog.Builder(this).setTitle("输入的邮箱格式不正确")
					.setMessage("请重新输入，格式为：XX@YY.ZZ")
					.setPositiveButton("确定", null).create().show();

			ret = false;
		} else if (home_addr == null || home_addr.equals("")) {
			new AlertDialog.Builder(this).setTitle("家乡不能为空")
					.setMessage("请重新输入您的家乡地址！")
					.setPositiveButton("确定", null).create().show();

			ret = false;

		} else if (UserCardFormat.checkHomeAddress(home_addr) == false) {
			new AlertDialog.Builder(this).setTitle("家乡地址输入过长")
					.setMessage("地址长度限制在128个字符以内，请重新输入！")
					.setPositiveButton("确定", null).create().show();
			ret = false;
		} else if (desc == null || desc.length() <= 0 || desc.equals("")) {
			new AlertDialog.Builder(this).setTitle("个人介绍不能为空")
					.setMessage("别害羞，介绍一下自己！")
					.setPositiveButton("确定", null).create().show();
			ret = false;
		}
		return ret;
	}

	/**
	 * Handoff slot: the HTTP callback stores the reply here and mUpdateMyCardResults reads it on
	 * the handler's thread.
	 */
	JSONObject cardInfojson = null;

	void dealWithCardInfo() {
		JSONObject json = cardInfojson;
		try {
			// A reply counts as good only when its "ret" flag is true. Only then is it cached and
			// shown. If a failed reply has no "msg" key, getString throws and the error is logged
			// instead of shown as a toast.
			if (json != null && json.getBoolean("ret")) {
				db_handler
						.forceSaveKeyValue("mycard_info:"
								+ ibg_udid, json.toString(), "");
				setWidgetVal(json);
			} else {
				// 获取用户名片信息失败
				Toast.makeText(
						this,
						"无法获取我的名片信息！"
								+ ((json != null) ? "原因："
										+ json.getString("msg") : ""),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}

	boolean bLoadingCardInfo = false;

	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the activity,
	 * where widget updates are allowed.
	 */
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateMyCardResults = new Runnable() {
		public void run() {
			bLoadingCardInfo = false;
			dealWithCardInfo();
		}
	};

	public void queryMyCardInfo() {

		if (bLoadingCardInfo) {
			bLoadingCardInfo = true;
		}
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// Arguments are passed as alternating key/value entries, here the single "uid" key.
		asyn.getJsonByPostFunc(R.string.query_card_info_url,
				new HttpAsynCallback() {
					public void dealWithData(JSONObject result) {
						cardInfojson = result;
						updateUiHandler.post(mUpdateMyCardResults);
					}
				}, new Object[] { "uid", ibg_udid });
	}
	
	boolean bSaveCarding = false;
	JSONObject saveCardResultJson = null;
	/**
	 * bSaveCarding blocks a second request while one is in flight. It is cleared only in the
	 * posted Runnable, after the reply arrives.
	 */
	public void saveMyCardInfo() {
		// Short-circuit order matters. Validation dialogs appear only for a logged-in user, and a
		// failed login check shows only the login dialog.
		if( checkLogined() && getAndCheckWidgetVal() && bSaveCarding == false )
		{
			bSaveCarding = true;
			// Repeats the empty-to-null rule so an empty short number is sent as null, not as an
			// empty string.
			short_num = (short_num != null && short_num.length() == 0)?null:short_num;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.save_card_info_url,
				new HttpAsynCallback()
				{
					@Override
					public void dealWithData(JSONObject result) {
						saveCardResultJson = result;
						
						updateUiHandler.post(new Runnable() {

							@Override
							public void run() {
								bSaveCarding = false;
								dealWithSaveResult();
							}
						});
					}
			}, 
				new Object[] { 
									"uid", ibg_udid, 
									"name", name,
									"qq",qq,
									"phone",phone,
									"short_num",short_num,
									"email",email,
									"home_addr",home_addr,
									"desc",desc
							});
		}
	}

	/**
	 * On failure it shows the server's "msg" when there is a reply, and only a generic message
	 * when the reply is null. On success it hands the original intent back with RESULT_OK and
	 * finishes, so the caller sees the save through its result.
	 */
	void dealWithSaveResult() {
		JSONObject json = saveCardResultJson;
		try {
			if (json == null || !json.getBoolean("ret")) {
				// 保存我的名片失败
				Toast.makeText(
						this,
						"保存名片失败！"
								+ ((json != null) ? "原因："
										+ json.getString("msg") : ""),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 保存我的名片成功
				Toast.makeText(
						this,
						"保存名片成功！",
						Toast.LENGTH_SHORT).show();
				Intent i = getIntent();
				setResult(RESULT_OK, i);
				finish();
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}
}
