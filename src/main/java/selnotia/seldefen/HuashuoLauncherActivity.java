/*
 * Serves as the launch entry: it opens DGCViewActivity at once and finishes. It also implements
 * two network callbacks that record their completion as bits in flag. Only the server-path
 * callback leads on, starting HuashuoViewActivity once bit 1 is set, while the channel callback
 * just records bit 2.
 */
package selnotia.seldefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import selnotia.http.HttpUtil;
import selnotia.pindao.PindaoInfoIniter;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class HuashuoLauncherActivity extends Activity implements  HttpUtil.DnsCallback, PindaoInfoIniter.NetTjPdCallback
{

	public String tag = "HuashuoLauncherActivity-TAG";
	
	HttpUtil  httpUtil = null;

	int flag = 0;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        this.setContentView(R.layout.white_bg);
		
		httpUtil = new HttpUtil(this);

		Intent intent = new Intent( this, DGCViewActivity.class);
		startActivity(intent);
		this.finish();	
		
    }


	@Override
	public void getServerPathEnd(JSONObject json) {
		
		flag |= 1;
		
		MyLog.d( tag, "getServerPathEnd - flag:"+flag );
		
		exitActivity();
	}
	

	@Override
	public void getNetTjPdEnd(JSONObject json) {
		
		flag |= 2;
		
		MyLog.d( tag, "getNetTjPdEnd - flag:"+flag );
		
	}


	/**
	 * Proceeds only when bit 1 is set; bit 2 on its own never starts the next screen.
	 */
	void exitActivity() {

		if ( (flag & 1) != 0 ) {
			
			MyLog.d( tag, "exitActivity success!");
			
			Intent intent = new Intent( this, HuashuoViewActivity.class);
			startActivity(intent);
			this.finish();						
			
		} 
		
	}

}
