/*
 * Builds the image storage directory path by adding one of two subpaths to the root path,
 * depending on whether an SD card is present.
 */
package com.cyvara.imageLoader;

public class FileManager
{
	public FileManager()
	{

	}

	/**
	 * 获取存储图片的目录
	 */
	public static String getSaveFilePath()
	{
		if (CommonUtil.hasSDCard())
		{
			return CommonUtil.getRootFilePath() + "com.ibg/zjxt";
		} else
		{
			return CommonUtil.getRootFilePath() + "com.ibg/files/";
		} // end if
	}

}
