/*
 * Application subclass that, on start, sets appState to its initial value -1, keeps the
 * application context in a static field, initialises SharedPrefUtils and starts JPush with debug
 * logging on.
 */
package com.eltevio.seldefen;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

public class MainApplication extends selnotia.global.SelnotiaApplication {
    public static final String key = "YOUR_APP_KEY"; //应用的key
    public static Context mContext; //全局的context

    //APP状态
    public static int appState; //-1为初始状态

    @Override
    public void onCreate() {
        super.onCreate();
        appState = -1;
        // getContext returns null until this line has run.
        mContext = getApplicationContext();
        // Application.onCreate runs before any activity, so SharedPrefUtils is set up before
        // MainActivity reads it.
        SharedPrefUtils.init(mContext);
        //设置开启日志,发布时请关闭日志
        JPushInterface.setDebugMode(true);
        //初始化JPush
        JPushInterface.init(this);

    }

    /**
     * 设置APP状态
     * @param state APP状态
     */
    public synchronized static void setAppState(int state)
    {
        appState = state;
    }
    /**
     * 获取主应用的Context
     *
     * @return the main Application's Context
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
