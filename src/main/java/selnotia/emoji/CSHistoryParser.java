package selnotia.emoji;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSHistoryParser { 
	/**
	 * Returns null instead of throwing when "cs" or "save_time" is missing or has the wrong type.
	 */
	public static CSHistoryInfo parse2HistoryInfo(JSONObject obj){
		if(obj == null) return null;
		CSHistoryInfo info = new CSHistoryInfo();
		
		try{
			info.cs = obj.getString("cs");
			info.save_time = obj.getLong("save_time");
		}catch(Exception e){
			e.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	public static JSONObject parseHistoryInfo(CSHistoryInfo info){
		// Entries with a null cs or a save_time of 0 are dropped.
		if(info == null || info.cs == null || info.save_time == 0)
			return null;
		
		JSONObject json = new JSONObject();
		
		try{
			json.put("cs", info.cs);
			json.put("save_time", info.save_time);
		}catch(Exception e){
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Returns null for an empty list or when every entry is dropped, so callers write nothing.
	 */
	public static JSONObject parseHistoryList(Vector<CSHistoryInfo> list) {
		if(list == null || list.size()<=0)
			return null;
		
		JSONObject json = new JSONObject();
		
		try{
			JSONArray jarr = new JSONArray();
			
			for(int i=0; i<list.size(); ++i){
				JSONObject tmp = parseHistoryInfo(list.get(i));
				if(tmp != null){
					jarr.put(tmp);
				}
			}
			
			if(jarr != null && jarr.length()>0){
				json.put("list", jarr);
			}
			else {
				json = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
}
