/*
 * Shows a weather icon, temperature and description, first from JSON cached in the "weather_info"
 * preferences and then from a POST request sent three seconds after construction. init inflates
 * the layout with the loading panel visible and the info panel hidden. getWeatherInfoForSP then
 * renders any cached reply and schedules getWeatherInfoFormNet on the Handler. A reply whose
 * isRet() is true overwrites the cache and is rendered through setWeatherInfo, which maps the
 * description to a drawable via getRidByWeather. The loading panel is hidden once the request
 * ends, whether it succeeded, failed or returned unusable data.
 */
package com.eltevio.seldefen.widget.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.api.WeatherInfoApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

/**获取天气信息，显示到界面上
 *
 * 先从sp中获取缓存的天气数据，延迟后再通过网络获取
 */

public class WeatherLayout extends RelativeLayout {

	private Context mContext;
	private View view;
	private RelativeLayout infoRL,loadingRL;//天气信息，加载
	private ImageView iv;
	private TextView temp,desc;
	private SharedPreferences sp;
	/**
	 * Weather descriptions matched exactly against the server text; each index pairs with the
	 * drawable at the same index in imgs, so both arrays must keep the same order.
	 */
	private String[] tips = {"晴","多云","阴","阵雨","雷阵雨","雷阵雨并伴有冰雹",
			"雨加雪","小雨","中雨","大雨","暴雨","大暴雨","特大暴雨","阵雪",
			"小雪","中雪","大雪","暴雪","雾","冻雨","沙尘暴","小雨-中雨",
			"中雨-大雨","大雨-暴雨","暴雨-大暴雨","大暴雨-特大暴雨",
			"小雪-中雪","中雪-大雪","大雪-暴雪","浮尘","扬沙","强沙尘暴"};
	private int[] imgs = {R.drawable.weather1,R.drawable.weather2,R.drawable.weather3,
			R.drawable.weather4,R.drawable.weather5,R.drawable.weather6,
			R.drawable.weather7,R.drawable.weather8,R.drawable.weather9,
			R.drawable.weather10,R.drawable.weather11,R.drawable.weather12,
			R.drawable.weather13,R.drawable.weather14,R.drawable.weather15,
			R.drawable.weather16,R.drawable.weather17,R.drawable.weather18,
			R.drawable.weather19,R.drawable.weather20,R.drawable.weather21,
			R.drawable.weather22,R.drawable.weather23,R.drawable.weather24,
			R.drawable.weather25,R.drawable.weather26,R.drawable.weather27,
			R.drawable.weather28,R.drawable.weather29,R.drawable.weather30,
			R.drawable.weather31,R.drawable.weather32};

	/**
	 * Created on the constructing thread, normally the UI thread, so the delayed fetch and its
	 * view updates start there.
	 */
	private Handler handler = new Handler();

	public WeatherLayout(Context context) {
		this(context, null);
	}
	
	public WeatherLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public WeatherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context,AttributeSet attrs){
		mContext = context;
		// Private store that holds the last accepted server reply under the key "weather".
		sp = mContext.getSharedPreferences("weather_info", Context.MODE_PRIVATE);
		view = LayoutInflater.from(context).inflate(R.layout.weather_layout,null);
		addView(view);
		
		loadingRL = (RelativeLayout) view.findViewById(R.id.weather_loading_ll);
		// Loading stays visible even after cached data is shown; only the network callbacks hide
		// it.
		loadingRL.setVisibility(View.VISIBLE);
		infoRL = (RelativeLayout) view.findViewById(R.id.weather_info_ll);
		infoRL.setVisibility(View.GONE);
		iv = (ImageView) view.findViewById(R.id.weather_ico_iv);
		temp = (TextView) view.findViewById(R.id.weather_temp_tv);
		desc = (TextView) view.findViewById(R.id.weather_desc_tv);
		
		getWeatherInfoForSP(); 
	}
	
	private void getWeatherInfoForSP(){

		String info = sp.getString("weather", null);
		if(!TextUtils.isEmpty(info)){
			Gson gson = new Gson();
			// Cached text is written only after it parsed successfully in onSuccess, so it is
			// expected to parse again here.
			WeatherInfoApi infoApi = gson.fromJson(info, WeatherInfoApi.class);
			setWeatherInfo(infoApi);
		}

		// The network request waits 3000 ms, so cached data can appear before the fresh reply
		// arrives.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWeatherInfoFormNet();
			}
		}, 3000);
	}
	
	private void getWeatherInfoFormNet(){
		String gps_lng = SharedPrefUtils.getInstance().getLongitude();
		String gps_lat = SharedPrefUtils.getInstance().getLatitude();
		String loc_addr = SharedPrefUtils.getInstance().getAddress();
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		
		// Coordinates and address are sent exactly as the preference helper returns them; no check
		// is made here.
		params.addBodyParameter("app_kind",mContext.getString(R.string.ibg_kind),"gps_lng",gps_lng,
				"gps_lat",gps_lat,"addr",loc_addr);
		
		String url = UrlApi.getUrl(mContext, R.string.dgc_weather2_url);
		
		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				
				LogUtils.e("get weather info" + responseInfo.result);
				Gson gson = new Gson();
				WeatherInfoApi infoApi = null;
				try {
					infoApi = gson.fromJson(responseInfo.result, WeatherInfoApi.class);
				} catch (JsonParseException e) {
					LogUtils.e("parse weather info failed: " + e.getMessage());
				}
				// A parse error leaves infoApi null, and a reply whose isRet() is false is neither
				// cached nor shown, so the previous data stays on screen.
				if(infoApi != null && infoApi.isRet()){
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("weather", responseInfo.result);
					editor.commit();

					setWeatherInfo(infoApi);
				}


				// Runs for every successful HTTP response, including unusable ones, so the spinner
				// does not stay up after a reply.
				loadingRL.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailure(WHttpException error, String msg) {
				super.onFailure(error, msg);
				loadingRL.setVisibility(View.GONE);
			}
		});
	}
	
	private void setWeatherInfo(WeatherInfoApi infoApi){
		
		String descStr = infoApi.getWeatherinfo().getWeather();
		iv.setBackgroundDrawable(mContext.getResources().getDrawable(getRidByWeather(descStr)));
		
		String tempS = infoApi.getWeatherinfo().getTemp1();
		// Keeps only the text before the first ℃; for example "25℃~18℃" becomes "25", and a value
		// without ℃ is shown whole.
		int index = tempS.indexOf("℃");
		if(index != -1){
			tempS = tempS.substring(0, index);
		}

		temp.setText("" + tempS);
		desc.setText("" + descStr);
		infoRL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the drawable at the index of the first exact match; a description not in tips, such
	 * as null or a new wording, gets imgs[2], the icon paired with tips[2].
	 */
	private int getRidByWeather(String weather){
		for(int i=0;i<tips.length;i++){
			if(tips[i].equals(weather)){
				if(i < imgs.length){
					return imgs[i];
				}else{
					return -1;
				}
			}
		}
		return imgs[2];
	}
}
