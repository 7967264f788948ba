/*
 * Hosts an ImageUploadLayout for trying out image upload. onCreate sets up a title-less window
 * with the test layout, initWidget configures the upload widget with a device id, and activity
 * results are passed on to the widget.
 */
package selnotia.basic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.widget.ImageUploadLayout;

public class TestActivity extends SelnotiaBaseActivity {

	
	public String tag = "TestActivity-TAG";
	
	ImageUploadLayout mImgUpload = null;
	
	public void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so both calls come ahead of
		// inflating the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 

		
    	setContentView(R.layout.test_upload_img);
		
    	initWidget();
    	
		
	}
	
	
	void initWidget(){
		
		MyLog.d(tag, "udid:"+ibg_udid);
		
		// Falls back to "80006" when ibg_udid is null, so setInitInfo always receives a non-null
		// id.
		ibg_udid = ibg_udid != null?ibg_udid:"80006";
	
    	mImgUpload = (ImageUploadLayout) findViewById(R.id.image_upload_layout);  
       
    	mImgUpload.setInitInfo(ibg_udid, ImageUploadLayout.DEFAULT_IMG, this,null,null);
    	
	}

	/**
	 * Activity results arrive at the activity rather than at the view, so they are handed to the
	 * upload widget with their codes unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		mImgUpload.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
