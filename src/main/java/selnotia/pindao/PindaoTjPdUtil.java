/*
 * Keeps a per-user count of recommended channels in the local key-value store, under
 * ZBT_APP_TJPD_CNT followed by the stored ibg_udid. queryTjPdCnt posts the last stored location
 * through NetApi, and processResult stores a positive count from the reply and passes it to the
 * callback. getTjPdCnt reads the stored count and clearTjPdCnt deletes it. Both constructors
 * report a positive stored count to the callback right away.
 */
package selnotia.pindao;

import android.content.Context;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class PindaoTjPdUtil implements NetApi.NetApiListener
{
	public static String tag = "PindaoTjPdUtil-TAG";

	public static final String ZBT_APP_TJPD_CNT = "zbt-app-tjpd-cnt:";

	TjPdCntCallback lisenter = null;

	Context context = null;
	SelnotiaDb db_handler = null;
	NetApi api = null;

	double gps_lng;
	double gps_lat;

	String loc_addr = null;

	public PindaoTjPdUtil(Context c, TjPdCntCallback l)
	{
		db_handler = new SelnotiaDb(c);
		context = c;
		api = new NetApi(db_handler);

		api.setListener(this);

		lisenter = l;

		//优先从cache中取相应的数值
		int cnt = getTjPdCnt();
		if(cnt > 0 && lisenter != null)
			lisenter.run(cnt);
	}

	public PindaoTjPdUtil(NetApi tmpApi, TjPdCntCallback l)
	{
		db_handler = tmpApi.getDbHandler();
		context = tmpApi.getDbHandler().getContext();

		api = tmpApi;

		lisenter = l;

		int cnt = getTjPdCnt();
		if(cnt > 0 && lisenter != null)
			lisenter.run(cnt);
	}

	public void queryTjPdCnt()
	{
		getLocInfo();

		api.postApi(R.string.zbt_app_tjpd_cnt_url, new Object[]{
				"kind", context.getString(R.string.ibg_kind), 
				"uid", db_handler.queryOnlyValue("ibg_udid"), 
				"gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr,
				});
	}

	/**
	 * A missing or non-numeric stored value yields 0.
	 */
	public int getTjPdCnt()
	{
		int cnt = 0;
		String str = db_handler.queryOnlyValue(ZBT_APP_TJPD_CNT + db_handler.queryOnlyValue("ibg_udid"));
		MyLog.d(tag, ZBT_APP_TJPD_CNT + ":" + str);

		if(MyFormat.isNumber(str)){
			cnt = Integer.parseInt(str);
		}

		return cnt;
	}

	public boolean clearTjPdCnt()
	{
		db_handler.deleteRecord(ZBT_APP_TJPD_CNT + db_handler.queryOnlyValue("ibg_udid"));
		return true;
	}


	/*NetApiListener*/
	public boolean updateUi(JSONObject retJson) {return false;}
	public void preLoad() {}

	/**
	 * Only a positive cnt is saved, so a reply of 0 leaves the earlier value in place. A failed
	 * save is tried once more, exceptions are swallowed, and the result is always false.
	 */
	public boolean processResult(JSONObject json)
	{
		try{
			if(json != null && json.getBoolean("ret")){
				int cnt = json.getInt("cnt");

				if(cnt > 0){

					if(!db_handler.forceSaveKeyValue(ZBT_APP_TJPD_CNT + db_handler.queryOnlyValue("ibg_udid"), "" + cnt, ""))
						db_handler.forceSaveKeyValue(ZBT_APP_TJPD_CNT + db_handler.queryOnlyValue("ibg_udid"), "" + cnt, "");

					if(lisenter != null)
						lisenter.run(cnt);
				}

				MyLog.d(tag, ZBT_APP_TJPD_CNT + ":" + cnt);
			}
		}catch (Exception ex){
		}

		return false;
	}

	/**
	 * Uses only the location last saved in the database; non-numeric values become 0.
	 */
	void getLocInfo()
	{
		String str_lng = null;
		String str_lat = null;

		//from the last location.
		str_lng = db_handler.queryOnlyValue("gps_lng");
		str_lat = db_handler.queryOnlyValue("gps_lat");

		double lng = 0.0;
		double lat = 0.0;
		//fetch the lat/lng from the last location.
		if(MyFormat.isDouble(str_lng))
			lng = Double.parseDouble(str_lng);

		if(MyFormat.isDouble(str_lat))
			lat = Double.parseDouble(str_lat);

		gps_lng = lng;
		gps_lat = lat;

		loc_addr = db_handler.queryOnlyValue("loc_addr");
	}

	public static interface TjPdCntCallback
	{
		void run(int cnt);
	}

}
