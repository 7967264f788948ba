/*
 * Processor for shop units. Shop fields travel as a JSON string: the static parseContent builds it
 * and the instance parseContent reads it back into fields. processContext builds a ShopInfoLayout
 * sized to the host view, fills it with the shop fields and renders it into a bitmap that replaces
 * the unit as an image span. Unless the host is a CommEditText, it also adds a click span that
 * opens the shop screen with the same fields. When a callback is given, a finished logo load
 * reports success with the logo bitmap so the caller can render again.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.ShopServiceActivity;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CommEditText;
import selnotia.widget.ShopInfoLayout;

import java.util.regex.Matcher;

import org.json.JSONObject;

public class ShopInfoPortal implements PortalProcessor {	
	
	public static final String PORTAL_KIND = "商铺" ;
	public static final String tag = "ShopInfoPortal-TAG" ;
	
	Context context = null;
	public final static int PADDING = 5;

	String mShopName;
	String mImgId ;
	String mShopPhone ;
	String mShopNotice ;
	String mShopId;
	String mShopAddr;
	
	/**
	 * Set by createShopInfoArea, which processContext must call before using it.
	 */
	ShopInfoLayout shopInfoLayout = null ;

	
	public ShopInfoPortal getInstance() {
		return new ShopInfoPortal();
	}

	public static PortalInfo getPortalInfo(String shop_id, String content ) {
		return new PortalInfo(PORTAL_KIND,shop_id,content);
	}

	public boolean checkKind(String kind) {
		return kind != null && kind.equals(PORTAL_KIND);
	}

	public String getPortalKind() {
		return PORTAL_KIND ;
	}

	/**
	 * Normalizes before encoding: a non-numeric image id or phone becomes "0", and a null notice
	 * or address becomes ""; a null name yields null. For example, ("x", "A", null, null, "123")
	 * gives img_id "0", name "A", notice "", addr "" and phone "123".
	 */
	static public String parseContent(String imgId, String shopName, String shopNotice, String shopAddr, String shopPhone)
	{
		if( shopName == null ) return null ;
		String tmpStr = null ;
		
		if( !MyFormat.isNumber(imgId) )
			imgId = "0" ;
		if( shopNotice == null )
			shopNotice = "";
		if( shopAddr == null )
			shopAddr = "" ;
		if( !MyFormat.isNumber(shopPhone) )
			shopPhone = "0";
		
		JSONObject json = new JSONObject();
		try{
			json.put("img_id", imgId);
			json.put("name", shopName);
			json.put("notice", shopNotice);
			json.put("addr", shopAddr);
			json.put("phone", shopPhone);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return tmpStr ;
		}

		tmpStr = json.toString();
		return tmpStr ;
	}

	boolean parseContent(String content)
	{
		if( content == null )
			return false ;

		// Returns true once the content is a JSON object, even if a key is missing; reading stops
		// at the first missing key, keeping the fields set before it.
		JSONObject json = null ;
		try{
			json = new JSONObject(content);

			mShopName = json.getString("name");
			mImgId = json.getString("img_id");
			mShopNotice = json.getString("notice");
			mShopAddr = json.getString("addr");
			mShopPhone = json.getString("phone");
		}catch(Exception ex) {
		}

		return json != null ;
	}

	
	protected void createShopInfoArea(TextView textView)
	{
		context = textView.getContext();
		int padding = ScreenUtil.dip(context, PADDING);
		
		ScreenUtil.measureView(textView);
		// Width available for content inside the host's horizontal padding.
		int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		MyLog.d(tag, "bmp textView -w:"+textView.getWidth()+" -h:"+textView.getHeight()+" mW:"+textView.getMeasuredWidth()+
				" mH:"+textView.getMeasuredHeight());

		int screenWidth = ( textView.getContext() instanceof Activity ) ? ScreenUtil.getScreenWidth((Activity)textView.getContext()) : Integer.MAX_VALUE;
			
		// Capped only when wider than the screen, and a non-Activity context uses
		// Integer.MAX_VALUE, so there is no cap. For example, width 1200, screen 1080 and padding
		// 10 give 1060.
		if( width > screenWidth ) 
		{
			width = screenWidth - padding*2 ;
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	 	 		width, LinearLayout.LayoutParams.WRAP_CONTENT );
		 	 
		shopInfoLayout = new ShopInfoLayout(context);
		shopInfoLayout.setLayoutParams(lp);

		shopInfoLayout.setPadding(padding, padding, padding, padding);
	}
	

	public boolean processContext(TextView textView, SpannableStringBuilder builder, Matcher matcher, 
			PortalInfo pInfo, PortalAsynCallback asynCallback )
	{
		if( pInfo == null || textView == null || builder == null )
			return false ;

		MyLog.d(tag, "info-id:"+pInfo.id+" kind:"+pInfo.kind+" c:"+pInfo.content);
		final PortalAsynCallback tmpCallback = asynCallback ;
		
		createShopInfoArea(textView);
		
		// With no callback, as in the rerun pass, logo loads report nothing back.
		if( asynCallback != null )
			shopInfoLayout.setLoadLogoCallback(new ShopInfoLayout.LogoLoadCallback() {
				public void loadImgFinished(Bitmap bmp)
				{
					MyLog.d(tag, "loadImgFinished !" + bmp );
					if( tmpCallback != null )
						tmpCallback.loadNetworkInfoFinished(true, "success", bmp);
				}
			});
		
		if( !MyFormat.isNumber(pInfo.id) )
			return false ;
			
		mShopId = pInfo.id;
		if( !parseContent(pInfo.content) ) {
			return false ;
		}
		
		shopInfoLayout.setShopInfo(mShopId,mImgId,mShopName,mShopPhone,mShopNotice,mShopAddr);
		
		Bitmap bmp = null;
		bmp = ScreenUtil.getBitmapFromView(shopInfoLayout);
		
		if( bmp != null )
			bmp = Bitmap.createBitmap(bmp);
		if( bmp == null )
			return false;
		
		MyLog.d(tag, "bmp textView w:"+textView.getMeasuredWidth()+" h:"+textView.getMeasuredHeight() );
		MyLog.d(tag, "bmp w:"+bmp.getWidth()+" h:"+bmp.getHeight());

		Drawable drawable = new MyBitmapDrawable(bmp);
		// Bounds match the rendered layout's pixels, so the span takes the layout's full size.
		drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight() );

		ImageSpan span = new ImageSpan(drawable);
		MyLog.d(tag, "span："+span+"start:"+matcher.start()+" end:"+matcher.end());
		builder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
				
		//可点击的包含类，如评论框等，不用显示clickableSpan
		if( !(textView instanceof CommEditText) ) {
		MyLog.d(tag, "into set clickSpan:"+mShopId);
		// Copied into finals so the click opens with this unit's values even after a later call
		// overwrites the fields.
		final String shopId = mShopId ;
		final String shopName = mShopName ;
		final String shopPhone = mShopPhone ;
		final String shopNotice = mShopNotice ;
		final String shopAddr = mShopAddr;
		final String shopImgId = mImgId;
		final TextView tmpTextView = textView ;
		ClickableSpan click_span=new ClickableSpan(){
				@Override
				public void onClick(View widget) {
					MyLog.d(tag, "is click! postId:"+shopId);
					// Starting the screen needs an Activity context; with any other context the
					// click does nothing.
					if( tmpTextView.getContext() instanceof Activity )
					{
						Intent intent = new Intent (tmpTextView.getContext(), ShopServiceActivity.class);
						intent.putExtra("shop_id", shopId);
						intent.putExtra("shop_name", shopName);
						intent.putExtra("shop_notice", shopNotice);
						intent.putExtra("img_id", shopImgId);
						intent.putExtra("shop_phone", shopPhone);
						intent.putExtra("shop_address", shopAddr);
						
						tmpTextView.getContext().startActivity(intent);
					}
				}
		};

			// Any click spans already in the unit's range, including URLSpans from auto-link, are
			// removed first so the shop click is not doubled by another handler.
			ClickableSpan[] click_spans = builder.getSpans(matcher.start(), matcher.end(), ClickableSpan.class);
			if( click_spans.length != 0 ) {
				for( ClickableSpan c_span : click_spans  ) {
					builder.removeSpan(c_span);
				}
				
		}

		builder.setSpan(click_span, matcher.start(),matcher.start()+3 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return true ;
	}
}
