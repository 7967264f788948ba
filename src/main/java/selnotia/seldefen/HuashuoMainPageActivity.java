/*
 * Shows a titled screen with three tabs, each filled by the window view of a child activity
 * started through the group's local activity manager. Each tab first holds a placeholder view; the
 * first time a tab is shown, showTab sees the placeholder and refreshPage replaces it with the
 * child activity's view, which mListViews keeps for later visits. Only the current tab's view is
 * attached to rootView. The title's post button opens the login screen or the new post screen,
 * depending on checkLogined.
 */
package selnotia.seldefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import selnotia.fromzjtxpost.activity.PostedNewActivity;

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.WhiteActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsFlagPostsActivity;
import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.lbbs.LbbsHotVisitorsActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.util.MyLog;
import selnotia.widget.TabColorLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

public class HuashuoMainPageActivity extends SelnotiaActivityGroup{

	public String tag = "HuashuoMainPageActivity-TAG";

	TouxiangUtil txUtil = null;
	/**
	 * Pager adapter whose pages are the entries of mListViews; instantiateItem hands back the
	 * stored view without adding it to the container.
	 */
	private class ViewPagerAdapter extends PagerAdapter {  
        @Override  
        public int getCount() {  
            return mListViews.size();
        }  
        
        @Override  
        public Object instantiateItem(View collection, int pos) {  
            return mListViews.get(pos);  
        }  
  
        @Override  
        public void destroyItem(View collection, int position,Object view) {  
            ((ViewPager) collection).removeView(mListViews.get(position));  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view == (object);  
        }  
  
        @Override  
        public void finishUpdate(View container) {}  
  
        @Override  
        public void restoreState(Parcelable state, ClassLoader loader) {}  
  
        @Override  
        public Parcelable saveState() {  
            return null;  
        }  
  
        @Override  
        public void startUpdate(View container) {}  
    }

	TabColorLayout tabLayout = null;

	LinearLayout rootView = null;

	ViewPagerAdapter viewAdapter;
	List<View> mListViews;  
	LayoutInflater mInflater;
	View nowView = null;
	int lastPos = -1;
	/**
	 * Placeholders per tab, kept so showTab and getInstanceView can tell by equality whether a tab
	 * still lacks its real view.
	 */
	List<View> mDefaultViews = new ArrayList();
	boolean tabClick = false;

