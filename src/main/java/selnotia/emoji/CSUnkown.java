package selnotia.emoji;

import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.util.MyLog;
import selnotia.widget.CSUnkownPopWin;

/**
 * A portal of a kind this version does not know: shown as a link that offers to upgrade the app.
 * It matches no kind, so the manager uses it only for links no other processor takes.
 */
public class CSUnkown extends CSProcessor {

	public static final String tag = "CSUnkown-TAG";

	protected static String CS_KIND = "未知";

	public CSUnkown() {
	}

	public CSUnkown(TextView view, PortalInfo pInfo, int begin, int end) {
		super(view, pInfo, begin, end);
	}

	public CSProcessor getInstance(TextView view, PortalInfo pInfo, int begin, int end) {
		return new CSUnkown(view, pInfo, begin, end);
	}

	public boolean checkKind(String kind) {
		return false;
	}

	public String getPortalKind() {
		return CS_KIND;
	}

	@Override
	public String getShowText() {
		return "[" + (info != null ? info.kind : CS_KIND) + "]" + (info != null ? info.content : "");
	}

	public void onClick(View widget) {
		MyLog.d(tag, "into onClick!");
		if (info == null || mTextView == null || !(mTextView.getContext() instanceof Activity))
			return;
		new CSUnkownPopWin(mTextView.getContext(), info).showPopWin();
	}

	public Intent getIntent() {
		return null;
	}
}
