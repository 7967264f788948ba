/*
 * Shows the plain white_bg layout without a title bar, with the indeterminate-progress window
 * feature requested before the content is set.
 */
package selnotia.basic;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import selnotia.seldefen.R;

public class WhiteActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.white_bg);

	}
}
