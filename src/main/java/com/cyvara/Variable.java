/*
 * Static state shared across screens for the life of the process: the channel list, the camera
 * photo folder, references to the posting and photo activities, and selection maps keyed by fixed
 * strings.
 */
package com.cyvara;

import android.os.Environment;

import selnotia.pindao.PindaoInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Variable {
	/** 频道列表数据*/
	public static List<PindaoInfo> pindaoList;
	public final static String IMAGE_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
	public static AddPhotosActivity  addPhotosActivity;
	public static PostedActivity postedActivity;
	/**
	 * SelectPinDaoActivity writes the chosen title here under "selectPindao", and
	 * SelectPindaoAdapter reads it.
	 */
	public static Map<String,String> selectPindao = new HashMap<String, String>();
	public static Map<String,String> homeSelectPindao = new HashMap<String, String>();
	public static Map<String,String> selectAddress = new HashMap<String, String>();
	/** 位置信息 **/
	public static List<Locaddress> locaddresses;
}
