/*
 * Base for plain activities. On creation it checks AppContext. If the app is in the NO_START
 * state, the screen redirects into the AppStart launch flow. Otherwise it sets up a title-less
 * portrait window and calls the setContentView, initViews and initData hooks in that order.
 * MobclickAgent gets page and session timing from onResume and onPause.
 */
package com.seldefen.app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppStart;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.ixmerel.tools.utils.LogUtils;

public abstract class BaseActivity extends Activity {

    private Context mContext;
    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("[StartOrder] BaseActivity->onCreate");
        // In the NO_START case none of the setup below runs, so mContext and appContext stay null
        // and the subclass hooks are never called.
        if (AppContext.getAppState() == AppConstants.AppState.NO_START) {
            restartApplication();
        } else {
            // requestWindowFeature has to run before any content is set, which is why it comes
            // ahead of the setContentView hook.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mContext = this;
            appContext = AppContext.of(this);
            // The order lets initViews rely on the layout already being in place, and initData on
            // the views.
            setContentView();
            initViews();
            initData();
            //友盟统计
            PushAgent.getInstance(this).onAppStart();
        }
    }

    //启动流程
    private void restartApplication() {
        LogUtils.d("[StartOrder] BaseActivity->onCreate " + getClass().toString());
        final Intent intent = new Intent(getApplicationContext(), AppStart.class);
        // CLEAR_TOP removes any activities above an existing AppStart. The extra marks this launch
        // with RESTART_APP set to true.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RESTART_APP", true);
        startActivity(intent);
        // Finishing keeps this uninitialised screen off the back stack.
        finish();
    }

    protected abstract void setContentView();

    protected abstract void initViews();

    protected abstract void initData();


    protected Context getmContext() {
        return mContext;
    }

    protected AppContext getAppContext() {
        return appContext;
    }

    //Toast封装
    public void showToast(String msg) {
        // Concatenating with an empty string turns a null msg into the text "null". mContext is
        // only set on the normal start path of onCreate.
        Toast.makeText(mContext, "" + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the concrete subclass's class name, and onPageEnd in onPause uses the
        // same name so the two calls pair up.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
