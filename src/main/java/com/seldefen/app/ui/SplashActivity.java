/*
 * Splash screen that hands off to AppStart. With launch extras it forwards them at once. Otherwise
 * it waits delayTime, starts AppStart with a scale animation, clears the fullscreen flag and
 * finishes itself 200 ms later.
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppStart;
import com.seldefen.app.base.BaseActivity;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

public class SplashActivity extends BaseActivity {

	/**
	 * Splash wait in milliseconds before AppStart is started when the launch Intent has no extras.
	 */
	private int delayTime = 2000;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the app is already in the SPLASH state while the base
		// class's onCreate runs.
		AppContext.setAppState(AppConstants.AppState.SPLASH);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.splash);
	}

	@Override
	protected void initViews() {
        LogUtils.d("initViews!");

		// Extras from the launching Intent are copied to AppStart with no delay; CLEAR_TOP removes
		// any activities above an existing AppStart in the task.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Intent intent = new Intent(SplashActivity.this, AppStart.class);
			intent.putExtras(getIntent().getExtras());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(SplashActivity.this, AppStart.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.scale_out, 0);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().setAttributes(attrs);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 200);
				}
			}, delayTime);
		}
	}

	@Override
	protected void initData() {

	}

}
