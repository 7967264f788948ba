/*
 * Lets the user confirm a position and return it to the caller. Coordinates start from the intent
 * extras and, 200 ms after creation, are replaced by any stored in the application object or,
 * failing that, in SelnotiaDb. The top-right button works in two steps: the first tap switches to
 * edit mode and relabels it, and the second saves coordinates and address and returns them as
 * result extras. While in edit mode, the back button asks before leaving without saving.
 */
package selnotia.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

public class SetMyPosActivity  extends Activity {
	String tag = "SetMyPosActivity-TAG";
	
	/**
	 * The coordinates that are saved and returned; 0.0 stands for unknown, as the absolute-sum
	 * checks in getLocInfo and shareLocInfo rely on.
	 */
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	
	double cur_lng = 0.0;
	double cur_lat = 0.0;
	
	String locAddr = null;
	String city = null;
	
	SelnotiaApplication app = null;
	
	TextView titleText = null;
	TextView gpsInfoText = null;
	
	View busBtn = null;
	View searchText = null;
	View searchImg = null;
	
	Button modPos = null;
  SelnotiaDb db_handler = null;
  
  /**
   * Shared by the search text and the search image; the entry typed in the dialog is handed to
   * searchLoc when the user confirms.
   */
  View.OnClickListener searchClk = new View.OnClickListener() {
    public void onClick(View v) {
      final EditText searchEdit = new EditText(SetMyPosActivity.this);
       
      new AlertDialog.Builder(SetMyPosActivity.this).setTitle("搜索地名：").setView(
          searchEdit).setPositiveButton("确定",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String value = searchEdit.getText().toString();

              searchLoc(value);
            }
          }).create().show();
    }
  };

  boolean bSearch = false;
  
  
  long lastOnModStatus = 0;
  boolean bShowModTips = false;
  
  String userName = null;
  String userPhone = null;
  String user_addr = null;
  String ibg_udid = null;
  boolean bFirstGetCurPos = false;
  
  /**
   * False until the first tap on modPos. It decides whether that button saves and whether the back
   * button asks for confirmation.
   */
  boolean onModStatus = false;
  
  double cross_lng = 0.0;
  double cross_lat = 0.0;
  double old_lng = 0;
  double old_lat = 0;
  
  
  @Override
  protected void  onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.map_pos);

    db_handler = new SelnotiaDb(this);
    initTitleArea();
    
    initMapParam();

    Handler handler = new Handler();
    // Runs after onCreate returns, so values stored in the application object or database override
    // those initMapParam read from the intent.
    handler.postDelayed(new Runnable() {
      public void run() {
        getLocInfo();
      }
    }, 200);
    
    
  }

  void initTitleArea() {
    
    View titleAreaView = (View) findViewById(R.id.title_area);
  
    if (titleAreaView != null) {
      titleAreaView.setVisibility(View.VISIBLE);
    }
    
    
  
    Button retBtn =  (Button) findViewById(R.id.ret_btn);
    titleText =  (TextView) findViewById(R.id.inner_title);
    
    gpsInfoText =  (TextView) findViewById(R.id.gps_info_text);   
    
    if (titleText != null) {
     titleText.setText("选择所在位置");
    }
    
    if (retBtn != null) {
      retBtn.setOnClickListener(   
          new View.OnClickListener() {
            public void onClick(View v) {
              
              // Outside edit mode the activity closes directly, without setting a result.
              if(!onModStatus) finish();
              else {
              new AlertDialog.Builder(SetMyPosActivity.this)
              .setTitle("确定不保存选择的位置？")
              .setMessage("要保存选择的位置，请点击右上角的“确定”按钮！")
              .setPositiveButton("确定", 
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      
                      finish();
                    }
                  }
              ).setNegativeButton("取消", 
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  }
              ).show();
              }
            }
          }  
      );
    }
    
    
    
    
    
    modPos =  (Button) findViewById(R.id.mod_btn);
    
    if (modPos != null) {
      modPos.setVisibility(View.VISIBLE);
      
      modPos.setOnClickListener(   
          new View.OnClickListener() {
            public void onClick(View v) {
              
              // The first tap only enters edit mode; only a tap made while in edit mode saves and
              // returns the position.
              if (!onModStatus) {
                setModStatus();
              }else {
              
                Toast.makeText(SetMyPosActivity.this,
                      "已经修改了当前位置",
                       Toast.LENGTH_SHORT).show();  

                shareLocInfo();
                
                Intent i = new Intent();
                i.putExtra("gps_lng", gps_lng);
                i.putExtra("gps_lat", gps_lat);
                i.putExtra("loc_addr", locAddr);
                
                // Result code 0 equals Activity.RESULT_CANCELED, so the caller has to read the
                // extras instead of expecting RESULT_OK.
                setResult(0, i);
                
                finish();
                
              }
             
            }
          }
      );
    }
    
    searchText = findViewById(R.id.search_text);    
    searchImg = findViewById(R.id.search_img);    
    
    // Unlike the title-area views, these are used without null checks, so layout map_pos must
    // contain both ids.
    searchText.setOnClickListener(searchClk);
    searchImg.setOnClickListener(searchClk); 
    
  }
  
  void searchLoc(String loc) {
    
    bSearch = true;
    
    
  }
  
  void shareLocInfo() {
    // The application map always receives all three values, even null or zero ones. The database
    // and shared preferences get the address only when it is non-null, and the coordinates only
    // when |lng| + |lat| exceeds 1.0; for example, (0.3, 0.5) sums to 0.8 and is not persisted.
    app = (SelnotiaApplication) getApplication();
    app.put("gps_lng", gps_lng);
    app.put("gps_lat", gps_lat);
    app.put("loc_addr", locAddr);

    if (locAddr != null) {
      db_handler.forceSaveKeyValue("loc_addr", locAddr, "");
      SharedPrefUtils.getInstance().putAddress(locAddr);
    }
   
    
    if (Math.abs(gps_lng) + Math.abs(gps_lat) > 1.0) {
      db_handler.forceSaveKeyValue("gps_lng", "" + gps_lng, "");
      db_handler.forceSaveKeyValue("gps_lat", "" + gps_lat, "");
      SharedPrefUtils.getInstance().putLongitude("" + gps_lng);
      SharedPrefUtils.getInstance().putLatitude("" + gps_lat);
    }
    
    
    
  }
  
  
  void setModStatus() {
    modPos.setText("确定");
    onModStatus = true;
  }
  
  /**
   * Reads three stored user fields and turns a missing value into an empty string, so later code
   * never sees null from these fields.
   */
  void getUserInfoOldValue() {
    userName = db_handler.queryOnlyValue("user-name");
    userPhone = db_handler.queryOnlyValue("user-phone");
    user_addr = db_handler.queryOnlyValue("p-user-address");
    
    
    userName = (userName == null) ? "" : userName;
    userPhone = (userPhone == null) ? "" : userPhone;
    user_addr = (user_addr == null) ? "" : user_addr;
  }
 
  /**
   * Counts the user as logged in only when login_phone exists and equals ibg_udid. Otherwise it
   * shows a notice, starts UserLoginActivity with request code 1 and returns false.
   */
  boolean checkLogined() {
    boolean bRet = true;
    
    String udid = db_handler.queryOnlyValue("login_phone");
    ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    
    MyLog.d(tag, "udid:" + udid + 
      " ibg_udid:" + ibg_udid
    );

    if (udid == null || !(udid.equals(ibg_udid))) 
    {  
      Toast.makeText(this,
      getResources().getString(R.string.not_login_info2), 
      Toast.LENGTH_LONG).show();  

      
      Intent intent = new Intent(this, UserLoginActivity.class);
      
      startActivityForResult(intent, 1);
      
      bRet = false;
    }
    
    return bRet;
  }

  void initMapParam() {
    Intent intent = getIntent();
    // Missing extras default to 0.0, the value treated as unknown, and city may be null.
    gps_lng = intent.getDoubleExtra("gps_lng", 0.0);
    gps_lat = intent.getDoubleExtra("gps_lat", 0.0);
    city = intent.getStringExtra("city");
  }
  
  // 读取上次保存的位置：先查应用共享数据，再查数据库
  void getLocInfo() {
      SelnotiaApplication app = (SelnotiaApplication) getApplication();     
      
      try{
        // A missing entry fails on unboxing null and a non-Double fails on the cast; either
        // exception is caught and logged, and the previous value stays.
        gps_lng = (Double)app.get("gps_lng");
      } catch(Exception ex){
        MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
      }
      
      try{
        gps_lat = (Double)app.get("gps_lat");
      } catch(Exception ex){
        MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
      }
      
      // An absolute sum below 0.1, such as (0.0, 0.0), counts as no position, so the last
      // coordinates saved in the database are tried instead.
      if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
        
        MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
        
        //shared db
        String str_lng = db_handler.queryOnlyValue("gps_lng");
        String str_lat = db_handler.queryOnlyValue("gps_lat");

        
        double val = 0.0;
        if (MyFormat.isDouble(str_lng)) {
          val = Double.parseDouble(str_lng);
        }
        
        if (MyFormat.isDouble(str_lat)) {
          val = Double.parseDouble(str_lat);
        }
        
        // Both stored strings must be numeric here; otherwise the position stays unknown.
        if (MyFormat.isDouble(str_lng) && MyFormat.isDouble(str_lat)) {
          gps_lng = Double.parseDouble(str_lng);
          gps_lat = Double.parseDouble(str_lat);
        }
      }
  }
  
  /**
   * Created while the activity is constructed on the main thread, so Runnables posted to it run on
   * the UI thread and may touch gpsInfoText.
   */
  final Handler updateUiHandler = new Handler();
  final Runnable mUpdateResults = new Runnable() {
      public void run() {
          // Writes the placeholder back into locAddr itself, so a later shareLocInfo returns and
          // saves that text as the address.
          locAddr = (locAddr == null) ? "未知地址" : locAddr;

          // Coordinates are cut to three decimals by MyFormat.getDoubleScaleVal for display only;
          // the fields keep full precision.
          double lngVal =  MyFormat.getDoubleScaleVal(gps_lng, 3);
          double latVal =  MyFormat.getDoubleScaleVal(gps_lat, 3);
          
          gpsInfoText.setText(locAddr 
              + "(" + lngVal + "," + latVal + ")"
          );  
      }
  };
  
  @Override 
  public void onPause() {
      SelnotiaApplication application = (SelnotiaApplication) getApplication();
      super.onPause();
  }
 
  
  @Override 
  public void onResume() {
     
      SelnotiaApplication application = (SelnotiaApplication) getApplication();
      super.onResume();
  }
  
  @Override 
  public void onDestroy() {
      super.onDestroy();
  }
  
}
