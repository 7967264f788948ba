/*
 * Checks a server for a newer app version and offers to download it. checkUpdate stores the
 * version and calls getUpdateInfo, which posts the phone id, version and kind through HttpAsyn to
 * the app_update_url resource. The reply is stored in updateJson and posted through
 * updateUiHandler, where showUpdateUi shows either a dialog with download and postpone buttons or
 * an up-to-date toast. updateApkHandler turns message codes 0 to 3 into toasts or an install
 * intent.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.global.UpdateDownloadService;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.io.File;

import org.json.JSONObject;

//====================更新应用检查&弹出窗口====================
public class UpdateAppPopWin {

	public static String tag = "UpdateAppPopWin-TAG";
	
	HttpAsyn asyn = null;
	Context  context = null;
	
	int ver = 0;
	/**
	 * Both handlers are created at construction, so the object must be built on a thread with a
	 * Looper.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateClientResults = new Runnable() {
		public void run() {
			showUpdateUi();
			// bUpdating is cleared only after the reply has been shown, so checks made before then
			// are dropped.
			bUpdating = false;
		}
	};
	
	//--------下载更新APK--------------
	final Handler updateApkHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0: // 未知
				MyLog.d(tag, "AppFileDownUtils-undown:");
				Toast.makeText(context, "未知错误导致下载更新失败！", Toast.LENGTH_SHORT).show();
				break;
			case 1: // 下载中
				MyLog.d(tag, "AppFileDownUtils-downing!" );
				Toast.makeText(context, "正在后台下载更新...", Toast.LENGTH_SHORT).show();
				break;

			case 2: // 下载完成
				// 下载完成后,点击安装
				MyLog.d(tag, "AppFileDownUtils-down finish!");
				// The path comes from the file_url extra, and the package-archive MIME type makes
				// the system offer installation.
				Uri uri = Uri.fromFile(new File("" + msg.getData().get("file_url")));
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,"application/vnd.android.package-archive");
				context.startActivity(installIntent);
				break;
			case 3: // 下载失败
				MyLog.d(tag, "AppFileDownUtils-down failed!");
				Toast.makeText(context, ""+msg.getData().get("msg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	 
	//-------检查更新APK-----------
	public UpdateAppPopWin(HttpAsyn h){
		asyn = h;
		if(h!=null) context = asyn.getContext();
	}
	
	void showUpdateUi(){
		
		JSONObject json = updateJson;
		
		try{

				// The dialog is shown only when both ret and update are true. A null reply gets
				// the up-to-date toast, while a missing key throws into the outer catch, which
				// only logs.
				if (json != null && json.getBoolean("ret") && json.getBoolean("update") ) {
					View updateClientView = LayoutInflater.from(context).inflate(R.layout.update_client, null);
					final String updateUrl = json.getString("url");
					// The server's ver is divided by 10 before it goes into the file name, so 23
					// gives a name like kind2.3.apk.
					double verCode = MyFormat.getDoubleScaleVal((json.getInt("ver"))/10.0, 1);
					final String apkName = json.getString("kind")+verCode+".apk";
					
					String readmeInfo = null;
					// update_info is optional; a missing key is swallowed here rather than
					// aborting the dialog.
					try{
						readmeInfo = json.getString("update_info");
						if(readmeInfo == null)
							readmeInfo = "";
						
					}catch(Exception ex){}
					
					TextView infoView = (TextView)updateClientView.findViewById(R.id.update_info);   
					TextView urlView = (TextView)updateClientView.findViewById(R.id.update_url_text);
					
					infoView.setText(readmeInfo);
					urlView.setText(updateUrl);
					
					MyAlertDialog dialog = MyAlertDialog.getInstance(context); 
					dialog.setScrollViewCanScroll(true);
					dialog.setLeftRightPadding(0);
					dialog.setTitle("请升级应用");
					dialog.setView(updateClientView);
					// 1: button style of the download button
					dialog.setBtnLisenter("下载更新", 1,new View.OnClickListener() {
 						public void onClick(View v) {
												
								startDownService(updateUrl, apkName);
								
						}
					});
					
					//次日再说的逻辑(一天以后再提示!)
					// 4: button style of the postpone button
					dialog.setBtnLisenter("下次再说", 4,new View.OnClickListener() {
 						public void onClick(View v) {
							// Saves the current time plus 24 hours, in milliseconds, under
							// next_update_time.
							long nextUpdateTime = System.currentTimeMillis()+1000L*3600*24;
							asyn.getDbHandler().forceSaveKeyValue("next_update_time",""+nextUpdateTime,"");
						}
					});
					dialog.show();
						 
				}else{
					Toast.makeText(context, "当前版本已是最新版本，无须更新!", Toast.LENGTH_LONG).show();
				}
			
		}catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
	}
	
	
	void startDownService(String url,String apkName){
		Toast.makeText(context, "后台下载更新，通知栏查看进度...", Toast.LENGTH_LONG).show();
		Intent i = new Intent(Intent.ACTION_RUN);
		i.setClass(context, UpdateDownloadService.class);
		i.putExtra("url",url);
		i.putExtra("apk",apkName);
		context.startService(i);
	}
	
	
	JSONObject updateJson = null;
	boolean bUpdating = false;
	
	 public void getUpdateInfo(){
		// Stops a second request while one is still pending.
		if(bUpdating) return;
		bUpdating = true;
		String ibg_udid = asyn.getDbHandler().queryOnlyValue("ibg_udid");
		 
		asyn.getJsonByPostFunc(R.string.app_update_url, new HttpAsynCallback(){
			@Override
			public void dealWithData(JSONObject json) {
				updateJson = json;
				updateUiHandler.post(mUpdateClientResults);
			}
		},"phone_uid",ibg_udid,"ver",ver,"kind",context.getResources().getString(R.string.ibg_kind));
		
	};
	
	 
	/**
	 * Entry point; ver is sent to the server unchanged.
	 */
	public void checkUpdate(int ver){
		this.ver = ver;
		getUpdateInfo();
	}

}
