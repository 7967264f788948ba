/*
 * A base class for card views that show a titled block of data from a local key-value cache or the
 * network. init inflates the shared card layout, shows the loading view and hides the more link.
 * Subclasses supply the cache key, parse JSON in processResult, draw it in updateUi and fetch
 * fresh data in getDataFromNetWork. getDataFromCached reads the JSON stored under getCacheKey and
 * runs processResult then updateUi; save2Cache writes results under the same key.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.dbop.SdKeyValueDb;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;

import org.json.JSONObject;

public abstract class CardLayout extends LinearLayout implements NetApi.NetApiListener{

	public static String tag = "CardLayout-TAG";

	protected Context context = null;

	protected ImageView logoView = null;

	protected View loading = null;

	protected TextView  titleText;
	protected TextView  moreText;

	protected NetApi netApi = null;
	protected SdKeyValueDb kvdb = null;


	/**
	 * Reads and writes both use this key, so it must return the same value each time.
	 */
	protected abstract String getCacheKey();
	public  abstract boolean processResult(JSONObject json);
	public  abstract boolean updateUi(JSONObject json);
	public  abstract boolean getDataFromNetWork();


	public CardLayout(Context context){
		super(context);
		init(context);
	}

	public CardLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}


	/**
	 * Runs from the superclass constructors, before any subclass field initialisers, so an
	 * override must not rely on subclass fields.
	 */
	protected void  init(Context context){
		this.context = context;

		netApi = new NetApi(context);
		kvdb = new SdKeyValueDb(context);

		LayoutInflater.from(context).inflate(R.layout.card_layout, this, true);

		logoView = (ImageView)findViewById(R.id.item_icon);
		titleText = (TextView)findViewById(R.id.item_title);
		moreText  = (TextView)findViewById(R.id.item_more);
		loading   = (View)findViewById(R.id.item_loading);

		titleText.setText("");
		moreText.setText("[更多]");
		moreText.setVisibility(View.GONE);

		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void preLoad(){
	}

	/**
	 * Returns false when nothing is stored or the stored text is not valid JSON; otherwise returns
	 * true whatever processResult and updateUi report.
	 */
	public boolean getDataFromCached(){
		boolean result = false;
		JSONObject json = getCacheJSON();

		if( json == null ){
			result = false;
		}else{
			processResult(json);
			updateUi(json);
			result = true;
		}

		return result;
	}


	/**
	 * A parse error is logged and treated like a missing entry.
	 */
	protected JSONObject getCacheJSON(){
		JSONObject json = null;

		String key = getCacheKey();
		String str = kvdb.queryOnlyValue(key);

		if( str == null ){
			json = null;
		}else{
			try {
				json = new JSONObject(str);
			} catch (Exception e) {
				MyLog.d(tag, "" + e.getLocalizedMessage());
				json = null;
			}
		}

		return json;
	}


	/**
	 * Refuses null, failure markers and objects already flagged cached. Otherwise it adds
	 * cached=true to the caller's own object before saving, so saving that object a second time is
	 * refused. The store call's result is only logged.
	 */
	protected boolean save2Cache(JSONObject json){
		boolean result = true;

		if( json !=  null ){
			try {
				if( json.has("session_failed") || json.has("connect_failed") || json.has("cached") ){
					return false;
				}else {
					json.put("cached", true);
					
					boolean bRet = kvdb.forceSaveKeyValue(getCacheKey(), ""+json, "");
					MyLog.d(tag,"into save2Cache() save:" + bRet + " key:" + getCacheKey() + " json=" + json);
				}
			} catch (Exception e) {
				MyLog.d(tag, "" + e.getLocalizedMessage());
				result = false;
			}

		}else{
			result = false;
		}

		return result;
	}


}
