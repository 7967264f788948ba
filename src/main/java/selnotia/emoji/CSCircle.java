package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.MyLog;
import selnotia.widget.CircleInfoPopWin;

/**
 * Handles "通讯录" portals. A click shows circle details for info.id in a popup.
 */
public class CSCircle extends CSProcessor {
	public static final String tag = "CSCircle-TAG";
	
	protected static String CS_KIND = "通讯录";
	SelnotiaDb db_handler = null;
	String ibg_udid = null;
	CircleInfoPopWin popWin = null;

	public CSCircle() {
		super();
	}
	
	/**
	 * db_handler is opened only here. The no-arg constructor leaves it null.
	 */
	public CSCircle(TextView tv, PortalInfo inf, int st, int end) {
		super(tv, inf, st, end);
		
		db_handler = new SelnotiaDb(tv.getContext());		
	}

	@Override
	public CSProcessor getInstance(TextView tv, PortalInfo pi, int st, int end) {
		return new CSCircle(tv,pi,st,end);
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
	 * cid becomes the portal id and cname its content.
	 */
	public static PortalInfo getPortalInfo(String cid, String cname) {
		return (new PortalInfo(CS_KIND, cid, cname));
	}

	@Override
	public void onClick(View view) {
		MyLog.d(tag,"into onClick!");
		if ((info != null) && (mTextView != null ) && mTextView.getContext() instanceof Activity) {
			Activity act=(Activity)mTextView.getContext();
			// Created once and then reused, anchored to the text view on every click.
			if (popWin == null) {
				popWin = new CircleInfoPopWin(act,info.id);
			}
			popWin.showPopWin(mTextView);
		}
	}

	@Override
	public Intent getIntent() {
		return null;
	}

}
