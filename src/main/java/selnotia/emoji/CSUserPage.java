/*
 * Handles user-home links of kind "个人主页". Both a click and getIntent open LbbsUserHomeActivity,
 * with the link id as uid and the content as name.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;

public class CSUserPage extends CSProcessor {
	
	public static final String tag="CSUserPage-TAG";	
	
	protected static String CS_KIND="个人主页";
	
	public CSUserPage()
	{}
	
	public CSUserPage(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSUserPage(view,pInfo,begin,end) ;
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
	 * post_id becomes the link id, later read as uid; subject becomes the content, later read as
	 * name.
	 */
	public static PortalInfo getPortalInfo(String post_id,String subject)
	{
		return new PortalInfo(CS_KIND,post_id,subject) ;
	}
	
	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!") ;
		if(info==null || mTextView==null)
		 return ;
		// Without an Activity context, the click is ignored.
		if(mTextView.getContext() instanceof Activity==false)
			return ;
		
		Activity act = (Activity)(mTextView.getContext()) ;
		
		Intent i = new Intent(act,LbbsUserHomeActivity.class);
		
	    i.putExtra("uid",info.id);
	    i.putExtra("name",info.content);
	    	
	    act.startActivity(i) ;
	}	
	
	/**
	 * Builds the same intent without the null or Activity checks, so info and mTextView must
	 * already be set.
	 */
	public Intent getIntent()
	{
		Intent i = new Intent(mTextView.getContext(),LbbsUserHomeActivity.class);
		i.putExtra("uid",info.id);
		i.putExtra("name",info.content);
		    	
		return i ;
	}
	
}
