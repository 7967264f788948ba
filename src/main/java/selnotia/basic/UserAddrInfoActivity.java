/*
 * Collects a delivery contact's name, phone and address and saves them on the server. onCreate
 * reads GPS coordinates from the application object, prefills name and phone from local storage,
 * and wires the submit, cancel and retry controls. modUserAddressInfo validates the input and
 * posts it asynchronously; the callback stores the reply in retJson and posts mUpdateResults to a
 * handler, so dealWithRetData runs on the UI thread. On success the values are cached locally and
 * the activity finishes with result 0; cancel finishes with result 1.
 */
package selnotia.basic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;

import org.json.JSONObject;

public class UserAddrInfoActivity extends SelnotiaBaseActivity {
	
	protected TextView userNameText, userPhoneText;
    protected TextView userAddressText;
    
    
    protected String userName;
    protected String userPhone;
    protected String userAddress;
    
	protected SelnotiaDb selnotiaDb = null;
	protected Intent intent = null;
	
	double gps_lng = 0;
	double gps_lat = 0;
	
	SelnotiaApplication app = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	/**
	 * Guards against overlapping submissions; set in modUserAddressInfo and cleared only after
	 * dealWithRetData has run.
	 */
	boolean bLoading = false;
	
	JSONObject retJson = null;
	final Handler updateUiHandler = new Handler();
	/**
	 * Runs through updateUiHandler, which is created with the activity, so the view changes in
	 * dealWithRetData happen on the UI thread wherever the HTTP callback is invoked.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {

			dealWithRetData();

			bLoading = false;
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_addr_info);
		
		app = (SelnotiaApplication) getApplication();
		if(app != null){
			
			gps_lng = (Double) app.get("gps_lng");
			gps_lat = (Double) app.get("gps_lat");
		}

		selnotiaDb = new SelnotiaDb(this);
		intent = getIntent();

		initWidget();

		getUserInfoOldValue();

		bindButtonListener();

	}
	
	void initWidget(){
		
		userNameText = (TextView) findViewById(R.id.chenghu);
		userPhoneText = (TextView) findViewById(R.id.phone);
		userAddressText = (TextView) findViewById(R.id.address);
		
		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);

		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		loadResultView.setVisibility(View.GONE);

		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		// The retry control resubmits the current field values through the same path as the submit
		// button.
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				modUserAddressInfo();

			}

		});
	}

	void getUserInfoOldValue(){
			
		userName = selnotiaDb.queryOnlyValue("user-name");
		userPhone = selnotiaDb.queryOnlyValue("user-phone");
		userAddress = selnotiaDb.queryOnlyValue("user-address");
			
		// The address is reset to empty after the lookup, so that field always starts blank while
		// name and phone are prefilled.
		userAddress = "";
		
		userName = (userName == null) ? "" : userName;
		userPhone = (userPhone == null) ? "" : userPhone;
		
		userNameText.setText(userName);
		userPhoneText.setText(userPhone);
		userAddressText.setText("");

	}
	
	void bindButtonListener() {

		Button setBtn = (Button) findViewById(R.id.mod);
		Button cancelBtn = (Button) findViewById(R.id.cancel);

		setBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				modUserAddressInfo();
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent();
				// edit false tells the caller nothing was saved, and result code 1 separates
				// cancel from the 0 sent on success.
				i.putExtra("edit", false);

				UserAddrInfoActivity.this.setResult(1, i);

				finish();
			}

		});

	}
	
	boolean checkUserAddressInfo(){
		
		userName = userNameText.getText().toString();
		userPhone = userPhoneText.getText().toString();
		
		userPhone = (userPhone != null) ? userPhone.trim():userPhone;
		
		userAddress = userAddressText.getText().toString();
		
		// Example: a one-character name such as "李" fails and two characters pass; checks stop at
		// the first failure, so only one toast is shown.
		if (userName == null || userName.length() < 2) {

			Toast.makeText(this, "错误的称呼", Toast.LENGTH_SHORT).show();

			return false;
		}
		
		if (userPhone == null || !PhoneUserFormat.checkPhone(userPhone)) {

			Toast.makeText(this, "错误的电话号码", Toast.LENGTH_SHORT).show();

			return false;
		}
		
		// The address must have at least three characters, counted as typed without trimming.
		if (userAddress == null || userAddress.length() < 3) {

			Toast.makeText(this, "错误的地址信息", Toast.LENGTH_SHORT).show();

			return false;
		}
		
		return true;
	}

	void dealWithRetData() {

		try {

			if (retJson != null && retJson.getBoolean("ret")) {

				// Cached under "p-" keys, separate from the "user-" keys read in
				// getUserInfoOldValue; a missing "addr_id" throws, which skips the toast and
				// finish.
				selnotiaDb.forceSaveKeyValue("p-user-name",
						userName, "");

				selnotiaDb.forceSaveKeyValue("p-user-phone",
						userPhone, "");

				selnotiaDb.forceSaveKeyValue("p-user-address",
						userAddress, "");
				
				
				selnotiaDb.forceSaveKeyValue("p-user-addrid",
						retJson.getString("addr_id"), "");

				Toast.makeText(this, "新增收货人地址成功", Toast.LENGTH_SHORT).show();

				Intent i = new Intent();
				i.putExtra("edit", true);

				UserAddrInfoActivity.this.setResult(0, i);
				
				finish();

			} else {

				String msg = (retJson != null) ? "原因：" + retJson.getString("msg")
						: "";

				retText.setText("保存收货人地址信息失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}

			// Reached on both success and failure, but skipped when a JSON key is missing, because
			// the exception jumps to the catch.
			loading.setVisibility(View.GONE);

		} catch (Exception ex) {

			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

	}
	
	boolean modUserAddressInfo(){
		
		// Validation runs before the bLoading check, so a tap during a request may still show a
		// toast but sends nothing.
		if(!checkUserAddressInfo() 
				|| bLoading){

			return false;
		}
		
		bLoading = true;
		loading.setVisibility(View.VISIBLE);

		String url = httpUtil.getUrl(R.string.save_user_addr_url);

		HttpAsyn asyn = new HttpAsyn(db_handler);

		HttpAsynCallback callback = new HttpAsynCallback() {

			@Override
			public void dealWithData(JSONObject json) {

				retJson = json;
				updateUiHandler.post(mUpdateResults);
			}
		};

		// Parameters are alternating name and value pairs; the GPS values stay 0 when the
		// application object is null.
		asyn.getJsonByPostFunc(url, callback, new Object[] { "phone_uid",
				ibg_udid, "name", userName,"phone", userPhone, "address", userAddress,
				"gps_lat", gps_lat, "gps_lng", gps_lng });
		
		
		return true;
	}
}
