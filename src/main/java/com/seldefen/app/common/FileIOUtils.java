/*
 * Creates app folders named after the package. createSDDir picks external storage when it is
 * mounted and otherwise the system root directory, and createImageDir builds an images folder
 * beneath that folder.
 */
package com.seldefen.app.common;

import android.os.Environment;

import com.seldefen.app.AppContext;
import com.ixmerel.tools.utils.LogUtils;

import java.io.File;

/**
 * 操作文件及文件夹的工具
 *
 */
public class FileIOUtils {
	private static final String APP_UPDATE_PATH="download_file";
	public static final String REDUCE_PATH = "reduce_path";
	public static final String FILE_PATH = Environment.getExternalStorageDirectory()+"/";
	public static final String ROOT_PATH = Environment.getRootDirectory().getPath()+"/";

	/**
	 * 创建以包名命名的文件夹，有SD卡时建在SD卡上，否则建在系统根目录下
	 *
	 * @param appContext
	 * @return 创建的文件夹
	 */
	public static File createSDDir(AppContext appContext) {
		File file1 = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			file1 = new File(FILE_PATH + appContext.getPackageName());
		} else {
			file1 = new File(ROOT_PATH + appContext.getPackageName());
		}
		// 创建文件夹
		if (!file1.exists()) {
			// mkdir creates only this last level; a failure throws nothing and only shows in the
			// exists check logged below, and the File is returned either way.
			file1.mkdir();
		}
		LogUtils.e("目录1：" + file1.getPath());
		LogUtils.e("目录1是否成功：" + (file1.exists() ? "成功" : "失败"));
		return file1;
	
	}

	/**
	 * 在文件夹中创建保存图片的 images 文件夹
	 *
	 * @param appContext
	 * @return 图片文件夹的路径
	 */
	public static String createImageDir(AppContext appContext) {
		File file1 = new File(createSDDir(appContext).getPath() + "/images");
		// 创建文件夹
		if (!file1.exists()) {
			file1.mkdir();
		}
		// If the single-level mkdir failed, mkdirs tries again and also creates any missing parent
		// folders.
		if (!file1.exists()) {
			file1.mkdirs();
		}
		LogUtils.e("图片目录：" + file1.getPath());
		LogUtils.e("图片目录是否成功：" + (file1.exists() ? "成功" : "失败"));
		return file1.getPath();
	}
}
