/*
 * Handles portal links of kind 社群. The no-argument instance is registered with the manager, which
 * then calls getInstance to make one bound span for each link found. Clicking a bound span starts
 * the community screen, passing the link's id and content as app_kind and name.
 */
package selnotia.emoji;

import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.seldefen.HuashuoShequnMainActivity;
import selnotia.util.MyLog;

/**
 * "社群" portals: a community, id its app_kind and content its name; opens the community's home.
 */
public class CSSheQun extends CSProcessor {

	public static final String tag = "CSSheQun-TAG";

	/**
	 * Used by both checkKind and getPortalKind, so the matched kind and the shown "[社群]" label
	 * stay the same.
	 */
	protected static String CS_KIND = "社群";

	public CSSheQun() {
	}

	public CSSheQun(TextView view, PortalInfo pInfo, int begin, int end) {
		super(view, pInfo, begin, end);
	}

	public CSProcessor getInstance(TextView view, PortalInfo pInfo, int begin, int end) {
		return new CSSheQun(view, pInfo, begin, end);
	}

	public boolean checkKind(String kind) {
		return CS_KIND.equals(kind);
	}

	public String getPortalKind() {
		return CS_KIND;
	}

	/**
	 * Builds a link this processor reads back: id becomes the app_kind extra and content the name
	 * extra in getIntent.
	 */
	public static PortalInfo getPortalInfo(String app_kind, String name) {
		return new PortalInfo(CS_KIND, app_kind, name);
	}

	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!");
		// Nothing happens on the no-argument instance, whose info and text view are null.
		if (info == null || mTextView == null)
			return;
		mTextView.getContext().startActivity(getIntent());
	}

	public Intent getIntent() {
		Intent i = new Intent(mTextView.getContext(), HuashuoShequnMainActivity.class);
		i.putExtra("app_kind", info.id);
		i.putExtra("name", info.content);
		return i;
	}
}
