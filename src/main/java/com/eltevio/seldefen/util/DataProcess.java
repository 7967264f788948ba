/*
 * Turns server JSON into plain commodity and update-info objects, and splits titles of the form
 * "[id]text". Each String overload parses the text, returns null if it is not valid JSON, and then
 * delegates to the JSONObject or JSONArray overload. Those overloads catch JSONException
 * themselves and return an object with the fields read before the first missing key, leaving the
 * rest at null or 0. parseCommodityInfo builds on parseCommoditySimpleInfo and then reads
 * detail-only keys, with fetchStringArray converting JSON string arrays to lists.
 */
package com.eltevio.seldefen.util;

import com.ixmerel.tools.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某些数据的处理
 */
public class DataProcess {
	
	/*
	 * json解析 商品简单信息列表
	 */
	public static Map<Long, CommoditySimpleInfo> parseCommoditySimpleInfoMap(JSONArray jsonSimpleInfoArray){
		
		// 构造返回的数据
		Map<Long, DataProcess.CommoditySimpleInfo> retMap = new HashMap<Long, CommoditySimpleInfo>();
		
		LogUtils.e(""+jsonSimpleInfoArray.length());
		try{
			// Only getJSONObject can throw here, when an element is not an object; that ends the
			// loop and returns the entries already added.
			for(int i=0;i<jsonSimpleInfoArray.length();i++){
				JSONObject jsonSimpleInfo = jsonSimpleInfoArray.getJSONObject(i);
				CommoditySimpleInfo simpleInfo = parseCommoditySimpleInfo(jsonSimpleInfo);
				// Keyed by id, so a duplicate id keeps the last entry; items without "id" get a
				// null id and share the null key.
				retMap.put(simpleInfo.id, simpleInfo);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return retMap;
	}
	public static Map<Long, CommoditySimpleInfo> parseCommoditySimpleInfoMap(String jsonSimpleInfoArrayStr){
				
		JSONArray jsonSimpleInfoArray;
		try {
			jsonSimpleInfoArray = new JSONArray(jsonSimpleInfoArrayStr);
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed text gives null, while the array overload returns an empty or partial map.
			return null;
		}
		return parseCommoditySimpleInfoMap(jsonSimpleInfoArray);
	}
	
	/*
	 * json解析 商品简单信息
	 */
	public static CommoditySimpleInfo parseCommoditySimpleInfo(JSONObject jsonSimpleInfo){
		
		CommoditySimpleInfo simpleInfo = new CommoditySimpleInfo();
		try{
			// Keys are read in order and the first missing one stops reading: without "store", id
			// and both prices are set but shopName, coinSymbol, coverPicUrl and cateList stay
			// null.
			simpleInfo.id = jsonSimpleInfo.getLong("id");
			simpleInfo.price = jsonSimpleInfo.getDouble("price");
			simpleInfo.originPrice = jsonSimpleInfo.getDouble("originPrice");
			simpleInfo.shopName= jsonSimpleInfo.getString("store");
			simpleInfo.coinSymbol= jsonSimpleInfo.getString("coin_symbol");

			simpleInfo.coverPicUrl=jsonSimpleInfo.getString("cover");
			
			simpleInfo.cateList = fetchStringArray(jsonSimpleInfo.getJSONArray("cates"));
			
		}catch(JSONException e){
			e.printStackTrace();
		}	
		
		return simpleInfo;
	}
	public static CommoditySimpleInfo parseCommoditySimpleInfo(String jsonSimpleInfoStr){
		
		JSONObject jsonSimpleInfo;
		try {
			jsonSimpleInfo = new JSONObject(jsonSimpleInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseCommoditySimpleInfo(jsonSimpleInfo);
	}
	
	/*
	 * json解析 商品信息
	 */
	public static CommodityInfo parseCommodityInfo(JSONObject jsonCommodityInfo){
		
		// Shared keys are read from the same object first, so the detail JSON must also carry the
		// simple-info keys.
		CommoditySimpleInfo simpleInfo = parseCommoditySimpleInfo(jsonCommodityInfo);
		
		CommodityInfo commodityInfo = new CommodityInfo();
		// Lists are assigned, not copied, so both objects refer to the same cateList.
		commodityInfo.assignFromCommoditySimpleInfo(simpleInfo);
		
		try{
			
			// Without "coin", commodityLink and all three lists stay null.
			commodityInfo.coin = jsonCommodityInfo.getString("coin");
			commodityInfo.commodityLink = jsonCommodityInfo.getString("url");
			commodityInfo.payTypes = fetchStringArray(jsonCommodityInfo.getJSONArray("payTypes"));
			commodityInfo.tagList = fetchStringArray(jsonCommodityInfo.getJSONArray("tags"));
			commodityInfo.picList = fetchStringArray(jsonCommodityInfo.getJSONArray("pics"));
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return commodityInfo;
	}
	
	public static List<String> fetchStringArray(JSONArray stringJSONArray){	
		List<String> strList = new ArrayList<String>();
		try{
		
		String str;
		// A JSONException ends the loop, and the strings collected so far are returned.
		for(int i =0; i<stringJSONArray.length();i++){
			str= stringJSONArray.getString(i);
			strList.add(str);
		}
		}catch(JSONException e){
			e.printStackTrace();
		}	
		return strList;
	}
	public static CommodityInfo parseCommodityInfo(String jsonCommodityInfoStr){
		LogUtils.e(jsonCommodityInfoStr);
		JSONObject jsonCommodityInfo;
		try {
			jsonCommodityInfo = new JSONObject(jsonCommodityInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseCommodityInfo(jsonCommodityInfo);
	}

	/**
	 * For "[123]Shoes" the id is 123; -1 is returned when either bracket is missing, and
	 * non-digits between them such as "[ab]" throw NumberFormatException.
	 */
	public static long getIdFromOriTitle(String oriTitle){
		
		Long id = -1L;
		oriTitle =oriTitle.trim();
		
		int indexA = oriTitle.indexOf(ID_BEGIN);
		if(indexA!=-1){
			indexA += ID_BEGIN.length();
			int indexB = oriTitle.indexOf(ID_END,indexA);
			if(indexB != -1){
				String idString = oriTitle.substring(indexA, indexB);
				id = Long.parseLong(idString);
			}
		}
		return id;
	}
	
	/**
	 * For "[123]Shoes" this gives "Shoes", and text before "[" is dropped too: "x[1]y" gives "y";
	 * without a complete bracket pair the input comes back unchanged.
	 */
	public static String getTitleFromOriTitle(String oriTitle){
		
		String title = oriTitle;
		
		int indexA = oriTitle.indexOf(ID_BEGIN);
		if(indexA!=-1){
			indexA += ID_BEGIN.length();
			int indexB = oriTitle.indexOf(ID_END,indexA);
			if(indexB != -1){
				title = oriTitle.substring(indexB+ID_END.length());
			}
		}
		return title;
	}
	
	/*
	 * 格式化商品内容
	 */
	public static String stripCommodityContent(String content){
		
		String result = "";
		
		return result;
	}
	
	/*
	 * json解析 软件升级信息
	 */
	public static class PackageUpdateInfo{
		public boolean isUpdate;//是否需要更新
		public String title;
		public String content;
		public int versionCode;
		public String versionName;
		public String downurl;
	}
	public static PackageUpdateInfo parseUpdateInfo(JSONObject jsonUpdateInfo){
		
		PackageUpdateInfo updateInfo = new PackageUpdateInfo();		
		try{
			
			// Only 1 maps to true; 0, 2 or any other number gives false, and a missing key leaves
			// every field at its default.
			int result = jsonUpdateInfo.getInt("isUpdate");
			updateInfo.isUpdate = (result==1?true:false);
			updateInfo.versionCode = jsonUpdateInfo.getInt("versionCode");
			updateInfo.versionName = jsonUpdateInfo.getString("versionName");
			updateInfo.title = jsonUpdateInfo.getString("title");
			updateInfo.content = jsonUpdateInfo.getString("content");
			updateInfo.downurl = jsonUpdateInfo.getString("down_url");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return updateInfo;
	}
	public static PackageUpdateInfo parseUpdateInfo(String jsonUpdateInfoStr){
		LogUtils.e(jsonUpdateInfoStr);
		JSONObject jsonUpdateInfo;
		try {
			jsonUpdateInfo = new JSONObject(jsonUpdateInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseUpdateInfo(jsonUpdateInfo);
	}
		
	/*
	 *  该结构存储的是商品的简单信息，原始数据需要从服务器获取
	 */
	public static class CommoditySimpleInfo {
		public Long id; // 商品id
		public String shopName; // 商店名
		public double price; // 商品价格
		public double originPrice;//原价
		public String coinSymbol; // 价格的币种 符号
		public List<String> cateList; // 分类列表
		public String coverPicUrl; // 封面图片的图片URL
	}
	
	/*
	 * 该结构存储的是商品的详细信息，商品简单信息的超系，商品详细信息的优先级低，若需要信息首先从商品简单信息处取得
	 * 若商品简单信息中不存在，再从商品详细信息中取得
	 */
	public static class CommodityInfo {
		public Long id; // 商品id
		public String shopName; // 商店名
		public double price; // 商品价格
		public double originPrice;//原价
		public String coin; // 兑换后的价格
		public String coinSymbol; // 价格的币种 符号
		public String country;

		public List<String> cateList; // 分类列表
		public List<String> tagList; // 标签列表
		public List<String> payTypes; // 付款方式列表
		public List<String> picList; // 图片列表
		public String coverPicUrl; // 封面图片的图片URL
		public String commodityLink; // 商品链接

		// 从CommoditySimpleInfo来的信息赋值给CommodityInfo
		public void assignFromCommoditySimpleInfo(CommoditySimpleInfo simpleInfo) {

			// Copies every field CommoditySimpleInfo has, so a field added there needs a matching
			// line here; detail-only fields are left untouched.
			this.id = simpleInfo.id;
			this.shopName = simpleInfo.shopName;
			this.price = simpleInfo.price;
			this.originPrice=simpleInfo.originPrice;
			this.coinSymbol = simpleInfo.coinSymbol;
			this.cateList = simpleInfo.cateList;
			this.coverPicUrl = simpleInfo.coverPicUrl;
		}
	}
	
	/*
	 * 标题中商品ID的起止符，如：[123]标题
	 */
	public static final String ID_BEGIN = "[";
	/**
	 * Both title methods search for these markers, so changing them changes id and title parsing
	 * together.
	 */
	public static final String ID_END = "]";
	

	
	/*
	 * 测试用的主函数
	 */
	public static void main(String[] args) throws Exception{
	    
	    // Removing every \r and then collapsing runs of \n turns "a\r\n\r\n\r\nb" into "a\nb"; the
	    // final \r removal finds none left.
	    String content = "a\r\n\r\n\r\nb";
	    String tmp = content;
	    tmp=tmp.replace("\r","");
	    tmp=tmp.replaceAll("\n+", "\n");
        System.out.println(tmp.replace("\r","")); 
    }
}
