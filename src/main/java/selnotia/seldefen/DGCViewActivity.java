package selnotia.seldefen;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import selnotia.dbop.SelnotiaDb;
import selnotia.pindao.PindaoDGCActivity;
import selnotia.pindao.PindaoNewsService;
import selnotia.sns.DGCFriendActivity;

/**
 * The dashboard home shell: a TabActivity over the DGC screens 主页 (DGCMainActivity), 频道, 朋友
 * and 我, tab 3, which DGCMainActivity's avatar opens through getParent(); DGCFeedActivity is
 * reached from 朋友. A "tab_id" extra (start or new intent) or the huashuo_view_action broadcast
 * (DGCUserHomeActivity sends 主页 on logout) picks the tab. Its start time goes under
 * HuashuoViewActivity.APP_START_TIME, as the other home shell's does.
 */
public class DGCViewActivity extends TabActivity {

	static final String[] TAB_IDS = { "主页", "频道", "朋友", "我" };
	static final Class<?>[] TAB_CLASSES = { DGCMainActivity.class, PindaoDGCActivity.class,
			DGCFriendActivity.class, DGCUserHomeActivity.class };

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTab(intent.getStringExtra("tab_id"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TabHost tabHost = getTabHost();
		for (int i = 0; i < TAB_IDS.length; i++) {
			Intent intent = new Intent(this, TAB_CLASSES[i]).putExtra("user_start", false);
			tabHost.addTab(tabHost.newTabSpec(TAB_IDS[i]).setIndicator(TAB_IDS[i]).setContent(intent));
		}
		new SelnotiaDb(this).forceSaveKeyValue(HuashuoViewActivity.APP_START_TIME, "" + System.currentTimeMillis(), "");
		startService(new Intent(this, PindaoNewsService.class));
		registerReceiver(receiver, new IntentFilter(getString(R.string.huashuo_view_action)));
		showTab(getIntent().getStringExtra("tab_id"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showTab(intent.getStringExtra("tab_id"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** A null or unknown tab id leaves the current tab. */
	void showTab(String tabId) {
		if (tabId != null) {
			getTabHost().setCurrentTabByTag(tabId);
		}
	}
}
