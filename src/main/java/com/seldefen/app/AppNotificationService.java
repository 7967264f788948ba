/*
 * Android service that, while it is alive, runs a background thread logging a line every 30
 * seconds. onCreate creates and starts the thread, and onDestroy asks it to stop. ServiceBinder
 * hands bound clients this service instance, and the static isServiceRunning checks the system's
 * running-service list for a class name.
 */
package com.seldefen.app;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixmerel.tools.utils.LogUtils;

import java.util.List;

/**
 * 程序通知服务
 * 
 */
public class AppNotificationService extends Service {
	/**
	 * Returned from every onBind call, so all bound clients share one binder.
	 */
	private ServiceBinder serviceBinder = new ServiceBinder();

	/**
	 * 重写Service.onBind()
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.d("[StartOrder] AppNotificationService->onBind");
		return serviceBinder;
	}

	/**
	 * 重写Service.onCreate()
	 */
	@Override
	public void onCreate() {
		LogUtils.d("[StartOrder] AppNotificationService->onCreate");
		if (uploadingThread == null){
			uploadingThread = new UploadingThread();
		}
		uploadingThread.start();
		super.onCreate();
	}

	/*
	 * 重写Service.onDestroy()
	 */
	@Override
	public void onDestroy() {
		LogUtils.d("[StartOrder] AppNotificationService->onDestroy");
		if (uploadingThread != null) {
			// Only clears the run flag; the loop exits after its current sleep, up to 30 seconds
			// later.
			uploadingThread.stopThread();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * 重写onUnbind
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtils.d("AppNotficationBindService-->onUnbind()");
		return super.onUnbind(intent);
	}
	private UploadingThread uploadingThread = null;
	/**
	 * 后台线程，每30秒输出一次日志，直到调用 stopThread()
	 * 
	 */
	class UploadingThread extends Thread {
		/**
		 * Checked once per loop pass; stopThread sets it to false.
		 */
		private boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				LogUtils.d("-----2014-11-29 AppNotficationBindService-----");
				try {
					// An interrupt is only printed, and the loop keeps running while isRun is
					// true.
					Thread.sleep(30*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void stopThread() {
			isRun = false;
		}
	}

	/**
	 * 
	 * <dl>
	 * <dt>ServiceBinder</dt>
	 * <dd>Description:返回AppNotificationService对象，可通过AppNotificationService间接调用Service</dd>
	 * </dl>
	 * 
	 */
	public class ServiceBinder extends Binder {
		public AppNotificationService getService() {
			return AppNotificationService.this;
		}
	}
	
	/**
	 * 判断某个服务是否正在运行的方法
	 *@param mContext
	 *@param className 服务的完整类名
	 *@return true代表正在运行，false代表服务没有正在运行
	 */
	public static boolean isServiceRunning(Context mContext,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			// Compares against the full class name, for example
			// com.seldefen.app.AppNotificationService; the first match ends the loop.
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
