package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoParser;
import selnotia.util.MyLog;

/**
 * Handles "常用功能" portals, mapping the portal to an intent through PindaoInfoParser.
 */
public class CSCommFunc extends CSProcessor {
	public static final String tag = "CSCommFunc-TAG";
	
	protected static String CS_KIND = "常用功能";
	PindaoInfoParser parser = null;
	
	public CSCommFunc() {
		super();
	}
	
	/**
	 * The no-arg constructor leaves parser null, so getPortalInfo needs this one or the Context
	 * constructor.
	 */
	public CSCommFunc(TextView tv, PortalInfo inf, int st, int end) {
		super(tv, inf, st, end);
		parser = new PindaoInfoParser(tv.getContext());
	}
	
	/**
	 * Sets only the parser, for building portals with getPortalInfo. onClick and getIntent still
	 * need info and mTextView.
	 */
	public CSCommFunc(Context cxt) {
		parser = new PindaoInfoParser(cxt);
	}

	@Override
	public CSProcessor getInstance(TextView tv, PortalInfo pi, int st, int end) {
		return new CSCommFunc(tv,pi,st,end);
	}

	@Override
	public boolean checkKind(String kind) {
		return CS_KIND.equals(kind);
	}

	@Override
	public String getPortalKind() {
		return CS_KIND;
	}
	
	public PortalInfo getPortalInfo(String title) {
		// The id is whatever the parser returns for the title, turned into a string.
		return (new PortalInfo(CS_KIND, parser.getIdFromTitle(title)+"", title));
	}

	@Override
	public void onClick(View view) {
		MyLog.d(tag,"into onClick!");
		if ((info != null) && (mTextView != null ) && mTextView.getContext() instanceof Activity) {
			Activity act=(Activity)mTextView.getContext();
			// The parser resolves the intent from id, kind "comm_fuc" and the title held in
			// content.
			PindaoInfo pInfo = new PindaoInfo();
			pInfo.id = info.id;
			pInfo.kind = "comm_fuc";
			pInfo.title = info.content;
			Intent i = parser.getCommFuncIntent(pInfo);
			// A null intent means the function could not be resolved, so a toast is shown instead.
			if ( i == null) {
				Toast.makeText(
						mTextView.getContext(), 
						mTextView.getContext().getString(R.string.cs_unexist), 
						Toast.LENGTH_SHORT).show();
			}
			else {
				act.startActivity(i);
			}
		}
	}

	@Override
	public Intent getIntent() {
		// Returns the intent onClick would start. It is null when unresolved or when the view is
		// not in an Activity.
		Intent i = null;
		if ((info != null) && (mTextView != null ) && mTextView.getContext() instanceof Activity) {
			Activity act=(Activity)mTextView.getContext();
			PindaoInfo pInfo = new PindaoInfo();
			pInfo.id = info.id;
			pInfo.kind = "comm_fuc";
			pInfo.title = info.content;
			i = parser.getCommFuncIntent(pInfo);
			if ( i == null) {
				i = null;
			}
			else {
				return i;
			}
		}
		return i;
	}

}
