/*
 * Handles private-message links of kind "私信". Both a click and getIntent target UserMsgActivity,
 * with the link id as uid and its content as name.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.sns.UserMsgActivity;
import selnotia.util.MyLog;

public class CSUserMsg extends CSProcessor {
	
	public static final String tag="CSUserMsg-TAG";	
	
	protected static String CS_KIND="私信";
	
	public CSUserMsg()
	{}
	
	public CSUserMsg(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSUserMsg(view,pInfo,begin,end) ;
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
	 * The first argument becomes the id and the second the content, which onClick then reads as
	 * uid and name.
	 */
	public static PortalInfo getUserInfo(String user_id,String user_name)
	{
		return new PortalInfo(CS_KIND,user_id,user_name) ;
	}
	
	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!") ;
		if(info==null || mTextView==null)
		 return ;
		// Started through the view's context whatever its type; no Activity check is made here.
		Intent i = new Intent(mTextView.getContext(),UserMsgActivity.class) ;
		
	    i.putExtra("uid",info.id);
	    i.putExtra("name",info.content);
	    	
	    mTextView.getContext().startActivity(i) ;
	}	
	
	/**
	 * Puts the same extras as onClick, but with no null check.
	 */
	public Intent getIntent()
	{
    	Intent i = new Intent(mTextView.getContext(),UserMsgActivity.class) ;    	
	    i.putExtra("uid",info.id);
	    i.putExtra("name",info.content);
	    	
	    return i ;
	}
	
}
