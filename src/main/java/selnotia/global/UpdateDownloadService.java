/*
 * Downloads an update package in the background, shows its progress in a custom status-bar
 * notification and opens the system installer when it finishes. onStart takes the url and apk name
 * from the start intent, builds the notification and shortly after runs a DownloadTask on its own
 * thread. The DownloadService that task creates reports sizes, which reach UIHandler on the main
 * thread and are turned into a percentage for showProcess. While the download runs, tapping the
 * notification restarts this service with a stop extra, which sets the pause flag.
 */
package selnotia.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.multithreaddownload.DownloadListener;
import selnotia.multithreaddownload.DownloadService;
import selnotia.util.MyLog;

import java.io.File;

/**
 * 后台下载更新包，在通知栏显示进度，下载完成后提示安装
 *
 */
public class UpdateDownloadService extends Service {
	public String tag="UpdateDownloadService-TAG";
	CommCutImgUtil imgUtil = null; 
	Context context = null;
	DownloadService service;

	String url=null;
	String apk=null;
	String fileName=null;

	SelnotiaDb db_handler = null;

	/**
	 * Created with the service on the main thread, so messages from the download thread are
	 * handled there, where the notification is updated and the installer launched.
	 */
	Handler handler = new UIHandler();
	int maxSize=0;
	
	Notification mDownNotification;
	PendingIntent mDownPendingIntent;
	NotificationManager mNotifManager;
	RemoteViews mContentView;
	
	final String APP_FOLDER="selnotia";
	final String APK_FOLDER="down_apk";
	
