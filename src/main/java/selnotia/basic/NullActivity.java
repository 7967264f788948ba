/*
 * Blank screen that requests no title bar and an indeterminate progress feature, both before
 * setContentView as Android requires, then shows white_bg.
 */
package selnotia.basic;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import selnotia.seldefen.R;

public class NullActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    	setContentView(R.layout.white_bg);
    }
}
