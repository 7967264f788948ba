/*
 * A clickable view that opens a share dialog whose copy button puts portal text on the clipboard.
 * Two static showDialog overloads differ in where the text comes from: one asks a CSShareLinsenter
 * for a PortalInfo and formats it with CSParser, and the other asks a CSShareStrLinsenter for a
 * ready string. Clicking the view calls the PortalInfo variant with the listener from setListener;
 * with a null listener no dialog is shown.
 */
package selnotia.widget;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import selnotia.emoji.CSParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.util.MyLog;

public class CSShareLayout extends LinearLayout{

	public static String tag = "CSShareLayout-TAG";

	CSShareLinsenter mListener = null;

	/**
	 * Supplies the ready string copied by the string-based showDialog.
	 */
	public static interface CSShareStrLinsenter{
		public String  getPortalStr();
	}

	/**
	 * Supplies the portal data that is formatted both for the dialog message and for the copied
	 * text.
	 */
	public static interface CSShareLinsenter{
		public PortalInfo getPortalInfo();
	}


	public CSShareLayout(Context context) {
		super(context);
		init();
	}

	public CSShareLayout(Context context,  AttributeSet attrs){
		super(context, attrs);
		init();
	}


	void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.cs_share_layout, this, true);
		setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(getContext(), mListener, null ,null);
			}});

	}


	/**
	 * Title defaults to the cs_share_title string. The copy button asks the listener again at
	 * click time, so it copies the portal info current at the click; a null parse result copies
	 * nothing.
	 */
	public static void showDialog(final Context context, final CSShareLinsenter listener, String title, String msg){

		final CSShareLinsenter tmpListener = listener;
		final Context tmpContext = context;

		if( title == null ){
			title = context.getString(R.string.cs_share_title);
		}

		// the message always comes from the portal info, the passed msg is ignored
			PortalInfo tmpInfo = null;

			if( tmpListener != null ){
				tmpInfo = tmpListener. getPortalInfo();
			}

			// If the parser returns null, the cs_share_msg string becomes the message.
			String str = CSParser.parsePortalInfo(tmpInfo);

			if( str != null ){
				msg = str;
			}else{
				msg = context.getString(R.string.cs_share_msg);
			}

		if( listener != null ){
			MyAlertDialog dialog = MyAlertDialog.getInstance(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.setBtnLisenter("复制", 1,
					new OnClickListener(){

				@Override
				public void onClick(View v) {
					PortalInfo tmpInfo = tmpListener. getPortalInfo();
					MyLog.d(tag,"portal-info:" + tmpInfo);
					String str = CSParser.parsePortalInfo(tmpInfo);

					if( str != null ){
						ClipboardManager clipBoard = (ClipboardManager)tmpContext.getSystemService(Context.CLIPBOARD_SERVICE); 
						clipBoard.setText(""+str);
					}

					MyLog.d(tag,"复制内容："+str);
				}});

			dialog.show();
		}
	}


	/**
	 * Unlike the PortalInfo overload, a passed msg is kept and only null falls back to
	 * cs_share_msg; the string is fetched only when copy is pressed.
	 */
	public static void showDialog(final Context context, final CSShareStrLinsenter listener, String title, String msg){

		final CSShareStrLinsenter tmpListener = listener;
		final Context tmpContext = context;

		if( title == null ){
			title = context.getString(R.string.cs_share_title);
		}

		if( msg == null ){
			msg = context.getString(R.string.cs_share_msg);
		}

		if( listener != null ){
			MyAlertDialog dialog = MyAlertDialog.getInstance(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.setBtnLisenter("复制", 1,
					new OnClickListener(){

				@Override
				public void onClick(View v) {
					String str = tmpListener. getPortalStr();
					MyLog.d(tag,"portal-string:" + str);

					if( str != null ){
						ClipboardManager clipBoard = (ClipboardManager)tmpContext.getSystemService(Context.CLIPBOARD_SERVICE); 
						clipBoard.setText(""+str);
					}

					MyLog.d(tag,"复制内容："+str);
				}});

			dialog.show();
		}
	}


	/**
	 * Read on each click, so replacing it takes effect on the next click.
	 */
	public void setListener(CSShareLinsenter listener){
		mListener = listener;
	}
}
