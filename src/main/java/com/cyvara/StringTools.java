/*
 * Static helpers that copy a map's values, FileInfo paths or strings into a new array of the same
 * size. Each returns null instead of an empty array when the input is null or empty.
 */
package com.cyvara;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringTools {
	/**
	 * 将Map<String, String>的值转换为String[]数组
	 * @param map
	 * @return String[]，map为空时返回null
	 */
		  public static String[] getMapResult(LinkedHashMap<String, String> map) {
			String[] relult;
		    if (map != null && map.size() > 0) {
		      relult = new String[map.size()];
		      int i = 0;
		      // Values come out in the LinkedHashMap's insertion order, so {a=x, b=y} gives [x,
		      // y].
		      for (Map.Entry<String, String> m : map.entrySet()) {
		        relult[i] = m.getValue();
		        i++;
		      }
		    } else
		    	relult = null;

		    return relult;
		  }
	/**
	 * 将List<FileInfo>中的路径转换为String[]数组
	 * @param listfileInfo
	 * @return String[]，列表为空时返回null
	 */
	
	   public static String[] getListResult(List<FileInfo> listfileInfo){
	    	
		   String[] result;
	    	if(listfileInfo != null && listfileInfo.size() > 0){
	    		result = new String[listfileInfo.size()];
	    		int i = 0;
	    		// Only each FileInfo's path field is copied, in the list's iteration order.
	    		for(FileInfo fileinfo : listfileInfo){
	    			result[i] = fileinfo.path;
	    			i++;
	    		}
	    	}else result = null;
	    	
	    	return result;
	    	
	    }
	   /**
		 * 将List<String>转换为String[]数组
		 * @param list
		 * @return String[]，列表为空时返回null
		 */
		
		   public static String[] getListResult2(List<String> list){
				String[] relult;
			    if (list != null && list.size() > 0) {
			      relult = new String[list.size()];
			      int i = 0;
			      for (String str : list) {
			        relult[i] = str;
			        i++;
			      }
			    } else
			    	relult = null;

			    return relult;
			  
		    }
}
