/*
 * Main activity that hosts a ViewPager of fragments with a bottom indicator, supplying its layout
 * and view setup to BaseFragmentActivity through the setContentView, initViews and initData
 * overrides. onCreate sets log levels, installs the crash-logging handler once per process, and
 * enables the push agent. EventBus delivers events only between onStart and onStop; an
 * indicator-click event switches the page. An intent carrying RESTART_APP as true opens
 * SplashActivity and finishes this activity. Back must be pressed twice within 1.5 seconds to
 * exit.
 */
package com.seldefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.seldefen.app.adapter.BasePageAdapter;
import com.seldefen.app.base.BaseFragmentActivity;
import com.seldefen.app.event.LoginStatusEvent;
import com.seldefen.app.ui.SplashActivity;
import com.seldefen.app.widget.BottomIndicator;
import com.umeng.message.PushAgent;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

public class AppStart extends BaseFragmentActivity {
    /**
     * If it is showing, a back press dismisses it instead of going on to the exit logic.
     */
    PopupWindow popMenu = null;
    private BasePageAdapter basePageAdapter;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long exitTime = 0;
    /**
     * Static, so it lasts across activity re-creation within the same process.
     */
    private static boolean crashHandlerSet;
    private ViewPager viewPager;
    private BottomIndicator customIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns debug and verbose output off and keeps error, info, warning and wtf output on.
        LogUtils.setLogOff(false);
        LogUtils.allowD = false;
        LogUtils.allowV = false;
        LogUtils.allowE = true;
        LogUtils.allowI = true;
        LogUtils.allowW = true;
        LogUtils.allowWtf = true;

        // 配置崩溃log
        setDefaultUncaughtExceptionHandler();

        // 启用推送服务
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        mPushAgent.setDebugMode(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not replace getIntent(), so this check covers intents delivered to the
        // running activity.
        if (intent.getBooleanExtra(AppConstants.RESTART_APP, false)) {
            protectApplication();
        }
    }

    /**
     * 捕获未被catch的异常并记录日志
     */
    private static void setDefaultUncaughtExceptionHandler() {
        // Set once: an AppStart made again would otherwise pass each crash through a copy of its own.
        if (crashHandlerSet) return;
        crashHandlerSet = true;
        try {
            // Logs uncaught exceptions here, then passes them on to the earlier default handler.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    LogUtils.e("Uncaught Exception detected in thread ", ex);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        } catch (SecurityException e) {
            LogUtils.e("Could not set the Default Uncaught Exception Handler", e);
        }
    }

    /**
     * Finishes after starting the splash screen, so going back from it does not return here.
     */
    private void protectApplication() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }


    @Override
    protected void setContentView() {
        LogUtils.d("[StartOrder] AppStart->setContentView");
        setContentView(R.layout.start);
    }

    @Override
    protected void initViews() {
        LogUtils.d("[StartOrder] AppStart->initViews");
        customIndicator = (BottomIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        basePageAdapter = new BasePageAdapter(getSupportFragmentManager());

        viewPager.setAdapter(basePageAdapter);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0, true);

        customIndicator.setViewPager(viewPager);
        // The indicator and the pager both start at index 0, so they agree from the first frame.
        customIndicator.setItemChose(0);
    }

    @Override
    protected void initData() {
        LogUtils.d("[StartOrder] AppStart->initData");
    }

    @Override
    protected void onRestart() {
        LogUtils.d("[StartOrder] AppStart->onRestart");
        super.onRestart();

        // getIntent() is still the intent that created this activity, unchanged by any later
        // onNewIntent call.
        if (this.getIntent().getBooleanExtra(AppConstants.RESTART_APP, false)) {
            protectApplication();
        }
    }

    @Override
    protected void onResume() {
        LogUtils.d("[StartOrder] AppStart->onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.d("[StartOrder] AppStart->onPause");
        super.onPause();
        LogUtils.d("MainActivity-onPause");
    }

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so events posted while the activity is
        // stopped never reach it.
        super.onStart();
        // 订阅Event
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Updates the indicator highlight and the pager position together so they stay in step.
     */
    private void clickBottomIndicator(int index) {
        customIndicator.setItemChose(index);
        viewPager.setCurrentItem(index);
    }


    public void onEventMainThread(LoginStatusEvent statusEvent) {
        LogUtils.d("LoginStatus: " + statusEvent.action.name());

        if (statusEvent.action == LoginStatusEvent.Event.LOGIN_CANCEL) {

        } else if (statusEvent.action == LoginStatusEvent.Event.BOTTOM_INDICATOR_CLICKED) {
            // The value must be a decimal integer string: "1" selects the second page, while a
            // non-numeric value makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(statusEvent.value);
            clickBottomIndicator(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void exitApp() {
        if (popMenu != null && popMenu.isShowing()) {
            popMenu.dismiss();
            popMenu = null;
        } else if ((System.currentTimeMillis() - exitTime) > 1500) {
            Toast.makeText(getmContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();

        } else {

            // 退出应用
            this.finish();

        }
    }

}
