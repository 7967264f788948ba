/*
 * Shows a full-screen welcome layout, then opens MainActivity. When the launching intent carries
 * extras it forwards them at once; otherwise it waits on a handler before switching and finishes
 * itself shortly after.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

/**
 * 启动欢迎页面
 * 
 */
public class SplashActivity extends BaseFragmentActivity {
	private int delayTime = 1500;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d("[StartOrder] SplashActivity: onCreate");
		MainApplication.setAppState(0);
		super.onCreate(savedInstanceState);
		// Full screen with no layout limits lets the splash layout draw under the system bars.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	protected void setContentView() {
		LogUtils.d("[StartOrder] SplashActivity: setContentView");
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void initViews() {
		LogUtils.d("[StartOrder] SplashActivity: initViews");
		// 判断若果携带参数,直接跳转MainActivity
		if (null != getIntent() && null != getIntent().getExtras()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtras(getIntent().getExtras());
			// CLEAR_TOP removes any activities above an existing MainActivity in the task, so the
			// extras reach that instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
		} else {

			LogUtils.e("-直接跳转到MainActivity" + session_id);
			// session_id is not declared here, so it comes from the base class; when it is null
			// the wait grows from 1500 to 3800 ms.
			if(session_id==null) delayTime = 3800;
			
			// 延迟跳转,session_id为空时延迟更久
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					LogUtils.d("[StartOrder] SplashActivity: Run main");
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					SplashActivity.this.overridePendingTransition(R.anim.scale_out, 0);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					// Clearing FULLSCREEN brings the status bar back before the splash goes away.
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN); // 取反
					getWindow().setAttributes(attrs);
					// The splash stays alive 500 ms after MainActivity starts instead of finishing
					// right away.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							SplashActivity.this.finish();
						}
					}, 500);
				}
			}, delayTime);

			
		}

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onDestroy() {
		// Drops both pending runnables so neither starts MainActivity or finishes after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
