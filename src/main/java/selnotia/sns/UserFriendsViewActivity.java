/*
 * Hosts three tabs, 好友, 云通讯录 and 管理, each showing an activity embedded through the
 * LocalActivityManager inside rootView. Each tab begins as a white placeholder, and showTab swaps
 * views in rootView. When a tab still shows its placeholder or is clicked again, refreshPage
 * starts a fresh embedded activity under a new id and destroys the one it replaces. mListViews and
 * mDefaultViews are compared per index to tell started tabs from unstarted ones. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, sets tab badges from a status
 * JSON and, on op "refresh", tears down all embedded activities and rebuilds the tabs.
 */
package selnotia.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import selnotia.circle.MyCirclesActivity;
import selnotia.seldefen.HuashuoViewActivity;
import selnotia.seldefen.R;
import selnotia.img.TouxiangUtil;
import selnotia.util.MyLog;
import selnotia.widget.TabColorLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// 查看用户
public class UserFriendsViewActivity extends SelnotiaActivityGroup{

	public String tag="UserFriendsViewActivity-TAG";

	LayoutInflater mInflater;
	// 用来分组标签的ViewPager的适配器
	ViewPagerAdapter viewAdapter;
	// 和ViewPager进行绑定的显示内容的ListView集合
	List<View> mListViews;

	// 头像
	TouxiangUtil txUtil = null;

	// 标签布局
	TabColorLayout tabLayout = null;

	// ViewPager
	ViewPager viewPager = null;

	// 初始化视图
	List<View> mDefaultViews = new ArrayList<View>();

	// 内容区域
	LinearLayout rootView = null;
	View nowView = null;
	/**
	 * Tab shown last; it is -1 before the first showTab, so the first call never counts as a
	 * re-click.
	 */
	int lastPos = -1;

	// 标签点击标志，再次点击当前标签时刷新
	boolean tabClick = false;

	/**
	 * Per-tab suffix for LocalActivityManager ids. Each refresh appends the tab index, so tab 1
	 * goes from "1" to "11" to "111", and every new start uses an id not used before.
	 */
	String[] actIds = { "0", "1", "2","3","4" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//初始化Activity
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_friends_view);
			
		txUtil = new TouxiangUtil(this);		
		txUtil.DEFAULT_IMG_RES_ID = R.drawable.nm;
		
		bindBroadcastReceiver();
		
