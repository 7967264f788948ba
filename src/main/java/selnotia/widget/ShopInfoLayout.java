/*
 * Shows a shop's logo, name, notice and address. Values arrive either directly through setShopInfo
 * or through setShopId, which posts shop_id to the shop-info URL and hands the JSON reply to
 * updateUiHandler. updateUI then overwrites the name, notice, address and image id and re-renders
 * through setWidgetVal. The phone number is set only through setShopInfo; along with the other
 * fields it goes into the intent that shopInfoOnclkListener sends to ShopServiceActivity.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.ShopServiceActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.ShopWh32ImgUtil;
import selnotia.util.MyLog;

import org.json.JSONObject;

public class ShopInfoLayout extends LinearLayout {
    public static String tag = "ShopInfoLayout-TAG";

    protected Context mContext = null;
    protected ImageView mLogoView = null;
    protected TextView mNameText;
    protected TextView mNoticeText;
    protected TextView mAddrText;
    
    protected String mShopId;
    protected String mImgId;
    protected String mShopName;
    protected String mShopNotice;
    protected String mShopAddr;
    protected String mShopPhone;
    
    LogoLoadCallback logoLoadCallback = null;
    
    ShopWh32ImgUtil imgUtil = null;
    
    /**
     * Public so that callers can attach it. It reads the fields at click time, so it carries the
     * latest loaded values.
     */
    public OnClickListener shopInfoOnclkListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent =
					new Intent(mContext,
							ShopServiceActivity.class);
				intent.putExtra("shop_id", mShopId);
				intent.putExtra("shop_name", mShopName);
				intent.putExtra("img_id", mImgId);
				intent.putExtra("shop_address", mShopAddr);
				intent.putExtra("shop_notice", mShopNotice);
				intent.putExtra("shop_phone", mShopPhone);
				mContext.startActivity(intent);
			}
  	  	
      };
	
	public ShopInfoLayout(Context context) {
		super(context);
		init(context);
	}
	
	public ShopInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	void init(Context context){
		mContext = context;
		
	    LayoutInflater.from(context)
		  .inflate(R.layout.shop_info_widget, this, true);
        
		mLogoView = (ImageView)findViewById(R.id.logo);
		mNameText = (TextView)findViewById(R.id.shop_name);
		mNoticeText = (TextView)findViewById(R.id.shop_notice);
		mAddrText = (TextView)findViewById(R.id.shop_addr);
		
		imgUtil = new ShopWh32ImgUtil(mContext);
		
		// Starts with placeholder ids "0" and null texts, which setWidgetVal turns into empty
		// strings, so the views are filled before any data arrives.
		setShopInfo("0", "0" , null, null, null, null);
	}
	
	public void setShopInfo(String shop_id,String img_id,
			String name , String phone,
			String notice, String addr){
		
		this.mShopId = shop_id;
		this.mImgId = img_id;
		this.mShopName = name;
		this.mShopNotice = notice;
		this.mShopAddr = addr;
		this.mShopPhone = phone;
		
		setWidgetVal();
	}
	
	public void setShopId(String shop_id){
		this.mShopId = shop_id;
		getShopInfo();
	}
	
	public void setLoadLogoCallback(LogoLoadCallback callback){
		this.logoLoadCallback = callback;
	}
	
	void setWidgetVal(){

		getLogo();
		// Null strings become "" and are stored back, so later readers, including the click
		// intent, see "" instead of null.
		mShopName = (mShopName==null)?"":mShopName ;
		mShopNotice = (mShopNotice==null)?"":mShopNotice ;
		mShopAddr = (mShopAddr==null)?"":mShopAddr ;
		
		mNameText.setText(mShopName);
		mNoticeText.setText(mShopNotice);
		mAddrText.setText(mShopAddr);
		
		((ImageViewComm)mLogoView).setImageInfo(this.mImgId, true);
	}
	
	void getLogo(){
		// The bitmap getCommBmp returns is shown right away, and a bitmap delivered later through
		// the callback is shown too. Only that later path notifies logoLoadCallback.
		Bitmap tmp = imgUtil.getCommBmp(mImgId,
			new SelnotiaLoadImageCallback() {
				@Override
				public void loadedImage(Bitmap bmp) {
					if( bmp != null ){
						MyBitmapDrawable drawable =
								new MyBitmapDrawable(bmp);
						mLogoView.setBackgroundDrawable(drawable);
						
						if( logoLoadCallback != null )
							logoLoadCallback.loadImgFinished(bmp);
					}
				}
		});
		
		if( tmp != null ){
			MyBitmapDrawable drawable =
					new MyBitmapDrawable(tmp);
			mLogoView.setBackgroundDrawable(drawable);
		}
	}
	
	void getShopInfo() {
		// While a request is pending, further setShopId calls only change mShopId. The reply that
		// arrives fills the views and clears the flag, and no new request is made for the newer
		// id.
		if (!bLoading) {
			bLoading = true;

			HttpAsyn asyn = new HttpAsyn(new SelnotiaDb(mContext));
			asyn.getJsonByPostFunc(R.string.shop_info_url,
					new HttpAsynCallback() {

						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
					}, new Object[] { "shop_id", mShopId, "from" , "user"});
		}
	}
	
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
			bLoading = false;
		}
	};
	
	JSONObject retJson = null;
	boolean bLoading = false;
	
	void updateUI(){
		try {
			// Nothing changes when the reply is null or ret is false. A missing key throws after
			// earlier fields were assigned, so those stay changed while setWidgetVal is skipped.
			if( retJson != null && retJson.getBoolean("ret") ){
				JSONObject json = retJson;
				mShopName = json.getString("name");
				mShopNotice = json.getString("notice");
				mShopAddr = json.getString("address");
				mImgId = json.getString("img_id");
				setWidgetVal();
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ((ex!=null)?ex.getLocalizedMessage():"null"));
		}
		
	}
	
	public interface LogoLoadCallback {
		public void loadImgFinished(Bitmap bmp);
	}
}
