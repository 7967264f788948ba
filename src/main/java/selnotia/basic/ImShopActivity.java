/*
 * Shows the im_shop layout in a title-less window with the indeterminate progress feature, then
 * calls initWidget once the content view is in place.
 */
package selnotia.basic;

import android.os.Bundle;
import android.view.Window;

import selnotia.seldefen.R;

public class ImShopActivity extends SelnotiaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.im_shop);
		
		initWidget();
	}

	void initWidget() {
		
	}
}
