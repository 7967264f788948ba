package selnotia.seldefen;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.pindao.PindaoActivity;
import selnotia.pindao.PindaoNewsService;
import selnotia.sns.UserFriendsViewActivity;

/**
 * The older home shell: a bottom tab bar over the screens 主页, 频道, 动态 and 朋友, each shown in
 * this group. It switches on a "tab_id" extra (start or new intent) or on the huashuo_view_action
 * broadcast, and records its start time under APP_START_TIME for PindaoNewsService, which it starts.
 */
public class HuashuoViewActivity extends ActivityGroup {

	public static final String APP_START_TIME = "huashuo-app-start-time";

	protected String[] tabIds = { "主页", "频道", "动态", "朋友" };
	protected Class<?>[] tabClasses = { HuashuoMainPageActivity.class, PindaoActivity.class,
			HuashuoFeedActivity.class, UserFriendsViewActivity.class };

	protected FrameLayout contentView;
	protected LinearLayout tabView;
	protected String nowTabId;
	BroadcastReceiver receiver = new ViewBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.huashuo_view);
		contentView = (FrameLayout) findViewById(R.id.content);
		tabView = (LinearLayout) findViewById(R.id.tab);
		for (int i = 0; i < tabIds.length; i++) {
			final String tabId = tabIds[i];
			TextView item = new TextView(this);
			item.setText(tabId);
			item.setGravity(android.view.Gravity.CENTER);
			item.setPadding(0, 16, 0, 16);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(tabId);
				}
			});
			tabView.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		new SelnotiaDb(this).forceSaveKeyValue(APP_START_TIME, "" + System.currentTimeMillis(), "");
		startService(new Intent(this, PindaoNewsService.class));
		registerReceiver(receiver, new IntentFilter(getString(R.string.huashuo_view_action)));
		String tabId = getIntent().getStringExtra("tab_id");
		showTab(tabId != null ? tabId : tabIds[0]);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String tabId = intent.getStringExtra("tab_id");
		if (tabId != null) {
			showTab(tabId);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** Shows the screen of a tab; an unknown tab id shows the first tab. */
	public void showTab(String tabId) {
		int index = 0;
		for (int i = 0; i < tabIds.length; i++) {
			if (tabIds[i].equals(tabId)) {
				index = i;
			}
		}
		nowTabId = tabIds[index];
		Intent intent = new Intent(this, tabClasses[index]);
		intent.putExtra("user_start", false);
		intent.putExtra("tab_ntf", getIntent().getIntExtra("feed_cnt", 0) > 0); // PindaoNewsService's new-feeds notice
		View view = getLocalActivityManager().startActivity(nowTabId, intent).getDecorView();
		contentView.removeAllViews();
		contentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < tabView.getChildCount(); i++) {
			tabView.getChildAt(i).setSelected(i == index);
		}
	}

	/** The "toggle" extra of huashuo_view_action: this shell has no menu. */
	protected void toggleMenu() {
	}

	class ViewBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("toggle") != null) {
				toggleMenu();
			}
			String tabId = intent.getStringExtra("tab_id");
			if (tabId != null) {
				showTab(tabId);
			}
		}
	}
}
