/*
 * Base for screens that use a fragment manager. Its start-up check works like the plain base
 * activity's, but it also refreshes network status in AppContext before the subclass hooks run.
 * When the app has not started, AppStart itself forwards to SplashActivity and any other screen
 * returns to AppStart. The overridden startActivity, startActivityForResult and finish play slide
 * animations, except that AppStart finishes without one. A custom toast is inflated once and then
 * reused.
 */
package com.seldefen.app.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppStart;
import com.seldefen.app.ui.SplashActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

/**
 * Desc: 作为使用FragmentManager的Activity的基类
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    private Context mContext;
    private AppContext appContext;
    /**
     * The toast, its layout and its text view are created lazily by showCustomToast and kept for
     * later calls.
     */
    private Toast toast;
    View layout;
    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("[StartOrder] BaseFragmentActivity->onCreate");
        if(AppContext.getAppState()== AppConstants.AppState.NO_START){
            restartApplication();
        }else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mContext = this;
            appContext = AppContext.of(this);
            // Network status is refreshed on every normal creation, so it is current before any
            // subclass hook reads it.
            appContext.setNetworkStatus();
            setContentView();
            initViews();
            initData();
            PushAgent.getInstance(this).onAppStart();
        }
    }

    public Context getmContext() {
        return mContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    //启动流程
    private void restartApplication() {
        LogUtils.d("[StartOrder] BaseFragmentActivity->onCreate " + getClass().toString());
        // AppStart extends this class. Its own restart therefore goes on to SplashActivity rather
        // than starting AppStart from AppStart.
        if(this.getClass()==AppStart.class){
            final Intent i = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(i);
            finish();
        }else {
            final Intent intent = new Intent(getApplicationContext(), AppStart.class);
            // CLEAR_TOP drops screens above an existing AppStart, and the RESTART_APP extra is set
            // to true on the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RESTART_APP", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must follow the start call to replace the default animation.
        // New screens slide in from the right while this one slides out left.
        this.overridePendingTransition(R.anim.s_right_in,R.anim.s_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.s_right_in,R.anim.s_left_out);
    }



    @Override
    public void finish() {
        super.finish();
        // restartApplication also ends in finish, so AppStart leaves with no animation (0, 0).
        // Every other screen plays the reverse slide.
        if(getClass()==AppStart.class) {
            this.overridePendingTransition(0, 0);
        }else {
            this.overridePendingTransition(R.anim.e_left_in,R.anim.e_right_out);
        }
    }

    protected abstract void setContentView();

    protected abstract void initViews();

    protected abstract void initData();


    //Toast封装
    public void showToast(String msg) {
        Toast.makeText(mContext, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only session timing is recorded here. Unlike the plain base activity, there are no
        // per-page start and end calls.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

   public  void showCustomToast(String msg){
        // The first call inflates custom_toast and stores the text view as the layout's tag. Later
        // calls read it back from the tag instead of searching the view tree.
        if(layout==null) {
            LayoutInflater inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_ll));
             tv = (TextView) layout.findViewById(R.id.custom_toast_tv);
             layout.setTag(tv);
        }else {
             tv = (TextView) layout.getTag();
        }
        tv.setText(""+msg);
        // The Toast is built once with TOP gravity and short duration around the cached layout.
        // Later calls only change the text and show it again.
        if(toast==null) {
            toast = new Toast(mContext);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
        }
        toast.show();
    }
}
