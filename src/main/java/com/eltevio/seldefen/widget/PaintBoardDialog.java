/*
 * Wraps a PaintBoardLayout in a dialog and passes the board's completion result on to an outer
 * listener. Only the two-argument themed constructor, which getIntance uses, builds the board,
 * registers the dialog as its listener and installs a Back-key handler; the other constructors
 * leave paintView null. When the board finishes, the dialog dismisses itself, forwards the result,
 * then recycles the board.
 */
package com.eltevio.seldefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import selnotia.seldefen.R;

public class PaintBoardDialog extends Dialog implements PaintBoardLayout.PaintBoardLisenter{

	static public String tag = "PaintBoardDialog-TAG"; 
	static public int sw = 0;
	static public int sh = 0;

	/**
	 * Outer receiver of the forwarded completion result; may stay null, in which case the result
	 * is dropped.
	 */
	PaintBoardLayout.PaintBoardLisenter lisenter = null;
	/**
	 * Null unless the themed constructor ran, which is why recycle and onPaintCompleted check it
	 * before use.
	 */
	PaintBoardLayout paintView = null;
	
	public Context context = null;
	
	public PaintBoardDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PaintBoardDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		paintView = new PaintBoardLayout(context);
		paintView.setLisenter(this);
		setContentView(paintView);
		// Back is acted on only at key release and only if the event was not canceled; returning
		// true consumes it, so the dialog's default cancel never runs and the board's exit prompt
		// decides instead.
		this.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) { 
					paintView.showExitDialog();
		            return true; 
		        } 
				return false;
			}
		});
	}

	public PaintBoardDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	public void setLisenter(final PaintBoardLayout.PaintBoardLisenter lisenter){
		this.lisenter = lisenter;
	}
	
	public void recycle(){
		if(paintView != null){
			paintView.recycle();
		}
	}
	
	public static PaintBoardDialog getIntance(Context context){
		PaintBoardDialog dialog = new PaintBoardDialog(context,R.style.CustomProgressDialog);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onPaintCompleted(boolean bFlag, String msg) {
		// Dismisses first, then notifies the outer listener, and recycles the board only after
		// that callback returns.
		super.dismiss();
		if(lisenter != null){
			lisenter.onPaintCompleted(bFlag, msg);
		}
		if(paintView != null){
			paintView.recycle();
		}
	}
	
	@Override 
	public void show() {
		super.show();
	}
}
