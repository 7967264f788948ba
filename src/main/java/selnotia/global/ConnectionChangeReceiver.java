/*
 * Reacts to connectivity broadcasts by recomputing whether images may be loaded from the network,
 * then broadcasting a status-change action to the app. The user's image-download preference sets
 * the starting value, and the current connection type can override it.
 */
package selnotia.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import selnotia.img.ImageNetUtils;
import selnotia.util.MyLog;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	static public String tag = "ConnectionChangeReceiver-TAG";
      /**
       * Action of the broadcast sent after each update, so listeners can react to the new
       * image-loading flag.
       */
      static public String NET_STATS_CHANGE = "selnotia.net_status.change";

	@Override
	public void onReceive(Context context, Intent intent) {
                if( context!=null ){
	  	   String PREFS_NAME = "selnotia.shuiji.namespace";
		   SharedPreferences  settings = context.getSharedPreferences(PREFS_NAME,  0);
                  settings.edit();
			// The preference defaults to true, so network image loading is allowed unless the user
			// turned it off.
			ImageNetUtils.bNotLoadFromNetWork  = !settings.getBoolean("net_down_img",true);
                                          
                      // Wi-Fi (2) always allows network images and no network (0) always blocks
                      // them; mobile (1) keeps the preference, e.g. preference off on mobile
                      // leaves loading blocked.
                      int iFlag = checkNetworkState(context);
                          if( iFlag == 2 )
				ImageNetUtils.bNotLoadFromNetWork  = false;
                                      else
                                          if( iFlag == 0 )
                                              ImageNetUtils.bNotLoadFromNetWork  = true;
                              MyLog.d(tag, "bNotLoadFromNetWork:"+ImageNetUtils.bNotLoadFromNetWork);

                            Intent broadIntent = new Intent(NET_STATS_CHANGE);

                            context.sendBroadcast( broadIntent );
                }
	}

		public int  checkNetworkState(Context context){
                          int state = 0;     //0:无可用网络1:gprs 2:wifi
                          ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                          // Returns 0 unless both mobile and Wi-Fi info exist; mobile is tested
                          // first, so when both are connected or connecting the result is 1, not
                          // 2.
                          if( cManager!=null&&cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null&&
                                  cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null  ){
        		  NetworkInfo.State mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			  NetworkInfo.State wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				  if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING )
					   state =  1;
				  else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
					   state =  2;
                          }
return state;
		}
}
