/*
 * Shows a compact weather panel with a condition icon, the city name and a temperature range. On
 * construction it inflates its layout and restores the last saved weather JSON from netApi's
 * database. It then displays that JSON and schedules a network request that sends the app kind and
 * the location stored in the application object. processResult turns a result JSON into the shared
 * fields weatherInfo, city, tempTips and tempRid, and updateUi copies those fields into the views,
 * so processResult must run first for each result. Tapping the panel shows the current summary as
 * a toast and requests fresh weather.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class DGCWeatherLayout extends RelativeLayout implements NetApi.NetApiListener {
    Context context = null;
    String url = null;
    View imgView;
    TextView titleText;
    TextView infoText = null;
    NetApi netApi = null;
    /**
     * Weather condition names kept in step with imgs: the name at index i selects imgs[i], so both
     * arrays must keep the same order, e.g. "多云" at index 1 maps to weather02.
     */
    String[] tips = {"晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨并伴有冰雹", "雨加雪", "小雨", "中雨", "大雨", "暴雨", "大暴雨"
            , "特大暴雨", "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴", "小雨-中雨", "中雨-大雨",
            "大雨-暴雨", "暴雨-大暴雨", "大暴雨-特大暴雨", "小雪-中雪", "中雪-大雪", "大雪-暴雪", "浮尘", "扬沙", "强沙尘暴"};

    int[] imgs = {
        R.drawable.weather01,
        R.drawable.weather02,
        R.drawable.weather03,
        R.drawable.weather04,
        R.drawable.weather05,
        R.drawable.weather06,
        R.drawable.weather07,
        R.drawable.weather08,
        R.drawable.weather09,
        R.drawable.weather10,
        R.drawable.weather11,
        R.drawable.weather12,
        R.drawable.weather13,
        R.drawable.weather14,
        R.drawable.weather15,
        R.drawable.weather16,
        R.drawable.weather17,
        R.drawable.weather18,
        R.drawable.weather19,
        R.drawable.weather20,
        R.drawable.weather21,
        R.drawable.weather22,
        R.drawable.weather23,
        R.drawable.weather24,
        R.drawable.weather25,
        R.drawable.weather26,
        R.drawable.weather27,
        R.drawable.weather28,
        R.drawable.weather29,
        R.drawable.weather30,
        R.drawable.weather31,
        R.drawable.weather32,
    };

    JSONObject cacheJson = null;

    /**
     * Summary shown by the click toast; it keeps this placeholder text until a result whose ret is
     * true has been processed.
     */
    String weatherInfo = "未知天气,正在重新查询!";
    public static final String WEATHER_CACHE_KEY = "weather_cache_key";
    String city = "";
    String tempTips = "";
    /**
     * Drawable id for the current condition; 0 or -1 means no usable image, and updateUi then
     * leaves the icon unchanged.
     */
    int tempRid = 0;
    Double gps_lng;
    Double gps_lat;
    String loc_addr;
    public static String tag = "DGCWeatherLayout-TAG";
    public DGCWeatherLayout(Context ctx) {
        super ( ctx);
        init(ctx);
    }

    public DGCWeatherLayout(Context ctx, AttributeSet attrs) {
        super ( ctx, attrs);
        init(ctx);
    }

    public DGCWeatherLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super ( ctx, attrs, defStyle);
        init(ctx);
    }

    void init(Context ctx){
        this.context = ctx;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this with true attaches the inflated views directly to this layout, so the
        // findViewById calls below search it.
        inflater.inflate(R.layout.dgc_weather, this, true);
        imgView = (ImageView)findViewById(R.id.img);
        titleText = (TextView)findViewById(R.id.title);
        infoText = (TextView)findViewById(R.id.info);
        titleText.setText("查询中");
        netApi = new NetApi(ctx);
        netApi.setListener(this);
        
        
        MyLog.d(tag, "get weather-info init()");
        this.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		Toast.makeText(context, "" + weatherInfo, Toast.LENGTH_LONG)
        		.show();
        		// Each tap schedules another delayed request, so repeated taps queue several
        		// requests.
        		getWeather();
        	}
        });
        
        // Runs last so that the views looked up above already exist when the cached result is
        // shown.
        loadCache();
    }

    void getWeather(){
    	SelnotiaApplication selnotiaApp = (SelnotiaApplication)context.getApplicationContext();
        try{
    	gps_lng = (Double)selnotiaApp.get("gps_lng");
    	gps_lat = (Double)selnotiaApp.get("gps_lat");
    	loc_addr = (String)selnotiaApp.get("loc_addr");
        }catch(Exception ex){
        	gps_lng = 0.0;
        	gps_lat = 0.0;
        	loc_addr = "";
        	MyLog.d(tag,"" + ((ex!=null)?ex.getLocalizedMessage():"null"));
        }
    	
        // The request is posted to netApi's handler with a 10 second delay. Its parameters are
        // name/value pairs in order, and the location values are captured now, not when the
        // request runs.
        netApi.updateUiHandler.postDelayed( new Runnable(){
            public void run(){
                netApi.setProcessDataOnThread ( true);
                netApi.postApi(R.string.dgc_weather2_url
                    , new Object[]{"app_kind", context.getString(R.string.ibg_kind)
                                      , "gps_lng", gps_lng , "gps_lat", gps_lat, "addr", loc_addr} );
            }} , 10000);
    }

    void loadCache(){
        ( new BackTask( new Runnable () {
                    public void run(){
                        String cacheStr = netApi.getDbHandler().queryOnlyValue( WEATHER_CACHE_KEY);
                        try{
                            // A missing or malformed cache entry throws here and the catch
                            // swallows it, so cacheJson stays null and updateUi shows the failure
                            // text.
                            cacheJson = new JSONObject( cacheStr);
                            processResult( cacheJson);
                        }catch(Exception ee){}
                    }
                }
                , new Runnable() {
                    public void run() { 
                        // Relies on cacheJson and the fields set by the first runnable; the
                        // network request is scheduled only after the cached state has been shown.
                        updateUi( cacheJson);
                        getWeather();
                    }
                }
            ) ).execute();
    }

    public void preLoad(){ }

    /**
     * Searches tips linearly and returns the drawable at the same index in imgs, -1 if that index
     * has no image, and 0 for an unknown name; e.g. "雾" at index 18 gives weather19.
     */
    int getRidByWeather(String chinese){
        for ( int i = 0; i < tips.length; i++){
            if ( tips[ i].equals( chinese ))
                return i < imgs.length ? imgs[ i] : -1;
        }
        return 0;
    }

    public boolean processResult( JSONObject json){
    	MyLog.d(tag,"get weather-info:"+json);
        if ( json != null){
            try{
                if ( json.getBoolean("ret"))
                {
                    JSONObject weatherJson = json.getJSONObject("weatherinfo");
                    // Concatenates the parts with no separator after the city; city "A", weather
                    // "晴", temp1 "20" and temp2 "10" give "A晴 20~10".
                    weatherInfo =	weatherJson.getString("city") 
                    		+ weatherJson.getString("weather")
							+ " "
							+ weatherJson.getString("temp1") 
							+ "~"  
							+ weatherJson.getString("temp2") ;
                    city = weatherJson.getString("city");
                    tempTips = weatherJson.getString("temp1") + "~"  + weatherJson.getString("temp2");
                    tempRid = getRidByWeather( weatherJson.getString("weather"));

                    // The marker prevents re-saving: a result read back from the cache already
                    // contains cached, so only results without it are written under
                    // WEATHER_CACHE_KEY.
                    if ( !json.has( "cached")){
                        json.put( "cached", true);
                        if ( netApi.getDbHandler().forceSaveKeyValue( WEATHER_CACHE_KEY, json.toString(), "")){
                            Log.d( tag, "weather json cached!");
                        }
                    }
                }

            }catch( Exception ee){ ee.printStackTrace(); }
        }
        return false;
    }

    /**
     * Shows the fields that processResult set, not values read from this JSON; the JSON only
     * decides between showing them and the failure text, and a null JSON gives the failure text.
     */
    public boolean updateUi(JSONObject json){
        try{
            if ( json != null && json.getBoolean("ret"))
            {
                titleText.setText("" + city);
                infoText.setText(tempTips);
                if ( tempRid > 0)
                    imgView.setBackgroundResource( tempRid);
            }
            else {
                infoText.setText("查询失败.");
            }
        }catch( Exception ee){ ee.printStackTrace(); }
        return false;
    }


}
