/*
 * Shows a white screen without a title bar for three seconds, then starts WhiteActivity through
 * the baseHandler inherited from SelnotiaBaseActivity.
 */
package selnotia.basic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import selnotia.seldefen.R;
import selnotia.util.MyLog;

public class PreLoadingActivity extends SelnotiaBaseActivity {
  String tag = "PreLoadingActivity-TAG";

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView, so this call must
    // stay above it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.white_bg); 
    

    // Opens WhiteActivity three seconds later, without holding the main thread. This activity is
    // not finished.
    baseHandler.postDelayed(new Runnable() {
      public void run() {
        MyLog.d(tag, "into onCreate");
        Intent i = new Intent(PreLoadingActivity.this, WhiteActivity.class);
        startActivity(i);
      }
    }, 3000);
    
     
  }
}
