package selnotia.seldefen;

import android.os.Bundle;

import selnotia.pindao.PindaoDGCActivity;
import selnotia.sns.DGCFriendActivity;

/**
 * The dashboard variant of the home shell: the DGC screens 主页 (DGCMainActivity), 频道, 动态,
 * 朋友 and 我 under the same tab bar and tab_id switching as HuashuoViewActivity.
 */
public class DGCViewActivity extends HuashuoViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tabIds = new String[] { "主页", "频道", "动态", "朋友", "我" };
		tabClasses = new Class<?>[] { DGCMainActivity.class, PindaoDGCActivity.class, DGCFeedActivity.class,
				DGCFriendActivity.class, DGCUserHomeActivity.class };
		super.onCreate(savedInstanceState);
	}
}
