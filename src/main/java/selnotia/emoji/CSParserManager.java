package selnotia.emoji;

import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selnotia.util.MyLog;

/**
 * Finds the portal links ("cs://kind.id/content//", see CSParser) of a text and hands each to the
 * processor of its kind: replace turns them into clickable words in a text view, and
 * getFirstCSProcessor gives the processor of a text's first link, for the lists that open a
 * feed's link on a tap.
 */
public class CSParserManager {

	public static final String tag = "CSParserManager-TAG";

	Context mContext;
	List<CSProcessor> processors = new ArrayList<CSProcessor>();
	/** Takes the links no registered kind takes, in shown text only. */
	CSProcessor unknown = null;

	public CSParserManager(Context context) {
		mContext = context;
	}

	public boolean addPortalProcessor(CSProcessor processor) {
		if (processor == null) {
			return false;
		}
		if (processor instanceof CSUnkown) {
			unknown = processor;
		} else {
			processors.add(processor);
		}
		return true;
	}

	/** The processor registered for kind, null when none. */
	protected CSProcessor getProcessor(String kind) {
		for (CSProcessor p : processors) {
			if (p.checkKind(kind)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The processor, bound to view, of the first link in cs whose kind is known; null when cs
	 * holds none.
	 */
	public CSProcessor getFirstCSProcessor(TextView view, String cs) {
		CSParser.Matcher m = CSParser.Matcher.match(cs);
		while (m.find()) {
			PortalInfo info = new PortalInfo();
			if (CSParser.parsePortalUnit(m.group(), info)) {
				CSProcessor p = getProcessor(info.kind);
				if (p != null) {
					return p.getInstance(view, info, m.start(), m.end());
				}
			}
		}
		MyLog.d(tag, "no processor for cs:" + cs);
		return null;
	}

	/** The text with each portal link replaced by its clickable words. */
	public CharSequence replace(TextView view, CharSequence text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		SpannableStringBuilder builder = null;
		int shift = 0;
		CSParser.Matcher m = CSParser.Matcher.match(text.toString());
		while (m.find()) {
			PortalInfo info = new PortalInfo();
			if (!CSParser.parsePortalUnit(m.group(), info)) {
				continue;
			}
			CSProcessor p = getProcessor(info.kind);
			p = p != null ? p : unknown;
			if (p == null) {
				continue;
			}
			if (builder == null) {
				builder = new SpannableStringBuilder(text);
			}
			CSProcessor span = p.getInstance(view, info, m.start(), m.end());
			String show = span.getShowText();
			int start = m.start() + shift;
			builder.replace(start, m.end() + shift, show);
			builder.setSpan(span, start, start + show.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			shift += show.length() - (m.end() - m.start());
		}
		if (builder == null) {
			return text;
		}
		if (view != null) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
		return builder;
	}
}
