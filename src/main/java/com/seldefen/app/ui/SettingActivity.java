package com.seldefen.app.ui;

/**
 * 设置文件
 */
public class SettingActivity {

}
