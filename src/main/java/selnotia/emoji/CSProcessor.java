package selnotia.emoji;

import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * A portal (传送门) link of one kind in a text, "cs://kind.id/content//": each kind's processor
 * makes, for a link found in a TextView, a clickable span (getInstance) that opens the link's
 * screen on a click, or gives the Intent of that screen (getIntent, null where the kind opens no
 * screen). A text view that asks for direct visits (CommTextView's directVisitCS) opens the
 * screen at once instead of a preview.
 */
public abstract class CSProcessor extends ClickableSpan {

	protected TextView mTextView = null;
	protected PortalInfo info = null;
	protected int begin = 0;
	protected int end = 0;
	protected boolean directVisitCS = false;

	public CSProcessor() {
	}

	public CSProcessor(TextView view, PortalInfo pInfo, int begin, int end) {
		this.mTextView = view;
		this.info = pInfo;
		this.begin = begin;
		this.end = end;
		if (view instanceof selnotia.widget.CommTextView) {
			directVisitCS = ((selnotia.widget.CommTextView) view).getDirectVisitCS();
		} else if (view instanceof com.eltevio.seldefen.widget.CommTextView) {
			directVisitCS = ((com.eltevio.seldefen.widget.CommTextView) view).getDirectVisitCS();
		}
	}

	/** A processor of this kind for one link of a text view. */
	public abstract CSProcessor getInstance(TextView view, PortalInfo pInfo, int begin, int end);

	public abstract boolean checkKind(String kind);

	public abstract String getPortalKind();

	/** The screen the link opens, null when it opens none. */
	public abstract Intent getIntent();

	public PortalInfo getPortalInfo() {
		return info;
	}

	/** The words the link shows in the text. */
	public String getShowText() {
		return "[" + getPortalKind() + "]" + (info != null ? info.content : "");
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
