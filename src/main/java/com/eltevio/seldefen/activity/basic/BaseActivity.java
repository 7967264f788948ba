/*
 * Gives activities a fixed startup order: when the shared application state is not -1, onCreate
 * calls the subclass's setContentView, initView and initData in that order, and when it is -1 none
 * of them runs and restartApplication is called instead.
 */
package com.eltevio.seldefen.activity.basic;

import android.app.Activity;
import android.os.Bundle;

import com.eltevio.seldefen.MainApplication;

/**
 * Activity基类
 *
 * @see <ol>
 * <li>加载内容视图, setContentView()</li>
 * <li>初始化控件, initView()</li>
 * <li>初始化数据, initData()</li>
 * <br>子类都要实现抽象方法 setContentView(), initView(), initData()
 * <br></ol>
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainApplication.appState == -1) {
            restartApplication();
        } else {
            setContentView();
            initView();
            initData();
        }
    }

    private void restartApplication() {

    }

    protected abstract void setContentView();

    protected abstract void initView();

    protected abstract void initData();

}
