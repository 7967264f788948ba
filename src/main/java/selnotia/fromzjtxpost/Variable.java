/*
 * Holds static state shared across the app's activities: selected addresses and images, channel
 * selections, draft titles and content, activity references, file groups and a list of JSON
 * objects. Every field lives as long as the class stays loaded, so a value set by one activity
 * stays visible to the others until it is overwritten.
 */
package selnotia.fromzjtxpost;

import android.os.Environment;
import android.view.View;

import selnotia.fromzjtxpost.activity.AddPhotosNewActivity;
import selnotia.fromzjtxpost.activity.PostNewEditActivity;
import selnotia.fromzjtxpost.activity.PostedActivity;
import selnotia.fromzjtxpost.activity.PostedNewActivity;
import selnotia.fromzjtxpost.activity.UploadingPhotosActivity;
import selnotia.pindao.PindaoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Variable {
	/**
	 * 拍照目录
	 */
	public static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera";

	/**
	 * Null until assigned elsewhere, like the other fields here with no initializer.
	 */
	public static List<FileInfo> infosList;
	/**
	 * 所有媒体的图片
	 */
	public static List<FileInfo> fileInfos;
	/**
	 * 已选中的位置坐标
	 */
	public static Map<String, String> selectAddress = new HashMap<String, String>();
	/**
	 * 已选择的发送图片
	 */
	public static Map<String, String> sendImages = new HashMap<String, String>();

	public static Map<String, View> map = new HashMap<String, View>();

	public static String sendTile;
	public static String sendContent;

	/**
	 * Null until assigned; a LinkedHashMap keeps its keys in insertion order.
	 */
	public static LinkedHashMap<String, String> checkImages=null;

	public static PostNewEditActivity postNewEditActvity;

	public static AddPhotosNewActivity addPhotosNewAdapter;

	public static UploadingPhotosActivity uploadingPhotosActivity;

	public static List<Locaddress> locaddresses;

	public static List<PindaoInfo> pindaoList;

	public static Map<String,String> homeSelectPindao=new HashMap<String, String>();

	public static Map<String,String> selectPindao=new HashMap<String, String>();

	public static PostedActivity postedActivity;

	public static PostedNewActivity postedNewActivity;

	public static String postedTitle=null;
	public static String postedContent=null;

	/**
	 * Each entry pairs a string key with a list of FileInfo.
	 */
	public static List<Map.Entry<String,List<FileInfo>>> groupList;
	/**
	 * json数据
	 */
	public static List<JSONObject> listJsonObjects = new ArrayList<JSONObject>();

	/**
	 * 添加json数据
	 */
	public static void addJsonObject(JSONObject obj) {
		// Appends without checking for null or duplicates; the list starts empty and nothing in
		// this class removes entries.
		listJsonObjects.add(obj);
	}
}
