/*
 * Links the current user to a shop account by posting a numeric shop account and a hashed password
 * to the server. The bind button, the refresh view and the title bar's refresh button all call
 * bindShop. It validates input through checkInput, then blocks repeat requests with bLoading while
 * HttpAsyn runs. The callback stores the reply in retJson and posts mUpdateResults, which runs
 * dealResult, clears bLoading and hides the loading view. Success returns bind_success=true to the
 * caller and closes the screen, while failure shows the server's message.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.Md5Tool;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;

import org.json.JSONObject;

public class UserBindShopActivity extends SelnotiaBaseActivity {

	public String tag = "UserBindShopActivity-TAG";

	Button bindBtn;
	TextView userText;
	TextView pwdText;
	String user;
	String pwd;
	View shopInfoArea = null;
	SelnotiaDb selnotiaDb = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	/**
	 * Set in bindShop and cleared only in mUpdateResults, so a second tap during a request does
	 * nothing.
	 */
	boolean bLoading = false;
	JSONObject retJson = null;
	
	final Handler updateUiHandler = new Handler(); 
	/**
	 * The loading view is hidden here whatever dealResult did.
	 */
	final Runnable mUpdateResults = new Runnable(){
		public void run()
		{
			dealResult();

			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls have to stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.user_bind_shop);

		initWidget();
		initTitleArea();
	}

	void initWidget(){
		userText = (TextView)findViewById(R.id.user);
		pwdText = (TextView)findViewById(R.id.pwd);
		bindBtn = (Button)findViewById(R.id.bind_btn);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				bindShop();
			}
		});

		bindBtn.setOnClickListener( new View.OnClickListener(){
			public void onClick(View arg0){
				bindShop();
			}
		});

		// Opens ImShopActivity without expecting a result back.
		shopInfoArea = (View)findViewById(R.id.shop_info_area);
		shopInfoArea.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(UserBindShopActivity.this, ImShopActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * title_area, ret_btn and inner_title are null-checked, but refresh_list is not, so the layout
	 * must contain it.
	 */
	void initTitleArea(){
		View titleAreaView = (View)findViewById(R.id.title_area);
		if(titleAreaView != null){
			titleAreaView.setVisibility(View.VISIBLE);
		}

		View retBtn = findViewById(R.id.ret_btn);
		TextView titleText = (TextView)findViewById(R.id.inner_title);
		if(titleText != null){
			titleText.setText("绑定我的商铺");
		}

		if(retBtn != null ){
			retBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v ){
					finish();
				}
			});
		}

		View refreshListBtn = (View)findViewById(R.id.refresh_list);
		refreshListBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				bindShop();
			}
		});

	}

	/**
	 * Copies the field text into user and pwd, which bindShop sends next. The account must pass
	 * MyFormat.isNumber and the password PhoneUserFormat.checkPwd. The first failure shows a
	 * dialog and returns false.
	 */
	boolean checkInput(){
		user = userText.getText().toString();
		pwd = pwdText.getText().toString();

		if(	user == null || !MyFormat.isNumber(user) ){
			new AlertDialog.Builder(this).setMessage("输入的商铺帐号格式不正确，请输入数字帐号（商铺ID/手机号码）！")
			.setPositiveButton("确定", null).create().show();
			return false;
		}

		if(	pwd == null || !PhoneUserFormat.checkPwd(pwd) ){
			new AlertDialog.Builder(this).setMessage("密码格式不正确！")
			.setPositiveButton("确定", null).create().show();
			return false;
		}

		return true;
		
	}

	void bindShop(){

		// Validation runs before the bLoading check, so bad input still shows its dialog while a
		// request is pending.
		if( !checkInput() ) return;

		if( bLoading == true ){
			return;
		}
		bLoading = true;

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		String url = httpUtil.getUrl(R.string.user_bind_shop_url);
	
		MyLog.d(tag,"url:"+url);
		
		HttpAsyn asyn = new HttpAsyn(db_handler);

		// The password is sent as Md5Tool.md5_32bits(pwd), and ibg_udid goes as uid.
		asyn.getJsonByPostFunc(url, new HttpAsynCallback(){
			public void dealWithData(JSONObject json){
				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}
		}, "user",user,"pwd",Md5Tool.md5_32bits(pwd),"uid",ibg_udid);
	}

	/**
	 * Works on a local copy of retJson. A null reply gives "绑定失败！" with no reason, while ret=false
	 * appends the server's msg. A missing msg key throws and only prints the stack trace.
	 */
	void dealResult() {
		JSONObject json = retJson;
		try{
			if(json != null && json.getBoolean("ret") ){
				Toast.makeText(this, "绑定成功.", Toast.LENGTH_LONG).show();
				loading.setVisibility(View.GONE);
				//返回
				Intent i = new Intent();
				i.putExtra("bind_success", true);
				// Result code 0 is used for success as well, so callers must read the bind_success
				// extra to tell the cases apart.
				setResult(0, i);
				finish();
			}else{
				String s = ( json != null ? "原因:" + json.getString("msg") : "" );
				retText.setText("绑定失败！"+s );
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
