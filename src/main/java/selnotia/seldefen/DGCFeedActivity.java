/*
 * Hosts feed pages as child activities inside a tabbed screen, showing one page at a time in a
 * root layout. Each tab starts with a shared placeholder view; the first time a tab is shown, or
 * when its already-selected tab is clicked again, getInstanceView starts a UserFeedsActivity under
 * a fresh id and stores its decor view in mListViews. showTab relies on tabLayout's pressed
 * position being set before refreshPage reads it. Any previous activity for that tab is destroyed
 * after its replacement starts.
 */
package selnotia.seldefen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.basic.WhiteActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.sns.UserFeedsActivity;
import selnotia.util.MyLog;
import selnotia.widget.TabColorLayout;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

public class DGCFeedActivity extends SelnotiaActivityGroup {

	public static String tag = "DGCFeedActivity-TAG";

	TabColorLayout tabLayout = null;
	LinearLayout rootView = null;
	View nowView = null;
	/**
	 * Starts at -1 so the very first showTab can never take the same-tab refresh branch.
	 */
	int lastPos = -1;

	/**
	 * Holds the placeholder for each tab; a tab whose entry in mListViews is still this same
	 * object has not loaded a real page yet.
	 */
	List<View> mDefaultViews = new ArrayList<View>();

	/**
	 * Set only by tab clicks, so a programmatic showTab never forces a reload of the current tab.
	 */
	boolean tabClick = false;

	LayoutInflater mInflater;
	List<View> mListViews;
	ViewPagerAdapter viewAdapter;
	/**
	 * Per-tab suffix of the local activity id; it grows on every reload so each new child activity
	 * gets an id distinct from the one it replaces.
	 */
	String[] actIds = { "0", "1", "2", "3" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dgc_feed_list);

