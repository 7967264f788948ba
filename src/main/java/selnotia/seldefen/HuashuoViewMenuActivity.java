package selnotia.seldefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import selnotia.basic.UserHomeActivity;

/**
 * HuashuoViewActivity with its side menu: the account centre (UserHomeActivity) shown in place of the
 * tab's screen on the "toggle" of huashuo_view_action, hidden on the next toggle, a tab pick or back.
 */
public class HuashuoViewMenuActivity extends HuashuoViewActivity {

	View menuView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HuashuoConfigure.bMenuShowing = false;
	}

	@Override
	protected void toggleMenu() {
		if (menuView == null) {
			Intent intent = new Intent(this, UserHomeActivity.class);
			intent.putExtra("user_start", false);
			menuView = getLocalActivityManager().startActivity("menu", intent).getDecorView();
			((ViewGroup) contentView.getParent()).addView(menuView, 0, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			menuView.setVisibility(View.GONE);
		}
		HuashuoConfigure.bMenuShowing = !HuashuoConfigure.bMenuShowing;
		menuView.setVisibility(HuashuoConfigure.bMenuShowing ? View.VISIBLE : View.GONE);
		contentView.setVisibility(HuashuoConfigure.bMenuShowing ? View.GONE : View.VISIBLE);
	}

	/** A tab picked from the menu (UserHomeActivity's entries send tab_id) closes the menu. */
	@Override
	public void showTab(String tabId) {
		super.showTab(tabId);
		if (menuView != null && HuashuoConfigure.bMenuShowing) {
			toggleMenu();
		}
	}

	@Override
	public void onBackPressed() {
		if (HuashuoConfigure.bMenuShowing) {
			toggleMenu();
		} else {
			super.onBackPressed();
		}
	}
}
