/*
 * Handles channel links of kind "频道". A click opens a PindaoPreviewDialog for the link's id and
 * content. getIntent instead targets LbbsMainCardListActivity, passing the id as kind_id and the
 * content as kind.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.util.MyLog;
import selnotia.widget.PindaoPreviewDialog;

public class CSPindao extends CSProcessor  {
	
	public static final String tag="CSPindao-TAG";	
	
	protected static String CS_KIND="频道";
	
	public CSPindao()
	{}
	
	public CSPindao(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSPindao(view,pInfo,begin,end) ;
	}
	
	public boolean checkKind(String kind)
	{
		return CS_KIND.equals(kind) ;
	}
	
	public String getPortalKind()
	{
		return CS_KIND ;
	}	
	
	/**
	 * The first argument becomes the link id and the second becomes its content.
	 */
	public static PortalInfo getPortalInfo(String user_id,String user_name)
	{
		return new PortalInfo(CS_KIND,user_id,user_name) ;
	}
	
	public void onClick(View widget) {
		MyLog.d(tag, "on click!") ;
		if(info==null || mTextView==null)
		 return ;
		
		PindaoPreviewDialog dlg = PindaoPreviewDialog.getInstance(mTextView.getContext(), info.id, info.content);
		dlg.show();
		
	}	
	
	/**
	 * Unlike onClick, this does not check for null, so info and mTextView must already be set.
	 * user_num and label are fixed at 0.
	 */
	public Intent getIntent()
	{
    	Intent i = new Intent(mTextView.getContext(),LbbsMainCardListActivity.class) ;
    	i.putExtra("kind_id", info.id);
    	i.putExtra("kind", info.content);
    	i.putExtra("user_num",0);
    	i.putExtra("label",0);
    	return i ;
	}
}
