/*
 * Renders portal units embedded in a TextView's text. Units are found with the pattern from
 * CSParser, parsed into PortalInfo and handed to the processor registered for their kind, which
 * adds spans to a builder that is then set back on the view. replace first hides each parseable
 * unit, then runs the real pass with an asynchronous callback. When a processor later reports
 * loaded data, the pass reruns without a callback. parseMap marks views with a pass in progress so
 * a view is not parsed twice at once.
 */
package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalParserManager {
	public static String tag="PortalParserManager-TAG";

	Pattern mPattern = null;
	private Context mContext;

	/**
	 * Keys are views being parsed; the value is only a marker.
	 */
	HashMap<TextView, String> parseMap = new HashMap<TextView, String>();

	/**
	 * Keyed by getPortalKind; a second processor of the same kind replaces the first, and null is
	 * rejected with false.
	 */
	HashMap<String, PortalProcessor> processorMap = new HashMap<String, PortalProcessor>();

	public PortalParserManager(Context context) {
		mContext = context;
		mPattern = CSParser.getPattern();
	}

	/** 添加友链信息的处理类 */
	public boolean addPortalProcessor( PortalProcessor processor ) {
		boolean bRet = false ;
		if( processor != null ) {
			processorMap.put(processor.getPortalKind(), processor);
			bRet = true;
		}
		return bRet;
	}

	public void replace(TextView textView)
	{
		preReplace( textView );
		replace2(textView,true);
	}

	class PortalProcessCallback implements PortalAsynCallback {
		TextView textView = null ;
		public PortalProcessCallback( TextView tmpTextView ) {
			textView = tmpTextView ;
		}
		public void loadNetworkInfoFinished(boolean bRet,String msg,Object retObj)
		{
			MyLog.d(tag, "into loadNetworkInfoFinished!");
			
			if( !bRet ) {
				MyLog.d(tag, "loadNetworkInfoFinished failed! msg:" + msg );
				return ;
			}
			
			// Reruns with bAsyn false, so the rerun creates no further callbacks.
			if( retObj != null ) 
				replace2(textView,false);
		}
	}

	protected void replace2(TextView textView, boolean bAsyn ) {
		if( textView == null ) {
			return ;
		}

		// A pass already running for this view returns at once; the marker is removed after
		// setText.
		if( parseMap.get(textView) != null ) return ;
		parseMap.put(textView, "");

		String tmpStr = textView.getText().toString();
		int nTextSize = (int)textView.getTextSize();
		SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
		// Matching runs on a string snapshot while spans go to the builder; offsets agree because
		// the processors in these files only add or remove spans, never edit text.
		Matcher matcher = mPattern.matcher(tmpStr);
		
		int i=0;
		while( matcher != null && matcher.find() ) {

			String portalUnit =  matcher.group();
			MyLog.d(tag, "i:"+i+" start:"+matcher.start()+" end:"+matcher.end());
			
			PortalInfo portalInfo = new PortalInfo() ;
			MyLog.d(tag, "portalUnit-"+i+":"+portalUnit);
			if( CSParser.parsePortalUnit(portalUnit, portalInfo ) ) {
				MyLog.d(tag, "portalInfo-"+i+":"+portalInfo);
				PortalProcessor processor = processorMap.get(portalInfo.kind);
				MyLog.d(tag, "processor-"+i+":"+processor+" kind:"+portalInfo.kind+" processor-kind-"+i+":"+( processor != null ? processor.getPortalKind() : "null"));
				if( processor != null ) {
					boolean bOK = false;
					bOK = processor.processContext(textView, builder, matcher, portalInfo ,
								bAsyn ? new PortalProcessCallback(textView) : null );
					MyLog.d(tag, "processor-ret-"+i+":"+bOK);
					// Counts units that found a processor; it only labels log lines.
					i++;
				}
			}
        }
		
		if( textView.getAutoLinkMask() != 0 ) //可点击功能要设置，否则真无法点击
			textView.setMovementMethod(LinkMovementMethod.getInstance());

		textView.setText( builder );
		
		parseMap.remove(textView);
		
	}

	protected void preReplace(TextView textView) {
		if( textView == null )
			return ;

		if( parseMap.get(textView) != null )
			return ;

		parseMap.put( textView , "");

		String tmpStr = textView.getText().toString();
		int nTextSize = (int)textView.getTextSize();
		SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());

		Matcher matcher = mPattern.matcher(tmpStr);

		while( matcher != null && matcher.find() ) {

			String portalUnit =  matcher.group();

			PortalInfo portalInfo = new PortalInfo() ;
			if( CSParser.parsePortalUnit(portalUnit, portalInfo ) ) {
				AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(1);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(R.drawable.transparent); 
				// Shrinks the raw unit text to 1 pixel so the markup is not readable before the
				// real pass replaces it.
				builder.setSpan( absSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
        }

		textView.setText( builder );
		parseMap.remove(textView);
	}

	

}
