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
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.white_bg); 
    

    try {
      // Blocks the calling thread for three seconds, then opens WhiteActivity. This activity is
      // not finished.
      Thread.sleep(3000);
    } catch(Exception e) {}
  
    MyLog.d(tag, "into onCreate");
    Intent i = new Intent(this, WhiteActivity.class);
    startActivity(i);
    
     
  }
}