		initTitleArea();
		initWidget();
	}

	
	TitleSimpleLayout titleLayout = null;

	void initTitleArea(){

		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setOPListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_friend_title_jia);
		titleLayout.setVisiable(true, false);
		titleLayout.setTitle(getString(R.string.dgc_feeds));
	}


	void initWidget() {
		rootView = (LinearLayout) findViewById(R.id.root_view);

		tabLayout = (TabColorLayout) findViewById(R.id.tab);
		tabLayout.addTabItem("@我",
				new OnClickListener() {
					public void onClick(View v) {
						tabClick = true;
						showTab(0);
					}
				});
		tabLayout.addTabItem("朋友们",
				new OnClickListener() {
					public void onClick(View v) {
						tabClick = true;
						showTab(1);
					}
				});
		tabLayout.addTabItem("所有动态",
				new OnClickListener() {
					public void onClick(View v) {
						tabClick = true;
						showTab(2);
					}
				});

		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();

		// Adds the same placeholder object to both lists, which is what lets showTab detect an
		// unloaded tab by equality.
		for (int i = 0; i < tabLayout.getTabNum(); i++) {
			View defaultView = mInflater.inflate(R.layout.white_bg, null);
			mListViews.add(defaultView);
			mDefaultViews.add(defaultView);
		}

		// The tab_ntf extra selects the second tab instead of the first on entry.
		boolean tab_ntf = getIntent().getBooleanExtra("tab_ntf", false);

		if (!tab_ntf) {
			showTab(0);
		} else {
			showTab(1); // 是否显示通知
		}

	}

	/**
	 * Must set the pressed position before any refreshPage call, because refreshPage picks the tab
	 * from tabLayout rather than from this argument.
	 */
	synchronized void showTab(int position) {

		tabLayout.setPressedPos(position);

		if (nowView != null) {
			rootView.removeView(nowView);
			nowView = null;
		}

		// A repeated click on the current tab reloads it; refreshPage assigns a new view to
		// nowView, so the placeholder check below does not reload it a second time.
		if (lastPos == position && tabClick) { // 刷新
			tabClick = false;
			refreshPage();
			MyLog.d(tag, "showTab --> refreshPage");
		} else {
			nowView = mListViews.get(position);
		}

		// A tab still holding its placeholder gets its real page on first display.
		if (nowView == null || nowView.equals(mDefaultViews.get(position))) {
			refreshPage();
		}

		if (nowView != null) {
			rootView.addView(nowView, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

		} else {
			Toast.makeText(this, "该页面无法启动", Toast.LENGTH_LONG).show();
		}

		lastPos = position;

	}

	View getInstanceView(int iPos) {
		
		boolean refreshDefault = false;
		
		String delId = null;
		// A real page already exists, so remember its id to destroy it once the replacement is
		// running.
		if (!mListViews.get(iPos).equals(mDefaultViews.get(iPos))) {
			delId = "huashuoFeedView:" + actIds[iPos];
		}

		int iFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;

		// 新的Activity需要与旧的不同的id，以便随后销毁旧的
		actIds[iPos] = actIds[iPos] + iPos;

		View view = null;
		switch (iPos) {
		// @我
		case 0:
			Intent intent0 = new Intent(this, UserFeedsActivity.class);
			
			intent0.putExtra("user_start", false);
			intent0.putExtra("k", 4);
			// refresh is true only when an earlier page for this tab is being replaced.
			intent0.putExtra("refresh", delId != null?true:refreshDefault);
			view = getLocalActivityManager().startActivity(
					"huashuoFeedView:" + actIds[iPos],
					intent0.addFlags(iFlag)).getDecorView();
			break;

			// 朋友们
		case 1:
			Intent intent1 = new Intent(this, UserFeedsActivity.class);
			intent1.putExtra("user_start", false);
			intent1.putExtra("k", 2);
			intent1.putExtra("refresh", delId != null?true:refreshDefault);
			view = getLocalActivityManager().startActivity(
					"huashuoFeedView:" + actIds[iPos],
					intent1.addFlags(iFlag)).getDecorView();
			break;
			// 所有动态
		case 2:
			Intent intent = new Intent(this, UserFeedsActivity.class);
			intent.putExtra("user_start", false);
			intent.putExtra("k", 1);
			intent.putExtra("refresh", delId != null);
			view = getLocalActivityManager().startActivity(
					"huashuoFeedView:" + actIds[iPos],
					intent.addFlags(iFlag)).getDecorView();
			break;
			
		// This branch starts a different activity and passes no feed extras.
		case 3:
			view = getLocalActivityManager().startActivity(
					"huashuoFeedView:" + actIds[iPos],
					new Intent(this, LbbsLastPostsActivity.class).addFlags(iFlag))
					.getDecorView();
			break;
		default:
			view = getLocalActivityManager().startActivity(
					"huashuoFeedView:" + actIds[iPos],
					new Intent(this, WhiteActivity.class).addFlags(iFlag))
					.getDecorView();
			break;
		}

		// Destroying only after the new activity has started keeps the tab from being left without
		// a page.
		if (delId != null) { // 销毁Activity
			getLocalActivityManager().destroyActivity(delId, true);
			MyLog.d(tag, "destroyActivity:" + delId);
		}
		return view;
	}

	/**
	 * Replaces the stored view so later switches back to this tab reuse the loaded page instead of
	 * reloading.
	 */
	void refreshPage() {

		int iPos = tabLayout.getPressedPos();

		nowView = getInstanceView(iPos);

		mListViews.set(iPos, nowView);
	}

	/**
	 * Serves pages straight from mListViews and matches views to pages by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		// 获得当前界面数
		@Override
		public int getCount() {
			return mListViews.size(); // 返回页卡的数量
		}

		// 初始化position位置的界面
		@Override
		public Object instantiateItem(View container, int position) {
			return mListViews.get(position);
		}

		// 判断是否由对象生成界面
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		// 销毁position位置的界面
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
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

}
