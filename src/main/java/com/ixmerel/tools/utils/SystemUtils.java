/*
 * Wraps a few platform services. It copies and pastes text through the text ClipboardManager,
 * reads the SDK level, and registers a saved PNG with MediaStore.
 */
package com.ixmerel.tools.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.ClipboardManager;

import java.io.File;

/**
 * 系统方法封装
 */

public class SystemUtils {

	/**
	 * 复制字符串到系统剪贴板
	 */
	public static void copy(String content, Context context) {

		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// content must not be null, since it is trimmed before it is copied.
		cmb.setText(content.trim());
	}

	/**
	 * 从剪贴板中获取字符串
	 */
	public static String paste(Context context) {
		ClipboardManager cmb;
		String resultStr;

		cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty clipboard yields an empty string rather than null.
		resultStr = cmb.getText() == null ? "" : cmb.getText().toString().trim();
		return resultStr;
	}

	/**
	 * 获取Android系统的SDK版本
	 * 
	 * @return 0 表示未获取到正确的SDK版本
	 */
	public static int getPhoneAndroidSDK() {
		int version = 0;
		try {
			// Build.VERSION.SDK is a string, so if it does not parse, 0 is returned.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			LogUtils.e(e.getMessage(),e);
		}

		return version;
	}

	/**
	 * 将保存的图保存到MediaStore信息中去，更新失败时插入新记录，并通知媒体扫描
	 */
	public static void savePicInfoToMediaStore(final Context context, String path) {
		final File pic = new File(path);
		// 信息发生更新
		ContentResolver localContentResolver = context.getContentResolver();
		ContentValues localContentValues = new ContentValues(6);
		localContentValues.put(MediaStore.Images.Media.TITLE, pic.getName());
		localContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, pic.getName());
		localContentValues.put(MediaStore.Images.Media.DATA, pic.getPath());
		// DATE_MODIFIED is stored in seconds, hence the division. SIZE is read from the file on
		// disk, which gives 0 if the file does not exist yet.
		localContentValues.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		localContentValues.put(MediaStore.Images.Media.SIZE, pic.length());
		localContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		int result = localContentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues,
				MediaStore.Images.Media.DATA + " =?", new String[] { path });
		// No row matched DATA equal to path, so a new row is inserted with the same values.
		if (result == 0) {
			LogUtils.e("更新失败" + result + "保存图片信息");
			// 保存
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
		}
		// 更新后，发送广播，告诉媒体仓库，SD卡内容发生更新。
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(pic.getParent())));
	}
}
