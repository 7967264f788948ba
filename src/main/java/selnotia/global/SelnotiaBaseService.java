/*
 * A base Android service that opens the local database on creation and loads the stored device id,
 * safe_md5 value and session id, which later requests send along. Shop details are kept as JSON
 * strings under keys of the form shop_info:<id>. Lookups read that cache first and fall back to
 * the network, either on the calling thread or in a background thread. Network results whose ret
 * field is true are written back to the cache.
 */
package selnotia.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpPostJson;
import selnotia.http.HttpUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;

import org.json.JSONObject;

public  class SelnotiaBaseService  extends Service {
  
    	public String tag = "SelnotiaBaseService-TAG";
    	protected SelnotiaDb db_handler = null;
   	public String ibg_udid = null;
   	public String safe_md5 = null;
    	public String session_id = null;
    
	@Override
	public IBinder onBind(Intent intent) {
            MyLog.d( tag, "into onBind");
        	// Returning null means the service cannot be bound.
        	return null;
       }

    @Override
    public void onCreate() {
         MyLog.d( tag, "into onCreate");

		  db_handler = new SelnotiaDb( this);
		  // The ids load synchronously in onCreate, so the fields are set before any shop request
		  // uses them.
		  getIbgUdid();

    }

    void getIbgUdid(){
         	String 	udid = db_handler.queryOnlyValue("ibg_udid");
                String safe_md5 = db_handler.queryOnlyValue("safe_md5");
		// The ids count only when udid is present and not "0" and safe_md5 exists; only then is
		// the session id read.
		if( udid!=null&&!udid.equals("0")&&safe_md5!=null ){
				this.ibg_udid = udid;
				this.safe_md5 = safe_md5;
				MyLog.d( tag, "get udid from sqlite,udid-value:"+udid);
                                 getSessionId();
       		 }
    }

     void  getSessionId(){
         	session_id =  db_handler.queryOnlyValue("session_id");
      }

    public JSONObject getShopInfoFromNetwork(String shop_id){
		JSONObject ret = null;
              String url = new HttpUtil(this).getUrl( R.string.shop_info_url );
		MyLog.d(tag,"url:"+url);
		// Runs the HTTP request on the calling thread; the device id and session id are still null
		// if onCreate found none.
		ret = HttpPostJson.getJson(url, "shop_id", shop_id, "s_udid", ibg_udid,"s_id",session_id );
       	        if( ret!=null ){
			try{
				// Only a response with ret true is cached and returned; anything else, including a
				// JSON error, yields null.
				if( ret.getBoolean("ret") ){
                                         // Inserts the first time this shop is seen and updates
                                         // afterwards, so the same key is reused.
                                         String json_info = db_handler.queryOnlyValue( "shop_info:"+shop_id );
					if( json_info == null )
       					db_handler.saveKeyValue("shop_info:"+shop_id,ret.toString(),"");
					else 
       					db_handler.updateKeyValue("shop_info:"+shop_id,ret.toString(),"");
                                   
                                         return ret;
                                }
			}catch(Exception ex){
			    MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));  
			    return null;
			} 
                     }
                     return null; 
     }

     /**
      * Returns null when no info is found or the info has no name field.
      */
     public String getShopNameFromCache(String shop_id,boolean bRemoteAble){
          String ret = null;
           JSONObject json  = getShopInfoFromCache(shop_id,bRemoteAble );
		if( json!=null ){
                        try{
                             ret =  json.getString("name");
			}catch(Exception ex){}
               }
               return ret;
     }

     public JSONObject getShopInfoFromCache(String shop_id,boolean bRemoteAble){
            JSONObject ret = null;
            // Non-numeric ids return null before any cache or network access.
            if( !MyFormat.isNumber(shop_id) ){
                                     return null;
            }
	    ResultMap rtnMap = new ResultMap();
            String shop_info = db_handler.queryOnlyValue("shop_info:"+shop_id );
	    // On a cache miss with remote allowed, the info is fetched now on this thread; a cached
	    // string is parsed instead, and a corrupt entry is refetched only if remote is allowed.
	    if( shop_info == null&&bRemoteAble == true )
		        ret = getShopInfoFromNetwork(shop_id);
                else
                   if( shop_info !=null  ){
                           try{
					ret =  new JSONObject(shop_info);
                           }catch(Exception ex) {
                                  if( bRemoteAble )
                                       ret = getShopInfoFromNetwork(shop_id);
			   }
                  }
		     // When remote access is forbidden and nothing is found, a background thread fills the
		     // cache and null is returned, so a later call can hit the cache; each such call
		     // starts a new thread.
		     if(ret==null&&bRemoteAble==false )
			  new GetShopInfoThread(shop_id).start();
		return ret;

     }

     /**
      * Returns the database's result for the insert or the update.
      */
     public boolean saveShopInfoToCache(String shop_id,String info){
          boolean bRet = false;
            String json_info = db_handler.queryOnlyValue( "shop_info:"+shop_id );
	   if( json_info == null )
                   bRet = db_handler.saveKeyValue("shop_info:"+shop_id,info,"");
	    else 
                bRet = db_handler.updateKeyValue("shop_info:"+shop_id,info,"");
       
                return bRet;
     }
    
      /**
       * Fetches and caches one shop's info off the calling thread; apart from the cache write, its
       * result is discarded.
       */
      class GetShopInfoThread extends Thread{
           String shop_id = null;
            GetShopInfoThread(String shop_id){
                         this.shop_id = shop_id;
            }

            public void run(){
               getShopInfoFromNetwork( shop_id );
            }

     }

  
}