		initTitleArea();
		initWidget();	
	}
	
	TitleLayout titleLayout = null;
	
	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);		
		titleLayout.setTitle("朋友");		
		titleLayout.setVisiable(false,false,false);		
		// 隐藏标题
		titleLayout.setVisibility(View.GONE);
	}

	View getInnerTabView() {
		Intent i = new Intent(this, HuashuoViewActivity.class);
		i.putExtra("inner", true);
		return getLocalActivityManager().startActivity("view",
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	}

	/**
	 * Storing the new intent lets later getIntent() calls see it rather than the launching one.
	 */
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setIntent(i);
	}

	// 初始化组件
	void initWidget() {

		rootView = (LinearLayout) findViewById(R.id.root_view);

		tabLayout = (TabColorLayout) findViewById(R.id.tab);

		// 设置标签
		tabLayout.addTabItem(0, "好友", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tabClick marks a user click, so showTab can tell a re-click of the current tab,
				// which forces a refresh, from programmatic calls.
				tabClick = true;
				showTab(0);
			}
		});
		tabLayout.addTabItem(1, "云通讯录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening this tab clears the badge that processStatusStr may have set.
				tabLayout.showNews(1, false);
				tabClick = true;
				showTab(1);
			}
		});
		tabLayout.addTabItem(2, "管理", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.showNews(2, false);
				tabClick = true;
				showTab(2);
			}
		});

		tabLayout.showSlidingMenuBtn();

		// Placeholders must exist before showTab(0), which then finds one and starts the first
		// tab's activity.
		initList();

		showTab(0);
	}

	void initList() {
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		// The same view object goes into both lists, so equals at an index stays true until
		// refreshPage replaces the entry in mListViews.
		for (int i = 0; i < tabLayout.getTabNum(); i++) {
			View defaultView = mInflater.inflate(R.layout.white_bg,
					null);
			mListViews.add(defaultView);
			mDefaultViews.add(defaultView);
		}
	}

	void showTab(int i) {
		
		// Set first because refreshPage reads the position back from tabLayout.
		tabLayout.setPressedPos(i);

		if (nowView != null) {
			rootView.removeView(nowView);
			nowView = null;
		}

		// 刷新
		if (lastPos == i && tabClick) {

			// Re-click of the tab already shown: consume the flag and start a new instance.
			// nowView is then the new decor view, so the placeholder check below does not refresh
			// a second time.
			tabClick = false;
			refreshPage();

			MyLog.d(tag, "showTab --> refreshPage");

		} else {
			// Any other switch reuses the view cached for that tab.
			nowView = mListViews.get(i);
		}

		// A tab still on its placeholder gets its activity started here, as with the first
		// showTab(0) from initWidget or the first visit to tab 2.
		if (nowView == null || nowView.equals(mDefaultViews.get(i))) {
			refreshPage();
		}

		// 显示
		if (nowView != null) {
			rootView.addView(nowView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			Toast.makeText(this, "该页面无法启动", Toast.LENGTH_LONG).show();
		}

		lastPos = i;
	}

	/**
	 * Builds the intent from the parent activity when hosted in a group, with the user_start extra
	 * set to false.
	 */
	Intent getIntent(Class<?> cls) {
		Activity activity = getParent() != null ? getParent() : this;
		Intent i = new Intent(activity, cls);
		i.putExtra("user_start", false);
		return i;
	}

	View getInstanceView(int iPos) {
		
		String delId = null;

		// delId is taken from the old actIds entry before it is extended, and only when the tab
		// already shows a started activity; that activity is destroyed after the new one starts.
		if (!mListViews.get(iPos).equals(mDefaultViews.get(iPos))) {
			// 前面已经启动,删除旧Activity,避免内存泄漏
			delId = "view:" + actIds[iPos];
		}

		actIds[iPos] = actIds[iPos] + iPos;

		Context context = getParent() != null ? getParent() : this;

		View view = null;

		int iFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP;

		MyLog.d(tag, "getInstanceView-pos:" + iPos + " context:" + context
								+ "\n getLocalActivityManager():"
								+ getLocalActivityManager());

		// Tab 0 hosts UserFriendsActivityGroup, tab 1 MyCirclesActivity and tab 2
		// UserFriendsMoreActivity; any other index gets WhiteActivity. Each intent carries
		// SINGLE_TOP.
		switch (iPos) {
			case 0:
				view = getLocalActivityManager().startActivity(
						"view:" + actIds[iPos],
						getIntent(UserFriendsActivityGroup.class).addFlags(iFlag)).getDecorView();
				break;
			case 1:
				view = getLocalActivityManager().startActivity(
						"view:" + actIds[iPos],
						getIntent(MyCirclesActivity.class).addFlags(iFlag)).getDecorView();
				break;
			case 2:
				view = getLocalActivityManager().startActivity(
						"view:" + actIds[iPos],
						getIntent(UserFriendsMoreActivity.class).addFlags(iFlag)).getDecorView();
				break;
			default:
				view = getLocalActivityManager().startActivity(
						"view:" + actIds[iPos],
						getIntent(WhiteActivity.class).addFlags(iFlag)).getDecorView();
				break;
		}

		if (delId != null) {
			getLocalActivityManager().destroyActivity(delId, true);
			MyLog.d(tag, "destroyActivity:" + delId);
		}

		return view;
	}

	/**
	 * Always rebuilds the pressed tab and records the new view in mListViews, so later equals
	 * checks treat the tab as started.
	 */
	void refreshPage() {
		int iPos = tabLayout.getPressedPos();
		nowView = getInstanceView(iPos);
		mListViews.set(iPos, nowView);
	}
	
	BroadcastReceiver receiver = new MyBroadcastReceiver();
	
	void bindBroadcastReceiver() {
		String OP_ACTION = getString(R.string.user_friends_view_action);
		IntentFilter filter = new IntentFilter(OP_ACTION);
		Intent i = registerReceiver(receiver, filter);
		MyLog.d(tag, "regist receiver:" + i);
	}
	
	/**
	 * Reads freq_cnt and circle_cnt to badge tabs 2 and 1. umsg_new must also be present as an
	 * int; if any of the three reads fails, the exception is caught and no badge is set. Counts of
	 * zero leave existing badges as they are.
	 */
	void processStatusStr(String str) {
		if (str != null) {
			try {
				JSONObject json = new JSONObject(str);
				json.getInt("umsg_new");
				int freq_cnt = json.getInt("freq_cnt");
				int circle_cnt = json.getInt("circle_cnt");
				
				if (circle_cnt > 0){
					tabLayout.showNews(1, true);					
					MyLog.d(tag, "tabLayout.showNews(1,true)");
				}

				if (freq_cnt > 0){
					tabLayout.showNews(2, true);					
					MyLog.d(tag, "tabLayout.showNews(2,true)");
				}
			} catch (Exception ex) {
				ex.getStackTrace();
			}
		}
	}
	/**
	 * The receiver registered in onCreate is removed before the group is destroyed.
	 */
	@Override
	public void onDestroy(){
		// 注销广播接收器
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			MyLog.d(tag, "into MyBroadcastReceiver-onReceive");

			// A user_status extra takes precedence; op is checked only when that extra is absent.
			if (intent != null) {
				String statusStr = intent.getStringExtra("user_status");
				if(statusStr != null){
					processStatusStr(statusStr);
				}else{
					String op = intent.getStringExtra("op");
					// Refresh destroys each tab's started activity by its current id, rebuilds the
					// placeholders and reopens tab 0. showTab removes the old nowView from
					// rootView first.
					if(op != null && op.equals("refresh")){						
						for (int i = 0; i < mListViews.size(); i++) {
							if (!mListViews.get(i).equals(mDefaultViews.get(i))) {
								getLocalActivityManager().destroyActivity("view:" + actIds[i], true);
							}
						}
						mListViews.clear();
						mDefaultViews.clear();
						
						initList();
						showTab(0);
						
						MyLog.d(tag, "into MyBroadcastReceiver:" + op);		
					}
				}
			}
		}
	}
	
	// ViewPager的适配器ViewPagerAdapter
	private class ViewPagerAdapter extends PagerAdapter {
		
		// ViewPager显示的页面数量
		@Override
		public int getCount() {
			// Pages are the views in mListViews, one per tab.
			return mListViews.size();
		}

		// 显示标签下对应的View
		@Override
		public Object instantiateItem(View collection, int pos) {
			return mListViews.get(pos);
		}

		// 销毁当前的View
		@Override
		public void destroyItem(View collection, int position,
				Object object) {
			// A null or empty list is ignored; otherwise the view at that position is detached
			// from the pager.
			if (mListViews == null || mListViews.size() == 0)
				return;
			((ViewPager) collection).removeView(mListViews.get(position));
		}

		// 判断View是否有效
		@Override
		public boolean isViewFromObject(View collection, Object object) {
			// Identity check, since instantiateItem returns the view itself as the page key.
			return collection == object;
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
