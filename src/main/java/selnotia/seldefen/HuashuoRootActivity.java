/*
 * An ActivityGroup that hosts two embedded activities and swaps their windows in as its content
 * view. It switches on extras that arrive either through onNewIntent or through a broadcast
 * receiver it registers for. An "op" of "quit" finishes the group, a "tab_id" of "朋友" shows the
 * friends view, and any other tab id shows the main view and rebroadcasts that id. The receiver is
 * registered in init and unregistered in onDestroy.
 */
package selnotia.seldefen;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import selnotia.sns.UserFriendsViewActivity;
import selnotia.util.MyLog;

public class HuashuoRootActivity extends ActivityGroup{
    public static String tag = "HuashuoRootActivity-TAG";
    View huashuoView = null;
    View friendsView = null;
    LinearLayout rootView=null;    
    BroadcastReceiver receiver = new MyBroadcastReceiver();

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	// Window features must be requested before setContentView, which init calls, so both requests
	// stay ahead of init().
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        init();
    }

    void init()
    {
        setContentView( getHuashuoView() );

       bindBroadcastReceiver();

    }

    View getHuashuoView()
    {
       Intent intent = new Intent( this, HuashuoViewActivity.class );
	// The id "view" names this embedded activity within the group's LocalActivityManager, and the
	// decor view of its window is what the group displays.
	return getLocalActivityManager().startActivity( "view", intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ).getDecorView();
    }

      
    View getFriendsView()
    {
       Intent intent = new Intent( this, UserFriendsViewActivity.class );
	return getLocalActivityManager().startActivity( "friends", intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ).getDecorView();
    }

     @Override
      public void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
            // Storing the new intent makes later getIntent calls see these extras instead of the
            // launch intent.
            setIntent(intent);

        String op = intent.getStringExtra("op");
        if( op!=null && op.equals("quit") )
        {
            finish();
        }
        else  {
            String tab_id = intent.getStringExtra( "tab_id" );
            if( tab_id!=null )
            {
                // Every tab id other than "朋友" goes to the main view, which also receives the id
                // by broadcast.
                if( tab_id.equals("朋友") )
                        showFriendView();
                else
                        showHuashuoView(tab_id);
             }
        }

      }


     void bindBroadcastReceiver()
     { 
          String OP_ACTION = getString( R.string.huashuo_root_action );
	  IntentFilter iFilter = new IntentFilter( OP_ACTION );
	  registerReceiver( receiver, iFilter );
     }

     @Override
     public void onDestroy()
     {
         // This pairs with the registration in bindBroadcastReceiver, and it runs before
         // super.onDestroy so the receiver is released while the activity is still alive.
         unregisterReceiver( receiver );
	 super.onDestroy();
     }

   void showFriendView()
   {
       // The friends view is built on first request and reused afterwards.
       friendsView = friendsView==null?getFriendsView():friendsView;
       setContentView( friendsView );
    }

    void showHuashuoView( String tab_id )
    {
      // init does not store the view it shows, so the first call here builds the main view through
      // getHuashuoView again.
      huashuoView = huashuoView==null?getHuashuoView():huashuoView; 
      setContentView( huashuoView );
           if( tab_id!=null )
            {
		      // Rebroadcasting the tab id lets the embedded main activity pick the matching tab.
		      String ACTION = getString( R.string.huashuo_view_action);	
		      Intent intent = new Intent( ACTION );
		     intent.putExtra( "tab_id", tab_id );
		      sendBroadcast( intent );
             }
    }

    class MyBroadcastReceiver extends BroadcastReceiver
    {
          @Override
          public void onReceive(Context context, Intent intent)
          {  
           if( intent!=null ) 
            {
                 String op = intent.getStringExtra( "op" );
                 // This uses the same rules as onNewIntent, so a broadcast and a new intent have
                 // the same effect.
                 if( op!=null && op.equals( "quit" )  )
                         finish();
                 else
                 {
                      String tab_id = intent.getStringExtra( "tab_id" );
                      MyLog.d(tag,"into onReceive tabId:"+tab_id);
                      if( tab_id!=null )
			{
                             if( tab_id.equals("朋友") )
                                     showFriendView();
                             else
                                     showHuashuoView(tab_id);
                        }
                 }  
            }

         }
    }
}