	long lastTime=0;
	/**
	 * Last non-negative percentage, kept so showProcess(-1) can redraw it.
	 */
	int curProgress=0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		MyLog.d(tag,"into onCreate");		
		context = getApplicationContext();
	}	

	Intent getInstallIntent(){
		// Points at the apk that DownloadTask saves; fileName is set in its constructor.
		Uri uri=Uri.fromFile(new File(fileName));
		
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		
		return intent;
	}

	@Override
	public void onDestroy() {  
		MyLog.d(tag,"into onDestroy");

	}  

	@Override  
	public void onStart(Intent intent, int startId) {  
		
		if( intent == null )
			return ;
		
		lastTime=System.currentTimeMillis();
		MyLog.d(tag," onStart!");
		
		context = getApplicationContext();
		
		// A start intent without stop begins a new download using its url and apk extras.
		if( !intent.hasExtra("stop") ){
			url=intent.getStringExtra("url");
			apk=intent.getStringExtra("apk");
			initNotify("正在");
			
			// notify manager may need seconds to draw the notification
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startDown();
				}
			},10);
		}else	if( intent.hasExtra("stop") ){
                        boolean stop=intent.getBooleanExtra("stop",true);

			// A stop extra set to false is ignored.
			if( !stop )
				return ;
			
			service.isPause = stop;
			Toast.makeText(context,"已经取消下载更新",Toast.LENGTH_SHORT).show();
		}

	}  

	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {  
		onStart(intent, startId);  
		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so the download starts over.
		return Service.START_REDELIVER_INTENT;  
	}  

	void startDown(){

		try{
			DownloadTask task = new DownloadTask(url);
			// Cleared before the thread starts so progress is drawn from the first report.
			service.isPause=false;
			new Thread(task).start();
		}catch(Exception ex){
			Toast.makeText(context,"后台下载更新失败",Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}

	}

	void initNotify(String nowStatus){

		mNotifManager = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The pause text leaves out the cancel hint, and any status containing the install word
		// gets the tap-to-install text instead.
		String tips=nowStatus+"下载“"+(context.getString(R.string.app_name))+"”的更新"+
                            (nowStatus.equals("暂停")?"":"(点击取消)");
		if(nowStatus.indexOf("安装")>=0)
			tips=nowStatus+"“"+(context.getString(R.string.app_name))+"”的更新（点击安装） ";

		mDownNotification=new Notification(android.R.drawable.stat_sys_download,tips,System.currentTimeMillis());
	        mDownNotification.flags=Notification.FLAG_AUTO_CANCEL;

		mContentView = new RemoteViews(context.getPackageName(), R.layout.down_file_ntf);
		mContentView.setImageViewResource(R.id.img,R.drawable.update_zbt);
		mContentView.setTextViewText(R.id.down_file_tips,tips);

		// Placeholder that opens nothing; showProcess replaces it with the install or stop intent.
		mDownPendingIntent=PendingIntent.getActivity(context,0,new Intent(),0);

	}

	void showProcess(int progress) {
		// A negative progress, as sent after a failure, redraws the last saved percentage, while
		// iFlag keeps -1 so the notification gets no tap action.
		int iFlag=progress;
		if(progress>=0)
			curProgress=progress;
		else
			progress=curProgress;

		if(!service.isPause){
			mContentView.setTextViewText(R.id.progressPercent,""+   progress  +  "%");
			mContentView.setProgressBar(R.id.progressBar,100,progress,false);
			mDownNotification.contentView = mContentView;

			if( progress == 100 ){
				mDownNotification.flags=Notification.FLAG_AUTO_CANCEL;
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with code 0, so the tap
				// opens the installer.
				mDownPendingIntent=PendingIntent.getActivity(context,0,getInstallIntent(),PendingIntent.FLAG_CANCEL_CURRENT);
			}else{
				mDownNotification.flags=Notification.FLAG_AUTO_CANCEL;
				Intent i=new Intent("android.intent.action.RUN");
				i.setClass(context,UpdateDownloadService.class);
				i.putExtra("stop", true);
				mDownPendingIntent = iFlag==-1?null:PendingIntent.getService(context,0,i,0);
			}

			mDownNotification.contentIntent = mDownPendingIntent;
			// R.id.img serves as a fixed notification id, so each update replaces the same entry.
			mNotifManager.notify(R.id.img,mDownNotification );
		}

	}

	private final class UIHandler extends Handler{
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					int downloaded_size = msg.getData().getInt("size");
					// Float division, then truncated: 1,500,000 of 2,000,000 bytes gives 75.
					float downloaded = (float)downloaded_size/maxSize*100;
					int result = (int)downloaded;
					// Once the size reaches the total, the notification switches to install and
					// the installer opens at once.
					if(maxSize<=downloaded_size){
						initNotify("安装");
						showProcess(result);
						context.startActivity(getInstallIntent());
					}else{
						showProcess(result);
					}
					break;
			}
		}
	}

	class DownloadTask implements Runnable {
		public DownloadTask(String target)throws Exception{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = (Environment.getExternalStorageDirectory() + File.separator + APP_FOLDER + File.separator + APK_FOLDER);
				fileName = path + File.separator  +  apk;
				File destination = new File(path);
				if (!destination.exists()) {
					destination.mkdir();
				}
				service = new DownloadService(target, destination, 3,getApplicationContext());
				// fileSize is read right after construction and serves as the 100% mark.
				maxSize = service.fileSize;
			}else{
                                Toast.makeText(getApplicationContext(),"SD卡不存在或写保护!",Toast.LENGTH_LONG).show();
			}
		}

		public void run() {
			try{
			service.download(new DownloadListener() {
				public void onDownload(int downloaded_size) {
					Message message = new Message();
					message.what = 1;
					// UIHandler treats this value as the total downloaded so far.
					message.getData().putInt("size", downloaded_size);
					handler.sendMessage(message);
				}
			});
			}catch(Exception ex){
				service.isPause=true;
				initNotify("暂停");
				// The toast goes through the main-thread handler because run executes on the
				// download thread.
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,"出现下载异常，暂停 下载，点击后重新开始",Toast.LENGTH_LONG).show();
					}
				});
				showProcess(-1);
                                ex.printStackTrace();
			}
		}
	}

}
