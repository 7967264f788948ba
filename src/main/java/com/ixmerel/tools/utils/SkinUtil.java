/*
 * Builds a Resources object backed by an external package file so that its resources can stand in
 * for the app's own. The package name read from the file is kept in a static field for
 * getPackageName. If the path is null or missing, or the asset step fails, the context's own
 * Resources are returned.
 */
package com.ixmerel.tools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 支持换肤
 */
public class SkinUtil {

	/**
	 * Set only when the archive parses, so it holds the most recently parsed package's name, or
	 * null before that.
	 */
	private static String mPackageName;

	public static Resources getResources(Context context, String resPath) {
		Resources mResources = context.getResources();
		if (null != resPath && new File(resPath).exists()) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageArchiveInfo(resPath,
						PackageManager.GET_ACTIVITIES);

				mPackageName = pinfo.packageName;
				LogUtils.e("mPackageName::"+mPackageName);
			} catch (Exception e) {
				LogUtils.e(e.getMessage(), e);
			}
			try {
				AssetManager assetManager = AssetManager.class.newInstance();
				// addAssetPath is called by reflection on a new AssetManager. The app's display
				// metrics and configuration are reused so that values resolve for the current
				// device.
				Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", new Class[] { String.class });
				addAssetPath.invoke(assetManager, new Object[] { resPath });
				Resources superRes = context.getResources();
				mResources = new Resources(assetManager, superRes.getDisplayMetrics(),
						superRes.getConfiguration());
			} catch (Exception e) {
				LogUtils.e(e.getMessage(), e);
			}
		} else {
			LogUtils.e("resPath is exists:" + resPath);
		}
		return mResources;
	}

	public static String getPackageName(){
		return mPackageName;
	}
}