	/**
	 * Per-tab suffix of the child activity id; getInstanceView lengthens it on every call, so each
	 * start uses a new id.
	 */
	String actIds[] = {"0","1","2","3","4"};

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.huashuo_main_page);

			txUtil = new TouxiangUtil(this);
			txUtil.DEFAULT_IMG_RES_ID = R.drawable.nm;

			initTitleArea();
			initWidget();
		}

	TitleSimpleLayout titleLayout = null;
	void initTitleArea()
	{
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("焦点坊坛");
		titleLayout.setVisiable(true, true);
		titleLayout.setOPText("发帖", 18f, R.color.post_send); 
		titleLayout.setOPListener(new View.OnClickListener(){
				public void onClick(View v) {
					// The login state is read from the local database again on each click.
					if(!checkLogined())
						startActivity(new Intent(HuashuoMainPageActivity.this,UserLoginActivity.class)); 
					else 
						startActivity(new Intent(HuashuoMainPageActivity.this, PostedNewActivity.class));
				}});
	}

	void initWidget(){
		rootView = (LinearLayout)findViewById(R.id.root_view);
		tabLayout = (TabColorLayout)findViewById(R.id.tab);
		tabLayout.addTabItem("最新互动", new View.OnClickListener(){public void onClick(View v) { tabClick = true; showTab(0); } });
		tabLayout.addTabItem("推荐话题", new View.OnClickListener(){public void onClick(View v) { tabClick = true; showTab(1); } }); 
		tabLayout.addTabItem("热门话题", new View.OnClickListener(){public void onClick(View v) { tabClick = true; showTab(2); } }); 
		tabLayout.setTipsTextSize(14f);

		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		// One placeholder per tab, so mListViews and mDefaultViews match the tab count and are
		// indexed by tab position.
		for(int i=0;i< tabLayout.getTabNum();i++)
		{
			View defaultView = mInflater.inflate(R.layout.white_bg, null);
			mListViews.add(defaultView);
			mDefaultViews.add(defaultView);
		}

		showTab(0);
	}

	void showTab(int i)
	{
		// The pressed position is set first because refreshPage reads it back to choose which tab
		// to build.
		tabLayout.setPressedPos(i);
		// Selecting the tab already shown changes only the pressed state.
		if(lastPos != i)
		{
			if(nowView != null) {
				rootView.removeView(nowView);
				nowView = null;
			}

			if(lastPos == i && tabClick)
			{
				tabClick = false;
				refreshPage();
				MyLog.d(tag, "showTab --> refreshPage");
			}else
				nowView = mListViews.get(i);

			// A placeholder here means the tab was never built, so refreshPage starts its child
			// activity and stores the new view in mListViews.
			if(nowView == null ||  nowView.equals(mDefaultViews.get(i))) refreshPage();

			if(nowView != null)
				rootView.addView(nowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			else
				Toast.makeText(this, "该页面无法启动", Toast.LENGTH_LONG).show();

			lastPos = i;
		}
	}

	Intent getIntent(Context cxt, Class<?> act_c)
	{
		Intent i = new Intent(cxt, act_c);
		return i;
	}

	/**
	 * Starts the child activity for a tab position with FLAG_ACTIVITY_CLEAR_TOP and returns its
	 * decor view; positions 0 to 3 map to the four forum activities, any other position to
	 * WhiteActivity.
	 */
	View getInstanceView(int iPos)
	{
		Intent i = null;
		String delId = null;
		int iFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// An id to destroy is set only when the tab already holds a real view, that is, on a
		// rebuild.
		if(!mListViews.get(iPos).equals(mDefaultViews.get(iPos))) delId = "huashuoFeedView:" + actIds[iPos];
		// Appends the position's digit: for position 1 the suffix goes "1", "11", "111", so tab
		// 1's first start uses "huashuoMainView:11".
		actIds[iPos] += iPos;
		View v = null;
		switch(iPos)
		{
		case 0:
			i = getIntent(this, LbbsLastPostsActivity.class).putExtra("user_start", false);
			v = getLocalActivityManager().startActivity("huashuoMainView:" + actIds[iPos], i.addFlags(iFlag)).getDecorView();
			break;		
		case 1:
			i = getIntent(this, LbbsFlagPostsActivity.class).putExtra("user_start", false);
			i.putExtra("title_pos", 2);
			v = getLocalActivityManager().startActivity("huashuoMainView:" + actIds[iPos], i.addFlags(iFlag)).getDecorView();
			break;		
		case 2:
			i = getIntent(this, LbbsHotPostsActivity.class).putExtra("user_start", false);
			v = getLocalActivityManager().startActivity("huashuoMainView:" + actIds[iPos], i.addFlags(iFlag)).getDecorView();
			break;		
		case 3:
			i = getIntent(this, LbbsHotVisitorsActivity.class).putExtra("user_start", false);
			v = getLocalActivityManager().startActivity("huashuoMainView:" + actIds[iPos], i.addFlags(iFlag)).getDecorView();
			break;		
		default:
			v = getLocalActivityManager().startActivity("huashuoMainView:" + actIds[iPos], new Intent(this, WhiteActivity.class).addFlags(iFlag)).getDecorView();
			break;
		}
		// The old activity is destroyed only after the new one has been started.
		if(delId != null)
		{
			getLocalActivityManager().destroyActivity(delId, true);
			MyLog.d(tag, "destroyActivity:" + delId);
		}
		return v;
	}

	/**
	 * Builds the pressed tab's view, makes it nowView and stores it in mListViews; the caller
	 * attaches it to rootView.
	 */
	void refreshPage()
	{
		int iPos = tabLayout.getPressedPos();
		nowView = getInstanceView(iPos);
		mListViews.set(iPos,nowView);
	}

	/**
	 * Returns true only when a stored login_phone exists and equals the stored ibg_udid; a missing
	 * login_phone gives false.
	 */
	boolean checkLogined(){
		SelnotiaDb db_handler = new SelnotiaDb(this);
		String udid = db_handler.queryOnlyValue("login_phone");
		String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		if(udid != null && udid.equals(ibg_udid))
			return true;
		else
			return false;
	}
}
