package selnotia.emoji;

import android.content.Context;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.MyLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-user history of cs strings, newest first, loaded when constructed.
 */
public class CSHistoryCache {
	public static String tag = "CSHistoryCache-TAG";
	
	String uid = null;
	Context context = null;
	SelnotiaDb db_handler = null;
	Vector<CSHistoryInfo> historys = null;

	public CSHistoryCache(Context context) {
		super();
		this.context = context;
		this.db_handler = new SelnotiaDb(context);

		historys = forceGetCSHistoryList();	
	}

	/* check logined status */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		uid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag,"udid:"+udid+" ibg_udid:"+uid);
		if ((udid != null) && udid.equals(uid)) {
			return true;
		}
		else {
			uid = "0";
			return false;
		}
	}

	/**
	 * Returns null when the file is missing or empty, has no "list", or fails to parse. Entries
	 * that fail to parse are skipped.
	 */
	public Vector<CSHistoryInfo> forceGetCSHistoryList() {
		checkLogined();
		String target_uid = uid;

		Vector<CSHistoryInfo> vector = null;

		JSONObject obj = CSHistoryReader.readCSHistoryListFromSdCard(context, target_uid);
		if(obj == null) return vector;

		try{
			JSONArray array = obj.getJSONArray("list");
			if(array!=null){
				vector = new Vector<CSHistoryInfo>();
				for(int i=0; i<array.length(); ++i){
					JSONObject tmp = array.getJSONObject(i);
					CSHistoryInfo info = CSHistoryParser.parse2HistoryInfo(tmp);
					if(info!=null){
						vector.add(info);
					}
				}
			}else {
				MyLog.d(tag,"cs-history is null!");
				vector = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			vector = null;
		}

		return vector;
	}	

	public Vector<CSHistoryInfo> getHistorys() {
		return historys;
	}

	/**
	 * Writes under the uid from the last checkLogined. An empty list gives a null object, so
	 * nothing is written and false is returned.
	 */
	public boolean forceSaveHistorys() {
		JSONObject obj = CSHistoryParser.parseHistoryList(historys);
		if(obj == null) return false;
		try{
			obj.put("uid", uid);
		}catch(Exception e){}

		return CSHistoryReader.writeHistoryListToSdCard(context, uid, obj.toString());

	}

	/**
	 * Rejects null, null cs or save_time 0, which the parser would drop anyway. Repeating the
	 * first entry only refreshes its time.
	 */
	public boolean addHeader(CSHistoryInfo info) {
		if(info == null || info.cs == null || info.save_time ==0)
			return false;

		if(historys == null){ 
			historys = new Vector<CSHistoryInfo>();
		}

		CSHistoryInfo first = null;
		if(historys.size()>0)
			first = historys.get(0);
		
		if((first != null) && info.cs.equals(first.cs)) {
			first.save_time = info.save_time;
			return true;
		}

		for(int i=0; historys!=null && i<historys.size(); ++i){
			CSHistoryInfo tmp = historys.get(i);
			if(tmp != null && tmp.cs.equals(info.cs)){
				historys.remove(i);
				// Steps back so the element shifted into index i is checked too.
				--i;
			}
		}

		// Trims before inserting, so the list can reach 501 entries: 500 kept plus the new head.
		while(historys.size()>500){
			MyLog.d(tag, "remove pos:"+(historys.size()-1));
			historys.remove(historys.size()-1);
		}

		historys.add(0, info);
		return true;
	}

	/**
	 * Refreshes uid before deleting. The in-memory historys is left as it is.
	 */
	public boolean clearCache() {
		checkLogined();
		String target_uid = uid;
		return CSHistoryReader.clearHistoryList(context, target_uid);
	}

}
