/*
 * Hosts three feed tabs inside one activity group and swaps a single child view into the root
 * layout. initWidget registers the tabs and fills two parallel lists with one blank placeholder
 * view per tab. showTab then decides on each call whether to reuse a tab's cached view or to build
 * a fresh one through refreshPage and getInstanceView. Each fresh page is a child activity started
 * through the local activity manager under a new id, and the page it replaces is destroyed
 * afterwards. A repeated click on the tab already shown forces such a rebuild.
 */
package selnotia.seldefen;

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

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.basic.WhiteActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.sns.UserFeedsActivity;
import selnotia.util.MyLog;
import selnotia.widget.TabColorLayout;

import java.util.ArrayList;
import java.util.List;

public class HuashuoFeedActivity extends SelnotiaActivityGroup {

	public static String tag = "HuashuoFeedActivity-TAG";
	
	TabColorLayout tabLayout = null;
	LinearLayout rootView = null;
	
	LayoutInflater mInflater;
	
	/**
	 * The view currently attached to rootView; showTab detaches it before attaching the next one.
	 */
	View nowView = null;
	/**
	 * A value of -1 means nothing has been shown yet, so the first showTab always takes the
	 * tab-switch branch.
	 */
	int lastPos = -1;
	
	/**
	 * Holds the current view for each tab, indexed by tab position; each entry starts as the
	 * placeholder and is replaced by refreshPage.
	 */
	List<View>  mListViews;
	
    /**
     * Holds the same placeholders as mListViews at first but is never changed, so an identity
     * check tells whether a tab still lacks a real page.
     */
    List<View>  mDefaultViews = new ArrayList<View>();
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so these calls have to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        this.setContentView(R.layout.huashuo_feed);
        
