/*
 * Loads the recommended channel list, either from cached JSON in the database (falling back to a
 * bundled resource string) or from a network request, and keeps the parsed entries in the static
 * tjPlist. Both paths end in initTjPdLisenter.processResult, which rebuilds tjPlist and, when a
 * NetApi is set, saves the raw JSON under the key the cache read uses. getInitPindaoList appends
 * those entries after the parser's fixed initial entries. The remaining methods keep per-udid
 * values in one private SharedPreferences section named by a string resource.
 */
package selnotia.pindao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoInfoIniter{
	public String tag="P-TAG";

	/**
	 * Shared by every instance; null means nothing has been parsed yet, which getInitTjPd and
	 * getInitPindaoList check before loading.
	 */
	public static Vector<PindaoInfo> tjPlist=null; 
	public static boolean bLoading=false;
	
	public Context context=null;
	NetApi api=null;
	SelnotiaDb db_handler=null;

	/**
	 * Replaced on each forceGetNetTjPd call and invoked from updateUi with the response JSON.
	 */
	NetTjPdCallback netTjPdCallback=null;
	
	public interface NetTjPdCallback{
		void getNetTjPdEnd(JSONObject json);
	}
	
	/**
	 * Leaves api null, so the cache read below parses the list but processResult does not write it
	 * back to the database.
	 */
	public PindaoInfoIniter(Context text){
		context=text;
		db_handler=new SelnotiaDb(context);

		getCacheTjPlist();
	}
	
	/**
	 * Shares the database handler of the given NetApi and does not read the cache.
	 */
	public PindaoInfoIniter(Context text,NetApi tmpApi){
		context=text;
		api=tmpApi;
		db_handler=api.getDbHandler();
	}
	
	/**
	 * Calls processResult directly rather than through the network callbacks, so bLoading and
	 * netTjPdCallback are untouched; a parse error is printed and tjPlist is left as it was.
	 */
	public void getCacheTjPlist(){
		String jsonStr=db_handler.queryOnlyValue(context.getString(R.string.pindao_tj_list_save_key));
		if(jsonStr==null){
			jsonStr=context.getResources().getString(R.string.pindao_tj_list_save);
		}
		
		try{
			JSONObject json=new JSONObject(jsonStr);
			
			initTjPdLisenter.processResult(json);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	boolean isInited(){
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		boolean inited=settings.getBoolean("inited", false);
		return inited;
	}

	public boolean setInited(boolean inited){
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("inited", true);
		return editor.commit();
	}
	
	/**
	 * Returns 1 for a null or "0" udid without reading preferences, and 0 for a udid never stored.
	 */
	public long getSteadyState(String udid){
		long l=1;
		if(udid==null || udid.equals("0")) 
			return l;
		
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		l=settings.getLong("steady_"+udid, 0L);
		return l;
	}
	
	public boolean setSteadyState(String udid,long state){
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	        editor.putLong("steady_"+udid, state);
		return editor.commit();
	}

	//second trying
	public boolean setUnSteadyState(String udid){
		// Stores the current time and retries the commit once if it fails; after a failed first
		// attempt, the result comes from re-reading the value and is true whenever a positive
		// value is stored.
		if(udid==null) return false;
		if(!setSteadyState(udid,System.currentTimeMillis())){
			boolean bRet=setSteadyState(udid,System.currentTimeMillis());
			MyLog.d(tag, "set steady-state twice:"+bRet);
			if(getSteadyState(udid)>0)
				return true;
			else
				return false;
		}
		return true;
	}


	/**
	 * Builds a new list on each call, so later changes to tjPlist do not affect lists already
	 * returned.
	 */
	public ArrayList<PindaoInfo> getInitPindaoList(){
		MyLog.d(tag,"getInitPindaoList tjPlist:"+(tjPlist!=null?tjPlist.size():0));

		if(tjPlist==null)
			getCacheTjPlist();

		//getInitTitleList
		ArrayList<PindaoInfo> list=new PindaoInfoParser(context).getInitTitleList();

		if(tjPlist!=null && tjPlist.size()>0){
			for(int i=0;i<tjPlist.size();++i){
				if(tjPlist.get(i)!=null)
					list.add(tjPlist.get(i));
			}
		}
		return list;
	}

	public int getVer(String udid){
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		return settings.getInt("ver_"+udid, 0);
	}

	public boolean saveVer(String udid,int ver){
		String PREFS_NAME=context.getString(R.string.pindao_setting_sec);
		SharedPreferences settings=context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
	        editor.putInt("ver_"+udid,ver);
		return editor.commit();
	}


	/**
	 * Skips the request once tjPlist exists, whereas forceGetNetTjPd always sends it.
	 */
	public void getInitTjPd(NetTjPdCallback netPdCallback){
		if(tjPlist!=null)
			return;

		forceGetNetTjPd(netPdCallback);
	}

	public void setNetApi(NetApi netApi){
		api=netApi;
	}

	public void forceGetNetTjPd(NetTjPdCallback netPdCallback){
		MyLog.d(tag, "into forceGetNetTjPd!");
		netTjPdCallback=netPdCallback;

		// Reuses the injected NetApi or creates one on this instance's database handler; either
		// way api is then set, so processResult will save the response.
		api=(api!=null?api:new NetApi(db_handler));
		api.setListener(initTjPdLisenter);
		api.postApi(	R.string.pindao_init_tj_url);
	}

	NetApi.NetApiListener initTjPdLisenter=new NetApi.NetApiListener(){
		public void preLoad(){
			bLoading=true;
		}
		public boolean updateUi(JSONObject json){
			bLoading=false;

			if(netTjPdCallback!=null){
				netTjPdCallback.getNetTjPdEnd(json);
			}

			return true;
		}
		public boolean processResult(JSONObject json){
			MyLog.d(tag, "tj-list-json:"+json);
			try{
				// A missing "ret" returns false and a false one returns true, and both leave
				// tjPlist unchanged; a true "ret" replaces tjPlist even when "list" is empty.
				if(json!=null && json.getBoolean("ret")){
					JSONArray jarr=json.getJSONArray("list");
					tjPlist=new Vector<PindaoInfo>();
					if(jarr!=null && jarr.length()>0){
						for(int i=0;i<jarr.length();++i){
							PindaoInfo pInfo=new PindaoInfo();
							JSONObject tmp=jarr.getJSONObject(i);
							// An entry without id, img_id or kind aborts the loop with false,
							// leaving tjPlist holding only the entries parsed before it.
							pInfo.id=tmp.getString("id");
							pInfo.img_id=tmp.getString("img_id");
							pInfo.kind=PindaoInfoParser.HUASHUO_PD;
							// The entry's "kind" field becomes the title, while kind is fixed to
							// HUASHUO_PD, which PindaoInfoParser uses to open the bbs activity.
							pInfo.title=tmp.getString("kind");
							pInfo.param=tmp;
							tjPlist.add(pInfo);
						}
					}
					
					if(api!=null){
						// The extra marker key is written only if the list JSON itself was saved.
						if(api.getDbHandler().forceSaveKeyValue(context.getString(R.string.pindao_tj_list_save_key),json.toString(),"")){
							api.getDbHandler().forceSaveKeyValue("net-tjpd-inited", "yes", "");
							MyLog.d(tag, "save tj_list json success!");
						}
					}
					else{
						MyLog.d(tag, "save tj_list json failed!");
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
			return true;
		}
		
	};
}
