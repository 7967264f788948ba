package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.util.MyLog;
import selnotia.widget.AudioPlayPopWin;

/**
 * Handles "话音" portals by playing audio in a popup instead of opening an activity.
 */
public class CSAudio extends CSProcessor {

	public static final String tag = "CSAudio-TAG";
	protected static String CS_KIND = "话音";
	AudioPlayPopWin popWin = null;

	public CSAudio() {
	    super();
    }

	public CSAudio(TextView tv, PortalInfo inf, int st, int end) {
		super(tv, inf, st, end);	
	}

	@Override
	public CSProcessor getInstance(TextView tv, PortalInfo pi, int st, int end) {
		return new CSAudio(tv,pi,st,end);
	}

	@Override
	public boolean checkKind(String kind) {
		return CS_KIND.equals(kind);
	}

	@Override
	public String getPortalKind() {
		return CS_KIND;
	}
	
	/**
	 * content is the length, plus ":" and from_url when that is non-empty. Example: len 12 and
	 * from_url "x" give "12:x"; a null from_url gives "12".
	 */
	public static PortalInfo getPortalInfo(String url, long len, String from_url) {
		String content;
		if (from_url != null && from_url.length() > 0) {
			content = Long.toString(len)+":"+from_url;
		}
		else {
			content = Long.toString(len);
		}
		return (new PortalInfo(CS_KIND, url, content));
	}

    @Override
    public void onClick(View view) {
        MyLog.d(tag,"into onClick!");
        // Acts only when the text view sits in an Activity.
        if ((info != null) && (mTextView != null ) && mTextView.getContext() instanceof Activity) {
            // Built on the first click and reused afterwards. info is fixed per instance.
            if (popWin == null) {
                popWin = new AudioPlayPopWin(mTextView.getContext(), info);
            }
        popWin.showDialog();
		}
    }

	@Override
	public Intent getIntent() {
		return null;
	}
}