        initWidget();

    }
    
    
    /**
     * Every tab listener sets this just before calling showTab, so a click on the tab already
     * shown reloads it; only the same-tab branch clears it.
     */
    boolean tabClick = false;
    
    void initWidget(){
    	
    	rootView = (LinearLayout)this.findViewById(R.id.root_view);
    	tabLayout = (TabColorLayout)this.findViewById(R.id.tab);
    	
    	tabLayout.addTabItem("关注动态", new View.OnClickListener(){
        	
        	public void onClick(View v) {
	        				
        		tabClick = true;
        		
        		showTab(0);
        		
    		}
        	
        });
    	
    	tabLayout.addTabItem("@我", new View.OnClickListener(){
        	
        	public void onClick(View v) {
        		
        		tabClick = true;
        		
        		showTab(1);
        		
    		}
        	
        });
    	
    	tabLayout.addTabItem("朋友们", new View.OnClickListener(){
        	
        	public void onClick(View v) {
        		
        		tabClick = true;
        		
        		showTab(2);
        		
    		}
        	
        });
    	
    	tabLayout.showSlidingMenuBtn();
    	
        mListViews = new ArrayList<View>();
		
    	mInflater = getLayoutInflater();
    	
    	// Both lists get the same instance for each tab, and the equals checks in showTab and
    	// getInstanceView rely on that.
    	for ( int i = 0; i < tabLayout.getTabNum(); i++ ) {
    		
    		View defaultView = mInflater.inflate(R.layout.white_bg, null);
    		
    		mListViews.add( defaultView );
    		
    		mDefaultViews.add( defaultView );
    		
    	}
		
		
		// When the intent extra tab_ntf is true, the activity opens on the second tab instead of
		// the first.
		boolean tab_ntf = this.getIntent().getBooleanExtra("tab_ntf", false);
		
		if ( tab_ntf == false )
			showTab(0);
		else
			showTab(1);
    	
    }
    
    synchronized void showTab(int i) {
    	
    	// This must run first, because refreshPage reads the pressed position back from tabLayout
    	// to decide which page to build.
    	tabLayout.setPressedPos(i);
    	
    	if ( nowView != null ) {
    		
			rootView.removeView(nowView);
	    	
			nowView = null;
			
    	}
		
		// Example: with tab 0 shown, a click on tab 2 takes its cached view; a second click on tab
		// 2 finds tabClick true, so the page is rebuilt.
		if ( lastPos != i ) {
			
			
			nowView = mListViews.get(i);
			
		} 
		else {
			
			if ( tabClick == true ) {
				
				tabClick = false;
				
				refreshPage();
				MyLog.d( tag, "showTab --> refreshPage" );
			}
			else {
				
				nowView = mListViews.get(i);
				
			}
		}
		
		// Covers a tab that was never opened, whose cached view is still the placeholder, so a
		// real page gets built. After a same-tab rebuild nowView is no longer the placeholder, so
		// the page is not built twice.
		if ( nowView == null || nowView.equals(mDefaultViews.get(i)) ) {
			
			refreshPage();
			
		}
		
		
		if( nowView != null ) {
			
			rootView.addView( nowView, new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.FILL_PARENT,
    				LinearLayout.LayoutParams.FILL_PARENT) );
			
		}
		else {
			
			// Shown when no page could be produced.
			Toast.makeText(this, "该页面无法启动", Toast.LENGTH_LONG).show();
		}
		
		
		lastPos = i;
		
    }
    
    /**
     * Holds the id suffix of each tab's child activity; positions outside 0–3 have no entry.
     */
    String[] actIds = { "0", "1", "2", "3" };
    
    /**
     * Builds a new child activity for the tab and returns its window's decor view. If the tab
     * already had a real page, the old activity's id is noted first so it can be destroyed once
     * the new one exists.
     */
    View getInstanceView(int iPos) {
    	
    	String delId = null;
    	
    	if ( mListViews.get(iPos).equals(mDefaultViews.get(iPos)) == false ) {
    		
    		//非默认状态，记录前一个活动以便销毁
    		
    		delId = "huashuoFeedView:"+actIds[iPos];
    		
    	}
    	
    	int iFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
    	
    	//每次生成新的活动id
    	actIds[iPos] = actIds[iPos] + iPos;
    	
    	View view = null;
    	
    	// Tabs 0–2 open the same feed activity with k set to 1, 4 and 2, and refresh is true only
    	// when an older page is being replaced. Position 3 opens the latest-posts list. Each id
    	// uses the suffix just extended, so tab 1 goes through "1", "11", "111".
    	switch ( iPos ) {
    	
    	case 0:
    		
    		Intent intent = new Intent(this, UserFeedsActivity.class);

			intent.putExtra("user_start", false);
			intent.putExtra("k", 1);
			
			intent.putExtra("refresh", delId != null);
    		
    		view = getLocalActivityManager().startActivity(
					"huashuoFeedView:"+actIds[iPos], intent.addFlags(iFlag)).getDecorView();
			
    		break;
    		
    	case 1:
    		
    		intent = new Intent(this, UserFeedsActivity.class);

			intent.putExtra("user_start", false);
			intent.putExtra("k", 4);
			
			intent.putExtra("refresh", delId != null);
    		
    		view = getLocalActivityManager().startActivity(
					"huashuoFeedView:"+actIds[iPos], intent.addFlags(iFlag)).getDecorView();
			
    		break;
 
    		
    	case 2:
    		
    		intent = new Intent(this, UserFeedsActivity.class);

			intent.putExtra("user_start", false);
			intent.putExtra("k", 2);
			
			intent.putExtra("refresh", delId != null);
    		
    		view = getLocalActivityManager().startActivity(
					"huashuoFeedView:"+actIds[iPos], intent.addFlags(iFlag)).getDecorView();
			
    		break;    	
    		
    	case 3:
    		
    		view = getLocalActivityManager().startActivity(
					"huashuoFeedView:"+actIds[iPos], 
					new Intent(this, LbbsLastPostsActivity.class).addFlags(iFlag)).getDecorView();
			
    		break;
    		
    	default:
    		
    		view = getLocalActivityManager().startActivity(
					"huashuoFeedView:"+actIds[iPos], 
					new Intent(this, WhiteActivity.class).addFlags(iFlag)).getDecorView();
    		
    	}
		
    	// The old activity is destroyed only after the new one has started; the ids never clash
    	// because the new id was already extended above.
    	if ( delId != null ) {
    		
    		this.getLocalActivityManager().destroyActivity(delId, true);
    		
    		MyLog.d( tag, "destroyActivity:"+delId );
    		
    	}
    	
    	
		return view;
		
    }
    
    
    /**
     * Replaces the pressed tab's cached view with a newly built page, so later switches back to
     * that tab reuse it.
     */
    void refreshPage() {
    	
    	int iPos = tabLayout.getPressedPos();
    	
    	nowView = getInstanceView( iPos );
    	
    	mListViews.set(iPos, nowView);
    	
    }
    
    
    
	/**
	 * Serves mListViews to a ViewPager. instantiateItem returns the view itself, so
	 * isViewFromObject compares by identity, and saveState keeps nothing.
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
		public void destroyItem(View collection, int position, Object view) {
		
			
			( (ViewPager) collection ).removeView( mListViews.get(position) );
					
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	
	ViewPagerAdapter viewAdapter;


}
