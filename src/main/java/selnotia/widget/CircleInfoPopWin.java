/*
 * Shows a server-fetched circle profile in a dialog and lets the user visit the circle, open its
 * creator's page or send a join request. The constructor builds the dialog views and immediately
 * starts the info query. Each HttpAsyn callback stores its JSON in a field and posts a Runnable
 * through updateUiHandler, and only that Runnable touches the widgets. iOpFlag records which
 * request ran last, so the refresh view retries it and the join button stays inert until a load or
 * join reply sets it to 0. bLoadingCircleInfo and bJoinLoading stop a second request of the same
 * kind from starting while one is in flight.
 */
package selnotia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.circle.CircleViewActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class CircleInfoPopWin
{
	public static String tag = "CircleInfoPopWin-TAG";
	
	protected String cid = null;
	/**
	 * Copied from the server's "flag" value: zero or more shows the visit button and hides join,
	 * and a negative value does the reverse.
	 */
	int flag = 0;

	Context context = null;
	View popView = null;

	MyAlertDialog dialog = null;

	ImageView logoView = null;
	TextView nameText;
	TextView descText;
	
	TextView userNameText;
	String userName;
	
	View cancelView = null;
	View joinView = null;
	View visitView = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;

	TextView retText = null;
	View refreshView = null;

	View refreshListView = null;

	/**
	 * -1 before any request, 1 while info is loading, 2 after a join was sent, 0 once the info
	 * loaded successfully or a join reply was handled.
	 */
	int iOpFlag = -1;

	ImageView txView;
	
	TouxiangUtil txUtil = null;
	
	Drawable defaultBmp = null;
	
	SelnotiaDb db_handler = null;
	String ibg_udid = null;
	
	/**
	 * Created on the constructing thread's looper, so Runnables posted from HttpAsyn callbacks run
	 * on that thread rather than the callback's.
	 */
	final Handler updateUiHandler = new Handler();

	String name;
	String createUid;
	String desc;
	String img_id;	
	String tx_id;
	String kind;	

	final Runnable mUpdateCircleResults = new Runnable() {
		public void run() {
			dealWithCardInfo();
			// Cleared only after the reply is applied, so a refresh click cannot start another
			// query while widgets are being filled.
			bLoadingCircleInfo = false;

			loading.setVisibility(View.GONE);

		}

	};


	boolean bLoadingCircleInfo = false;

	JSONObject circleInfojson = null;

	/**
	 * initPopWin must run before queryCircleInfo, because the query shows the loading view and
	 * hides loadResultView, and db_handler must exist before the query reads ibg_udid.
	 */
	public CircleInfoPopWin( Context context, String cid )
	{
	    this.cid = cid;
	    this.context = context;

	    initPopWin();  

	    txUtil = new TouxiangUtil( context );
		defaultBmp = context.getResources().getDrawable( R.drawable.users );

	    db_handler = new SelnotiaDb( context );
	    queryCircleInfo();
	}

	/**
	 * Can be called before the query returns; the loading view then stays visible until the posted
	 * Runnable hides it.
	 */
	public void showPopWin( View root  )
	{
	   if(this.dialog!=null)
	   {
		   this.dialog.show();
	   }

	}



	void initPopWin()
	{

		popView = LayoutInflater.from( context ).inflate(R.layout.circle_info_popwin, null  );


		logoView = (ImageView)popView.findViewById( R.id.logo );
		
		nameText = (TextView)popView.findViewById( R.id.name );
		descText = (TextView)popView.findViewById( R.id.desc );
		
		userNameText = (TextView)popView.findViewById( R.id.user_name );		

		txView = (ImageView)popView.findViewById( R.id.tx );

		View userInfoView = popView.findViewById( R.id.create_user_info );

		joinView = popView.findViewById( R.id.join_btn );
		visitView = popView.findViewById( R.id.visit_btn );
		cancelView = popView.findViewById( R.id.cancel_btn );
		

		userInfoView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent i = new Intent( context, LbbsUserHomeActivity.class );
				i.putExtra( "uid", createUid );
				i.putExtra( "name", userName );
				i.putExtra( "tx_id", tx_id );
				context.startActivity( i );
			}
		});



		visitView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent( context,CircleViewActivity.class );
				i.putExtra( "cid", cid );

				context.startActivity( i );

			}
		});
		
		// Hidden until setWidgetVal chooses between visit and join from flag.
		visitView.setVisibility( View.GONE );

		joinView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order: creator, already joined or pending (flag >= 0), then
				// login; checkLogined shows its own alert when it returns false, so only a
				// logged-in non-member reaches the confirm dialog.
				if( iOpFlag == 0 ) {

					if( ibg_udid.equals( createUid ) ) {
						new AlertDialog.Builder( context ).
						setTitle( "您是“"+ name +"”的创建人，无须申请加入！"  ).
						setPositiveButton( "确定", null ).
						create().show();
					} else if( flag >= 0 ) {
						new AlertDialog.Builder( context ).
						setTitle( "您已经加入“"+ name +"”，或者加入请求正在审核中"  ).
						setMessage( "您可以联系相关的创建人，相信可以回快审核请求的处理." ).
						setPositiveButton( "确定", null ).
						create().show();						
					} else if( checkLogined() ) {
						new AlertDialog.Builder( context ).
						setTitle( "发送加入“"+ name +"”的验证请求"  ).
						setMessage( "验证请求通过后，你将能查看该通讯录所有成员的手机、QQ、邮箱等信息，并且可以灌水、查看活动公告！" ).
						setPositiveButton( "确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which ) {
								joinCircle();
							} } ).
						setNegativeButton( "取消", null ).
						create().show();						
					}
				}
			}
		});
		
		cancelView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				CircleInfoPopWin.this.dialog.dismiss();
				
			}
		});


		// The dialog's own buttons are hidden, so cancelView and the back-key listener below are
		// the ways this code closes it.
		dialog = MyAlertDialog.getInstance( context );
		dialog.setTitle( "云通讯录传送门" );
		dialog.setView( popView );
		dialog.setBtnVisibility( View.GONE );
		dialog.setLeftRightPadding( 0 );

		View popWinArea = popView.findViewById( R.id.root_view );
		
		popWinArea.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK ){
					CircleInfoPopWin.this.dialog.dismiss();
				}
				// Returning false leaves the back key unconsumed after dismissing.
				return false;
			}
		});

		




		loading = (LinearLayout) popView.findViewById( R.id.loading );
		loadText = (TextView) popView.findViewById( R.id.loadText );

		loadResultView = popView.findViewById( R.id.load_result );
		retText = (TextView) popView.findViewById( R.id.ret_info );

		refreshView = popView.findViewById( R.id.refresh );

        // Retries whichever request iOpFlag names; with -1 or 0 the click does nothing.
        View.OnClickListener clkListener= new View.OnClickListener() {
           	public void onClick(View v) {
           		switch(iOpFlag)
           		{                  			
           		case 1:
           			queryCircleInfo();
           			break;

           		case 2:
           			joinCircle();
           			break;
           			
           		default:
           			break;
           		}
           	}
        };

		if( refreshView != null )
		{
		    refreshView.setOnClickListener( clkListener );
	    }	
	}
	
	/**
	 * org.json getString and getInt throw on a missing key, and the exception is caught below;
	 * every read comes before any widget is touched, so one missing field leaves all texts,
	 * buttons and images unchanged.
	 */
	void setWidgetVal( JSONObject json )
	{
	try {
		
		if( json == null || json == null || ! json.getBoolean( "ret" ) ) {
			return ;
		}	

		name = json.getString( "name" );
		desc = json.getString( "desc" );
		createUid = json.getString( "uid" );
		userName = json.getString( "user_name" );
		tx_id = json.getString( "tx_id" );
		img_id = json.getString( "img_id" );
		MyLog.d( tag, "setWidgetVal: imgId:"+img_id+" tx_id:"+tx_id  );
		flag = json.getInt( "flag" );
		
        name = name == null ? "":name;
        desc = desc == null ? "":desc;

        nameText.setText( "" + name  );
		descText.setText( "" + desc );
		userNameText.setText( userName );

		// Example: flag 0 shows visit and hides join; flag -1 hides visit and shows join.
		if( flag >= 0 ) {
			visitView.setVisibility( View.VISIBLE );
			joinView.setVisibility( View.GONE );
		} else {
			visitView.setVisibility( View.GONE );
			joinView.setVisibility( View.VISIBLE );
		}
		

	  	getLogo();
	  	getTouxiang();
	} catch( Exception ex ) {
    	MyLog.d( tag, ""+ex.getLocalizedMessage() );
  	}		

	}

	/**
	 * A null or "0" img_id uses the default drawable; otherwise getTxBmp's result is set now, and
	 * the LoadImageCallback sets the background again if it is later called with a bitmap.
	 */
	void getLogo()
	{
		Drawable bmp = null;
		if( img_id==null || img_id.equals( "0" ) ){
			bmp = defaultBmp;
		} else {
			bmp = new MyBitmapDrawable( txUtil.getTxBmp( img_id, new LoadImageCallback( logoView ) ) );
		}
		
		if( bmp != null ) 
	  	{
	  		logoView.setBackgroundDrawable( bmp );
	  	}
	}

	/**
	 * Unlike getLogo, there is no "0" or null check here; tx_id goes to getTxBmp as it stands.
	 */
	void getTouxiang()
	{
		Drawable bmp = new MyBitmapDrawable( txUtil.getTxBmp( tx_id, new LoadImageCallback( txView ) ) );
		if( bmp != null ) 
	  	{
	  		txView.setBackgroundDrawable( bmp );
	  	}
	}


	/**
	 * On failure the server's "msg" is appended when the JSON exists, and iOpFlag stays 1 so
	 * refresh repeats the query; success sets iOpFlag to 0, which enables the join button.
	 */
	void dealWithCardInfo()
	{
		JSONObject json = circleInfojson;
		try {		
		
			if( json == null || ! json.getBoolean( "ret" )  ) {
				String s = json!=null? "原因："+json.getString( "msg" ) : "";
				retText.setText( "无法获取通讯录资料！"+s  );

				loadResultView.setVisibility( View.VISIBLE );

			} else {			
			    setWidgetVal( json );


			    loadResultView.setVisibility( View.GONE );
				iOpFlag = 0;
			}
		} catch( Exception ex ) {
              	     MyLog.d( tag, ""+ex.getLocalizedMessage() );
  	    }		
	}

	public void queryCircleInfo()
	{
		// A second call while a query is in flight returns at once.
		if( bLoadingCircleInfo ) return;
		bLoadingCircleInfo = true;


		// Read again on each query so the uid sent matches the current stored account.
		ibg_udid = db_handler.queryOnlyValue( "ibg_udid" );	
		
		iOpFlag = 1;
	 	loading.setVisibility( View.VISIBLE );

		loadResultView.setVisibility( View.GONE );

		HttpAsyn asyn = new HttpAsyn( db_handler );
		asyn.getJsonByPostFunc( R.string.circle_info_flag_url, new HttpAsynCallback()
		{
			public void dealWithData( JSONObject json )
			{
				circleInfojson = json;
				updateUiHandler.post( mUpdateCircleResults );				
			}	

		}, "uid", ibg_udid, "cid", cid );
	}

	

	// true : 已经登陆
	// false: 未有登陆
   boolean checkLogined()
   {
        // Counts as logged in only when the stored login_phone is non-null and equals ibg_udid; it
        // also refreshes ibg_udid for joinCircle.
        boolean  bRet = false;
        
		String udid = db_handler.queryOnlyValue( "login_phone" );
		ibg_udid = db_handler.queryOnlyValue( "ibg_udid" );
		MyLog.d( tag, "udid:"+udid+" ibg_udid:"+ibg_udid);

		if( udid == null || ! udid.equals( ibg_udid ) ) {
			bRet = false;
			new AlertDialog.Builder( context ).
				setTitle( "请先登录帐号" ).
				setMessage( context.getResources().getString( R.string.not_login_info2 ) ).
				setPositiveButton( "确定", null ).
				create().show();
		} else {
			bRet = true;
		}

		return bRet;

    }

	boolean bJoinLoading = false;
   /**
    * Sends the same uid and cid as the info query; iOpFlag 2 lets refresh resend the join until a
    * reply is handled.
    */
   void joinCircle()
   {
   	if( bJoinLoading )
      return;
   	bJoinLoading = true;
  	iOpFlag = 2;

	HttpAsyn asyn = new HttpAsyn( db_handler );
	asyn.getJsonByPostFunc( R.string.join_circle_url, new HttpAsynCallback()
	{
		public void dealWithData( JSONObject json )
		{
			joinRetJson = json;

			updateUiHandler.post( mUpdateJoinResults );
		}	

	}, "uid", ibg_udid, "cid", cid );
   }


   	JSONObject joinRetJson = null;

	/**
	 * Clears bJoinLoading after the result dialog is shown, so another join can then be sent.
	 */
	final Runnable mUpdateJoinResults = new Runnable() {
		public void run() {
			dealWithJoinResult();
			bJoinLoading = false;
		}

	};

	/**
	 * Both branches set iOpFlag to 0, so the join button keeps responding after a success or a
	 * failure.
	 */
	void dealWithJoinResult()
	{
		JSONObject json = joinRetJson;
	try {
	
		if( json != null && json.getBoolean( "ret" ) ) {

			new AlertDialog.Builder( context ).
          		setTitle( "验证请求发送成功" ).
          		setMessage( "请等待通讯录管理员审核！" ).
          		setPositiveButton( "确定", null ).
          		create().show();
          	iOpFlag = 0;

		} else {
		    MyLog.d( tag, "json:"+json );
			String s = json!=null? "原因："+json.getString( "msg" ) : "";
			new AlertDialog.Builder( context ).
          		setTitle( "发送申请请求失败" ).
          		setMessage( ""+s  ).
          		setPositiveButton( "确定", null ).
          		create().show();
          	iOpFlag = 0;
		}
	 } catch( Exception ex ) {
              	 MyLog.d( tag, ""+ex.getLocalizedMessage() );
  	 }		
	}
   

	/**
	 * Sets the loaded bitmap as the background of the view it was built for; a null view or bitmap
	 * is ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback
	{
		View img = null;

		public  LoadImageCallback( View imgTmp )
		{
			img = imgTmp;
		}

		public void loadedImage( Bitmap bm )
		{
			if(  img == null || bm == null  ) return;
				Drawable bmp = new MyBitmapDrawable( bm );
			img.setBackgroundDrawable( bmp );
		}
	}
}
