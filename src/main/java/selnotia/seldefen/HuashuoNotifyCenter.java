package selnotia.seldefen;

import android.content.Context;
import android.content.Intent;

import selnotia.dbop.SelnotiaDb;
import selnotia.net.NetApi;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class HuashuoNotifyCenter implements NetApi.NetApiListener{
	static public final String tag = "HuashuoNotifyCenter-TAG";

	static public final String NOTIFY_CENTER_ACTION="notify-center:action";
	static public final int NEWS_CNT_URL = R.string.user_status_all_url;
        static public final String USER_STATUS_ALL_JSON_KEY = "user-status-all-json";
        
        
        static public JSONObject getStatusJson(Context context)
        {
             if( context==null ) return null;
	     SelnotiaDb db = new SelnotiaDb(context);
	     String json_str = db.queryOnlyValue( USER_STATUS_ALL_JSON_KEY );
             JSONObject json=null;
             
             try{
               json =  new JSONObject( json_str );
             }catch(Exception e){}
             return json;
        }

        //position of the newsCnts array.	
	static final public int umsg_new=0;
	static final public int freq_cnt=1;
	static final public int circle_cnt=2;
        static final public int feed_cnt=11;
	static final public int app_new=13;
	static final public int pd_new=15;

  Context context=null;
  NetApi api = null;
  SelnotiaDb db_handler = null;
  GetNewsThread newsThread = null;
  JSONObject    statusJson = null;

  //news counts, indexed by the position constants above.
  
  int newsCnts[] = new int[100];

  public HuashuoNotifyCenter( Context param_ctx )
  {
      context = param_ctx;
      
      db_handler = new SelnotiaDb(context);
      api = new NetApi( db_handler );
      api.setListener(this);  //acting as interface NetApiListener
      newsThread = new GetNewsThread( 3600000/60 );
      
  }

  synchronized public void startQuery()
  {
       try{
        if( newsThread != null && !newsThread.isAlive() )
           newsThread.start();
        else
          newsThread.refreshQuery();
       }catch( Exception e )
       {
		  e.printStackTrace();
       }
  }

  synchronized public void stopQuery()
  {
       if(  newsThread != null && newsThread.isAlive() )
           newsThread.stopQuery();
  }

  synchronized public boolean haveNews()
  {
      boolean bHaveNews = false;
      for( int i=0; i<newsCnts.length; i++ )
      {
         if( newsCnts[i] > 0 )
        {
          bHaveNews = true;
          break;
        } 
      }
      return bHaveNews;
  }

 public void clearNewsCnts()
 {
     for( int i=0; i<newsCnts.length; i++ )
        newsCnts[i] = 0;
 }

 public void setNewsCnt(int pos, int val )
 {
    if( pos >=0 && pos < newsCnts.length && val>=0 )
      newsCnts[pos] = val;
 }

 public int getNewsCnt( int pos )
 {
    int ret = 0;
    if( pos >=0 && pos < newsCnts.length )
      ret = newsCnts[pos];
    return ret;
 }

  
  class GetNewsThread extends Thread {
	long sleepTime = 300000;
	boolean bQuery = true;
	final int  MAX_TIMES = 6;
        int maxTime=MAX_TIMES;
	public GetNewsThread( long time )
	{
		sleepTime = time;
	}
	public void refreshQuery()
	{
		bQuery = true;
                maxTime=MAX_TIMES;
                MyLog.e(tag,"into GetNewsThread-refreshQuery()");

	}
	public void stopQuery()
	{
		bQuery = false;
	}
	public void run() {
		MyLog.d(tag,"NewsThread-run");
                refreshQuery();
		while ( bQuery && maxTime>0 ) {
			getNewsCnt();
                        maxTime--;
			try {
				sleep(sleepTime);
			} catch (Exception e ) {
			}
		}
	}
  }
  
  public void getNewsCnt()
  {
	String managerID = db_handler.queryOnlyValue( "ibg_udid" );
	api.postApi( NEWS_CNT_URL, "uid",managerID, "app", context.getString(R.string.ibg_kind) );
  }

  public boolean updateUi( JSONObject json ) {

	  return false;
  }

  public boolean processResult( JSONObject json ) {
        statusJson = json;
        HuashuoConfigure.notifyCenter = this;
	
	try
        {
          if( json!=null && !json.has("connect_failed") && !json.has("session_failed")  )
            db_handler.forceSaveKeyValue( USER_STATUS_ALL_JSON_KEY,""+json,"");
	}catch(Exception e){e.printStackTrace();}

	MyLog.d(tag,"getUserFeedsCnt-json:" + json);
     if( json!=null )
     {
	try {
       if(  json!=null && json.getBoolean("ret") )
       {
	   newsCnts[umsg_new] =  json.has("umsg_new")?json.getInt("umsg_new"):0; 
	   newsCnts[freq_cnt] = json.has("freq_cnt")?json.getInt("freq_cnt"):0;
	   newsCnts[circle_cnt] = json.has("circle_cnt")?json.getInt("circle_cnt"):0;
       }	
	}catch( Exception e ){e.printStackTrace(); }

	try{
          if( json!=null && json.has("feed_cnt")  )
	      newsCnts[feed_cnt] = json.getInt("feed_cnt");
	  }catch(Exception e) {e.printStackTrace();}

	  //pd (报名) 新动态数据.
	  try {
		  newsCnts[pd_new] = json.getInt( "pd_new" );
	  }catch( Exception e ){}

	try{
           if( json!=null && json.has("app_ver") )
           {
	      int ver = json.getInt( "app_ver" );
	      int now_ver = Integer.parseInt( context.getString( R.string.version ) );

		if( ver>now_ver )
		  newsCnts[app_new] = ver; 
                 else
		  newsCnts[app_new] = 0;
			
	   }
	}catch(Exception e ){e.printStackTrace();}
	  
     sendNewsNotifyBroadcast( context );

     }

	 return false;
  }

  public void preLoad() {
  }

  static public void sendNewsNotifyBroadcast(Context context)
  {
     MyLog.d(tag,"into sendNewsNotifyBroadcast!");
     Intent notifyInt = new Intent( NOTIFY_CENTER_ACTION );
     context.sendBroadcast( notifyInt );
  }

}
