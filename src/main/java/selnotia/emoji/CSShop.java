/*
 * Handles shop links of kind "商铺". The id and content are passed as shop_id and shop_name, either
 * to ShopServiceActivity or to a ShopInfoPopWin.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.basic.ShopServiceActivity;
import selnotia.util.MyLog;
import selnotia.widget.ShopInfoPopWin;

public class CSShop extends CSProcessor {
	
	public static final String tag="CSShop-TAG";	
	
	protected static String CS_KIND="商铺";
	
	public CSShop()
	{}
	
	public CSShop(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSShop(view,pInfo,begin,end) ;
	}
	
	public boolean checkKind(String kind)
	{
		return CS_KIND.equals(kind) ;
	}
	
	public String getPortalKind()
	{
		return CS_KIND ;
	}	
	
	public static PortalInfo getPortalInfo(String shop_id,String name)
	{
		return new PortalInfo(CS_KIND,shop_id,name) ;
	}
	
	/**
	 * Built on the first popup click and reused afterwards.
	 */
	ShopInfoPopWin popWin = null ;
	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!") ;
		if(info==null || mTextView==null)
		 return ;
		
		if(this.directVisitCS)
		{
			Intent i = new Intent(mTextView.getContext(),ShopServiceActivity.class) ;
			i.putExtra("shop_id", info.id);
			i.putExtra("shop_name", info.content);
			mTextView.getContext().startActivity(i) ;
		}
		// This check is independent of directVisitCS. When both hold, the activity is started and
		// the popup is also shown.
		if(mTextView.getContext() instanceof Activity)
		{
			if(popWin==null)
				popWin = new  ShopInfoPopWin(mTextView.getContext(), info.id,info.content);	
			popWin.showDialog() ;
		}
	}
	
	/**
	 * Builds the same intent as the direct branch of onClick; info and mTextView must already be
	 * set.
	 */
	public Intent getIntent()
	{
		Intent i = new Intent(mTextView.getContext(),ShopServiceActivity.class) ;
		i.putExtra("shop_id", info.id);
		i.putExtra("shop_name", info.content);		
		return i ;
	}	
}
