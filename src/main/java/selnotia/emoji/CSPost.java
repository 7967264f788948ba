/*
 * Handles post links of kind "话说", passing the id on as post_id and the content as subject. A
 * click opens LbbsPostViewActivity directly when directVisitCS is set. Otherwise it shows a
 * preview popup that this instance creates once and reuses.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.util.MyLog;
import selnotia.widget.PostPreviewPopWin;

public class CSPost extends CSProcessor {
	
	public static final String tag="CSPost-TAG";	
	
	protected static String CS_KIND="话说";
	
	public CSPost()
	{}
	
	public CSPost(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSPost(view,pInfo,begin,end) ;
	}
	
	public boolean checkKind(String kind)
	{
		return CS_KIND.equals(kind) ;
	}
	
	public String getPortalKind()
	{
		return CS_KIND ;
	}	
	
	public static PortalInfo getPortalInfo(String post_id,String subject)
	{
		return new PortalInfo(CS_KIND,post_id,subject) ;
	}
	
	/**
	 * Created on the first click without directVisitCS and reused after that, so later clicks show
	 * the same popup.
	 */
	PostPreviewPopWin popWin = null ;
	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!") ;
		if(info==null || mTextView==null)
		 return ;
		
		Context context = mTextView.getContext() ;
		
		// When the text sits in one of these two activities, its parent activity from
		// Activity.getParent becomes the context for the intent or the popup.
		if(context instanceof LbbsLastPostsActivity)
			context = ((LbbsLastPostsActivity)(context)).getParent() ;
		if(context instanceof LbbsHotPostsActivity)
			context = ((LbbsHotPostsActivity)(context)).getParent() ;
		
		if(this.directVisitCS) 
		{
			Intent i = new Intent(context,LbbsPostViewActivity.class) ;
	    	
    		i.putExtra("post_id", info.id);
    		i.putExtra("subject", info.content);
    		
    		// The intent is started through the view's own context, not the parent chosen above.
    		mTextView.getContext().startActivity(i) ;
		}else{
			if(popWin==null)
				popWin = new PostPreviewPopWin(context, info.id,info.content);					
			popWin.showDialog() ;
		}
	}
	
	/**
	 * Makes the same context choice as onClick, but has no null check on mTextView or info.
	 */
	public Intent getIntent()
	{
		Context context = mTextView.getContext() ;
		
		if(context instanceof LbbsLastPostsActivity)
			context = ((LbbsLastPostsActivity)(context)).getParent() ;
		if(context instanceof LbbsHotPostsActivity)
			context = ((LbbsHotPostsActivity)(context)).getParent() ;
		
		Intent i = new Intent(context,LbbsPostViewActivity.class) ;
	    	
		i.putExtra("post_id", info.id);
		i.putExtra("subject", info.content);
		    		
		return i ;
	}
}
