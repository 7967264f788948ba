/*
 * Dialog with two states drawn from one layout: a loading indicator, or a message with a refresh
 * area. init fills the view fields from the layout, and showLoading, showRetMsg and
 * setRefreshLisenter depend on that. The getInstance factories apply the CustomProgressDialog
 * style and can attach one click listener to the dialog body, the message and the refresh area
 * alike. Back-key release and touches outside close the dialog.
 */
package com.eltevio.seldefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import selnotia.seldefen.R;

public class LoadingDialog extends Dialog {	
	public  static String tag = "LoadingDialog-TAG";
		
	public  static int sw = 0;
	public static int sh = 0;
	
	
	public Context context;
	
	View rootView = null;
	View loading = null;
	View refreshView = null;
	TextView retText = null;	
	
	public LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}
	public LoadingDialog(Context context) {
		super(context);
		init(context);
	}
	
	public void closeDialog(){
		dismiss();
	}
	
	public static LoadingDialog getInstance(Context c){
		LoadingDialog dlg = new LoadingDialog(c, R.style.CustomProgressDialog);
		return dlg;
	}
	
	public static LoadingDialog getInstance(Context c, View.OnClickListener refreshLisenter){
		LoadingDialog dlg = new LoadingDialog(c, R.style.CustomProgressDialog);
		dlg.setRefreshLisenter(refreshLisenter);
		return dlg;
	}
	
	void init(Context c){
		context = c;
		setContentView(R.layout.loading_progress);
		rootView = findViewById(R.id.loading_area);
		loading = findViewById(R.id.loading);
		retText = (TextView)findViewById(R.id.retInfo);
		refreshView = findViewById(R.id.refresh_area);
		
		//默认值，点击外面可以关闭对话框
		this.setCanceledOnTouchOutside(true);		
		this.setCancelable(true);
		
		//添加监听器  
		setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean flag = false;
				// Acts only on the back key's release, and only when that release was not
				// cancelled. Consuming it closes the dialog through dismiss rather than the
				// dialog's default cancel path.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				{
					closeDialog();
					flag = true;
				}
				return flag;
			}
		});
	}

	public void setRefreshLisenter(View.OnClickListener refreshLisenter){
		// rootView is null only when the layout has no loading_area view; in that case no listener
		// is attached.
		if(rootView != null){
			rootView.setOnClickListener(refreshLisenter);
			refreshView.setOnClickListener(refreshLisenter);
			retText.setOnClickListener(refreshLisenter);
		}
	}
	
	public void showLoading(){
		super.show();		
		loading.setVisibility(View.VISIBLE);
		retText.setVisibility(View.GONE);
		refreshView.setVisibility(View.GONE);
	}
	
	public void showRetMsg(String msg){
		// A null message leaves the dialog as it was and does not show it.
		if(msg != null){
			super.show();			
			loading.setVisibility(View.GONE);
			retText.setText(msg);
			retText.setVisibility(View.VISIBLE);			
			refreshView.setVisibility(View.VISIBLE);
		}
	}	
}
