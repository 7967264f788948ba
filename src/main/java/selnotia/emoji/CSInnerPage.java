/*
 * Turns in-app page links of kind "页面" into Android intents by looking up a numeric id in a static
 * table of id to Activity class, and maps tip titles to those ids. initPageMap pairs the three
 * arrays by index into two static maps. It must run before getIntent, getTitle2Id or getPortalInfo
 * can return anything but null or -1. A click resolves info.id through the static getIntent, adds
 * extras for a few titles and starts the page, or shows a toast when the id has no page.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.MoreInfoActivity;
import selnotia.basic.UserHomeActivity;
import selnotia.basic.WhiteActivity;
import selnotia.circle.CircleCreatorActivity;
import selnotia.circle.CircleListActivity;
import selnotia.seldefen.HuashuoMainActivity;
import selnotia.seldefen.HuashuoNearbyFeedsActivity;
import selnotia.seldefen.HuashuoShequnNearbyActivity;
import selnotia.seldefen.R;
import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.lbbs.LbbsNewsActivity;
import selnotia.lbbs.LbbsUserPostsActivity;
import selnotia.lbbs.LbbsUserReplyPostsActivity;
import selnotia.pindao.PindaoActivity;
import selnotia.pindao.PindaoHotListActivity;
import selnotia.pindao.PindaoHuashuoCreatorActivity;
import selnotia.pindao.PindaoJiaCommFuncActivity;
import selnotia.pindao.PindaoJiaHuashuoActivity;
import selnotia.pindao.PindaoJiaLifeFuncActivity;
import selnotia.pindao.PindaoKindSelectActivity;
import selnotia.pindao.PindaoNearbyListActivity;
import selnotia.pindao.PindaoTjActivity;
import selnotia.sns.NearbyUsersActivity;
import selnotia.sns.UserCsHistoryActivity;
import selnotia.sns.UserFeedsActivity;
import selnotia.sns.UserSysMsgActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.util.HashMap;

public class CSInnerPage extends CSProcessor {

	public static final String tag="CSInnerPage-TAG";	

	protected static String CS_KIND="页面";
	/**
	 * Filled only by initPageMap: page id to Activity class here, and tip title to page id in the
	 * map below.
	 */
	protected static HashMap<Integer, Class<?> > pageClsMap = new HashMap<Integer, Class<?>>();
	protected static HashMap<String , Integer> pageTipIdsMap = new HashMap<String, Integer>();
	
	/**
	 * Paired by position with pageIds, so the id at index i opens classes[i]. Some classes appear
	 * twice, so several ids open the same page.
	 */
	protected static final Class<?>[] classes = new Class<?>[] { 
		UserHomeActivity.class, 
		PindaoActivity.class, 
		WhiteActivity.class , 
		PindaoJiaCommFuncActivity.class,
		PindaoJiaLifeFuncActivity.class,
		PindaoKindSelectActivity.class , 
		PindaoHuashuoCreatorActivity.class,
		PindaoHotListActivity.class ,
		PindaoHuashuoCreatorActivity.class,
		LbbsUserPostsActivity.class,
		LbbsUserReplyPostsActivity.class,
		LbbsUserPostsActivity.class ,				
		LbbsUserReplyPostsActivity.class ,		
		NearbyUsersActivity.class ,
		UserCsHistoryActivity.class ,
		UserFeedsActivity.class,				
		UserSysMsgActivity.class ,
		HuashuoMainActivity.class,
		MoreInfoActivity.class,		
		
		CircleListActivity.class,
		CircleCreatorActivity.class,		

		LbbsNewsActivity.class,
		
		PindaoJiaHuashuoActivity.class ,
		PindaoTjActivity.class ,
		PindaoNearbyListActivity.class,
		
		HuashuoShequnNearbyActivity.class,
		LbbsLastPostsActivity.class,
		LbbsHotPostsActivity.class,
		HuashuoNearbyFeedsActivity.class,
	} ;
	
	/**
	 * There are thirty ids but only twenty-nine classes and twenty-nine names. initPageMap
	 * therefore maps only the first twenty-nine, and 200 is left with no class and no name.
	 */
	protected static final int [] pageIds= new int[] {
		101,103,107,108,109,
		110,111,112,113,114,
		115,117,119,120,125,
		
		130,135,137,145,149,
		
		153,155,160,165,169,
		
		180,
		
		185,
		
		190,
		
		195,
		
		200 ,
		
	};
    
    /**
     * Titles are paired by position with pageIds. "推荐频道" sits at both index 8 and index 23, and
     * HashMap.put keeps the later pair, so that title resolves to 165, not 113.
     */
    protected static final String[] names = new String[] {		
		"个人中心", "频道", "首页", "常用功能", "生活频道", "关注频道",
		"创建话说频道", "热门频道", "推荐频道",

		"我话我说", "我的参与", "他的话说", "他的参与",

		"附近的人", "浏览历史",

		"话说动态", "系统消息",

		"推荐关注","关于话说",
		   
		"添加云通讯录","创建云通讯录",
		
		"频道动态",		
		"关注话说频道" , 			
		"推荐频道" ,
		"附近的频道",
		"附近的社群",
		
		"最新互动",
		"热门话题",
		"附近的动态",
	};

	public CSInnerPage()
	{}
	
	public CSInnerPage(TextView view,PortalInfo pInfo,int begin,int end)
	{
		super(view,pInfo,begin,end) ;
	}
	
	/**
	 * Each loop stops at the shorter of its two arrays. Calling this again only puts the same
	 * pairs back.
	 */
	public static void initPageMap()
	{
		int i=0;
		for(i=0;i<pageIds.length && i<classes.length;i++)
		{
			pageClsMap.put(pageIds[i], classes[i]) ;
		}
		
		for(i=0;i<pageIds.length && i<names.length;i++)
		{
			pageTipIdsMap.put(names[i], pageIds[i]) ;
		}
	}
	
	/**
	 * Returns null when MyFormat.isNumber rejects ID or the id has no mapped class. For example,
	 * "101" gives an intent for UserHomeActivity, and "200" gives null.
	 */
	public static Intent getIntent(Context context,String ID)
	{
		Intent i = null;
		
		if(MyFormat.isNumber(ID))
		{
			int id = Integer.parseInt(ID);
			Class<?> cls = pageClsMap.get(id) ;
			if(cls!=null)
				i = new Intent(context,cls) ;
		}
		return i;
	}	
	
	@Override
	public CSProcessor getInstance(TextView view,PortalInfo pInfo,int begin,int end)
	{
		return new CSInnerPage(view,pInfo,begin,end) ;
	}
	
	@Override
	public boolean checkKind(String kind)
	{
		return CS_KIND.equals(kind) ;
	}
	
	@Override
	public String getPortalKind()
	{
		return CS_KIND ;
	}	
	
	/**
	 * -1 marks an unknown title, which includes every title looked up before initPageMap has run.
	 */
	public static int  getTitle2Id(String title)
	{
		Integer Id = pageTipIdsMap.get(title) ;
		return  (Id==null)?(-1):(Id);
	}
	
	/**
	 * The id is stored as its decimal string, which is the form getIntent parses back.
	 */
	public static PortalInfo getPortalInfo(String title)
	{
		Integer Id = pageTipIdsMap.get(title) ;
		return  (Id==null)?(null):(new PortalInfo(CS_KIND,Id+"",title));
	}
	
	/**
	 * Always null for this kind; onClick uses the static getIntent(Context, String) instead.
	 */
	public Intent getIntent()
	{
		return null ;
	}
	
	@Override
	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!") ;
		if(info==null || mTextView==null)
		  return ;
		// An Activity context is needed to start the page; without one the click does nothing.
		if(mTextView.getContext() instanceof Activity==false)
			return ;
		Activity act = (Activity)(mTextView.getContext()) ;
		Intent i = getIntent(act,info.id);
		if(i==null)
		{
			Toast.makeText(mTextView.getContext(), mTextView.getContext().
					getString(R.string.cs_unexist), Toast.LENGTH_SHORT).show();
		}
		else{
			i.putExtra("user_start", true) ;
			// For the two other-user titles (ids 117 and 119 once the map is built), the content
			// carries the user as dot-separated parts. For example, "x.name.42" gives name "name"
			// and uid "42"; with fewer than three parts neither extra is added.
			if(this.info.id.equals(""+getTitle2Id("他的话说"))
					||this.info.id.equals(""+getTitle2Id("他的参与")))
			{
				String strs[] = info.content.split("\\.") ;
				MyLog.d(tag,"strs:"+strs) ;
				if(strs!=null && strs.length>=3)
				{
					i.putExtra("uid",strs[2]) ; //uid
					i.putExtra("name",strs[1]) ; //user name
				}
			}
			
			// Only the title "推荐频道" (id 165) gets loc set to the string "false".
			if(this.info.id.equals(""+getTitle2Id("推荐频道")))
			{
				i.putExtra("loc", "false") ;
			}
			act.startActivity(i) ;
		}
	}
};
