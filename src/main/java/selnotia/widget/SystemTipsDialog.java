/*
 * Shows a server-provided notice in a cancelable dialog with scrolling turned on. getTips
 * registers the dialog as its own NetApi listener and posts the last saved notice version.
 * updateUi then reads the JSON reply, shows its title and content through showTips, and may store
 * the reply's version in SharedSaveUtil so the next request sends it.
 */
package selnotia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.eltevio.seldefen.UrlApi;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;

import org.json.JSONObject;

public class SystemTipsDialog extends MyAlertDialog implements
		NetApi.NetApiListener {
	public Context context = null;
	public static String tag = "SystemTipsDialog-TAG";
	public static int sw, sh;
	/**
	 * Holds the last accepted notice version under the key ver; getTips sends it and updateUi
	 * writes it.
	 */
	SharedSaveUtil  saveUtil = null;
	NetApi  netApi = null;

	public SystemTipsDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public SystemTipsDialog(Context context, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	public SystemTipsDialog(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void closeDialog() {
		dismiss();
	}

	public static SystemTipsDialog getInstance(Context context) {
		return new SystemTipsDialog(context, R.style.CustomProgressDialog);
	}

	@Override
	void init(Context context) {
		super.init(context);
		this.context = context;
        netApi = new NetApi(new SelnotiaDb(context));
        saveUtil =new SharedSaveUtil(context,context.getString(R.string.huashuo_systemtips_sec));

		setCancelable(true);

		super.setScrollViewCanScroll(true);

		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
				// Only the key-up of a back press that was not canceled closes the dialog, and
				// returning true consumes it; every other key, including the back key-down,
				// returns false.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					closeDialog();
					return true;
				}
				return false;
			}
		});

		View.OnClickListener defaultCloseLisenter = new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		};

	}
	
	/**
	 * Null arguments get fallbacks: a missing title is built from tipid, and missing content gets
	 * a fixed placeholder.
	 */
	public void showTips(String title,String tipid,String content){
		String  rtitle   = title;
		String    rcontent   = content;

		if(title == null)
			rtitle = "系统公告("+tipid+")";

		if(content == null)
			rcontent = "内容为空";

		this.setTitle(rtitle);
		this.setMessage(rcontent);

		this.show();
	}
	
	public   void getTips(){
		MyLog.d(tag,"into getTips!");

		// Each call sets the listener and on-thread processing again before posting; the request
		// body pairs the key ver with the saved version.
		netApi.setListener(this);
        netApi.setProcessDataOnThread(true);
        
        String  apiUrl = UrlApi.getUrl(context,
                R.string.remote_hx_tips__url);

        netApi.postApi(apiUrl, new Object[]{"ver",saveUtil.getSaveLongVal("ver")});
	}
	
	
	@Override
	public void preLoad() {
	}

	@Override
	public boolean processResult(JSONObject jsonObj) {
		return true;
	}

	@Override
	public boolean updateUi(JSONObject jsonObj) {
		try{
			
			if(jsonObj == null || jsonObj.getBoolean("ret") != true ){
				MyLog.d(tag,"get-tips-failed:"+jsonObj);
				return true;
			}


			String content   = jsonObj.getString("content");
			String title   = jsonObj.getString("title");
			String tipId  = jsonObj.getString("tip_id");
			long ver    = jsonObj.getLong("ver");
			long save_time_i = jsonObj.getLong("save_time_i");
			long expire_time = jsonObj.getLong("expire_time");
			long nowTime = System.currentTimeMillis() / 1000;

			this.showTips(title,tipId,content);

			// nowTime is in seconds. Example: save_time_i 1000 and expire_time 50 give 1050, and
			// with nowTime 1040 the test 1050 <= 1060 passes, so ver is saved. With expire_time
			// 100 the sum is 1100 > 1060, so ver is not saved and the next request sends the older
			// version.
			if(save_time_i + expire_time <= 20 + nowTime){
				//满足条件才保存到缓存
				boolean bFlag  = saveUtil.setSaveVal("ver",ver);
				MyLog.d(tag,"bFlag:"+bFlag);
			}
			else{
				MyLog.d(tag,"not-save-tips:true");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return true;
	}

}
