package selnotia.emoji;

import com.eltevio.seldefen.emoji.PortalInfo;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.regex.Matcher;

/** Draws the portal units of one kind found in a text view (PortalParserManager). */
public interface PortalProcessor {

	public boolean checkKind(String kind);

	public String getPortalKind();

	/**
	 * Replaces the unit the matcher stands on in builder; asynCallback, when not null, is told
	 * when data loaded for it arrives so that the text is drawn again.
	 */
	public boolean processContext(TextView textView, SpannableStringBuilder builder, Matcher matcher,
			PortalInfo pInfo, PortalAsynCallback asynCallback);
}
