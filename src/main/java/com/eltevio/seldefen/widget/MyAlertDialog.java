/*
 * Alert dialog built from one layout, with a title, a scrollable content area and up to three
 * buttons. The buttons are chosen by LEFT_BTN, CENTER_BTN and RIGHT_BTN. init sizes the window to
 * the screen width less 10 dp, shows left and right buttons that only close, and hides the center
 * one. Every button click goes through DialogClick, which runs the caller's listener, dismisses,
 * then runs the closed listener. Content height is capped at the screen height less 140 dp.
 * setMessage and setContentView size the scroll view, and show recomputes that size for a custom
 * view.
 */
package com.eltevio.seldefen.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmerel.tools.utils.ScreenUtil;

import selnotia.seldefen.R;
import selnotia.widget.MyScrollView;

public class MyAlertDialog extends Dialog {
	
	public static String tag = "MyAlertDialog";
	
	/**
	 * The values look like bit flags, but each setter takes exactly one of them.
	 * LEFT_BTN|RIGHT_BTN = 5 fails the range check, and 3 passes it but matches no case.
	 */
	public static final int LEFT_BTN = 1;
	public static final int CENTER_BTN = 2;
	public static final int RIGHT_BTN = 4;
	
	protected Context context= null;
	protected TextView titleText = null;
	protected TextView contentText	= null;
	protected TextView leftBtn = null;
	protected TextView rightBtn = null;
	protected TextView centerBtn = null;
	protected LinearLayout contentArea = null;
	protected View opAreaView = null;
	protected MyScrollView scrollView = null;
	protected View dialogRootView = null;
	protected View contentView = null;
	protected Runnable dialogClosedLisenter = null;
	View.OnClickListener defaultFinishLisenter = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			closeDialog();
		}
	};
	
	static public MyAlertDialog getInstance(Context c){
		MyAlertDialog dlg = new MyAlertDialog(c, R.style.CustomProgressDialog);
		return dlg;
	}
	protected MyAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		init(context);
	}
	
	protected MyAlertDialog(Context context, int theme)
	{
		super(context, theme);
		init(context);
	}
	
	protected MyAlertDialog(Context context)
	{
		super(context);
		init(context);
	}
	
	void init(Context c){
		context = c;
		ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(c, 10),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		View rootView = getLayoutInflater().inflate(R.layout.my_alert_dialog, null);

		// Calls the superclass two-argument form to set the whole window. This class's
		// one-argument setContentView only fills the content area.
		super.setContentView(rootView, param);
		
		titleText = (TextView)findViewById(R.id.title);
		contentText = (TextView)findViewById(R.id.content_text);
		leftBtn = (TextView)findViewById(R.id.left_btn);
		rightBtn = (TextView)findViewById(R.id.right_btn);
		centerBtn = (TextView)findViewById(R.id.center_btn);
		
		
		//默认的按钮显示
		leftBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		centerBtn.setVisibility(View.GONE);

		// The default close listener is wrapped in DialogClick, so even a plain closing click runs
		// the closed listener.
		setBtnLisenter(leftBtn,defaultFinishLisenter);
		setBtnLisenter(rightBtn,defaultFinishLisenter);

		contentArea = (LinearLayout)findViewById(R.id.content_area);
		scrollView = (MyScrollView)findViewById(R.id.scrollView);
		opAreaView = (View)findViewById(R.id.op_area);
		dialogRootView = findViewById(R.id.dialog_root_view);

		//添加监听器  
		setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean flag = false;
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				{
					closeDialog();
					flag = true;
				}
				return flag;
			}
		});
	}
	
	public void setLeftRightPadding(int dip){
		int ppd = ScreenUtil.dip(context,dip);
		dialogRootView.setPadding(ppd, dialogRootView.getPaddingTop(), ppd, dialogRootView.getPaddingBottom());				
	}
	
	public void setScrollViewCanScroll(boolean bFlag){
		scrollView.setInterceptFlag(bFlag);
	}
	
	public void setBtnVisibility(int v){
		// Shows or hides the whole button row; v is a View visibility constant.
		opAreaView.setVisibility(v);
	}
	
	public void closeDialog(){
		dismiss();
	}
	
	public MyAlertDialog setTitle(String title){
		titleText.setText(title);
		return this;
	}
	
	public MyAlertDialog setMessage(String msg){
		if(contentText != null){
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(msg);
			// If the measured message is at least the cap tall, both the scroll view and the
			// content area are fixed to the cap so the text scrolls; shorter text keeps its layout
			// heights. The cap is getContentMaxHeight when that exceeds 100 px, otherwise 200 dp,
			// so a screen height not yet known falls back to 200 dp.
			int h = ScreenUtil.getViewHeight(contentText);
			int contentMaxHeight;
			if(getContentMaxHeight() > 100){
				contentMaxHeight = getContentMaxHeight();
			}else{
				contentMaxHeight = ScreenUtil.dip(context, 200);
			}
			if(h >= contentMaxHeight){
				scrollView.getLayoutParams().height = contentMaxHeight;
				contentArea.getLayoutParams().height = contentMaxHeight;
			}
		}
		return this;
	}
	
	void setBtnLisenter(View  btn, View.OnClickListener l){		
		if(l  != null){
			// A non-null listener is wrapped and the button shown. Null clears the listener and
			// hides the button.
			btn.setOnClickListener(new DialogClick(l));
			btn.setVisibility(View.VISIBLE);
		}else{
			btn.setOnClickListener(null);
			btn.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void show(){
		// Heights are recomputed first because a custom view set earlier may have changed size.
		invalidateContentView();
		super.show();
	}
	
	class DialogClick implements View.OnClickListener{
		View.OnClickListener lisenter = null;
		public DialogClick(View.OnClickListener l){
			lisenter = l;
		}
		@Override
		public void onClick(View v) {
			if(lisenter != null)
				lisenter.onClick(v);
			// Order is caller listener, dismiss, then closed listener, so the closed listener
			// always runs after the dialog is gone.
			closeDialog();
			if(dialogClosedLisenter != null)
				dialogClosedLisenter.run();
		}
	}
	
	int getContentMaxHeight(){
		if(context instanceof Activity){
			ScreenUtil.getScreenHeight((Activity)context);
		}
		int spaceH = ScreenUtil.dip(context, 140);
		int maxH = ScreenUtil.SCREEN_HEIGHT - spaceH;
		return maxH;
	}
	
	public void setContentView(View v){
		if(v != null){
			if(contentText != null){
				contentText.setVisibility(View.GONE);
				// The message view is removed and nulled on the first custom view, after which
				// setMessage does nothing. A second call adds another view beside the first.
				contentArea.removeView(contentText);
				contentText = null;
			}
			
			int orignH = ScreenUtil.getViewHeight(v);
			
			//离上下的空间高度
			int spaceH = ScreenUtil.dip(context, 140);
			//最大高度
			int maxH = ScreenUtil.SCREEN_HEIGHT - spaceH;
			// A measured height of 0 counts as the full cap. The content area takes the raw height
			// while the scroll view is capped. For example, with a cap of 1500 px and a 2000 px
			// view, the area is 2000 and the scroll view 1500, so the view scrolls.
			if(orignH == 0){
				orignH = maxH;
			}			
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			contentArea.addView(v, param);
			contentArea.getLayoutParams().height = orignH;
			int lh = orignH;
			if(orignH > maxH){
				lh = maxH;
			}
			android.view.ViewGroup.LayoutParams scrollParam =   scrollView.getLayoutParams();
			scrollParam.height = lh;
			
			contentView = v;
		}
	}
	
	public void invalidateContentView(){
		if(contentView != null){
			int orignH = ScreenUtil.getViewHeight(contentView);
			
			//离上下的空间高度
			int spaceH = ScreenUtil.dip(context, 140);
			//最大高度
			int maxH = ScreenUtil.SCREEN_HEIGHT - spaceH;			
			if(orignH == 0){
				orignH = maxH;
			}
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, orignH == 0? ViewGroup.LayoutParams.WRAP_CONTENT: orignH);
			
			contentArea.getLayoutParams().height = orignH;
			
			int lh = orignH;
			if(orignH > maxH){
				lh = maxH;
			}
			android.view.ViewGroup.LayoutParams scrollParam =   scrollView.getLayoutParams();
			scrollParam.height = lh;
			
			contentView.invalidate();
		}
	}
	
	public TextView getTitleView(){
		return titleText;
	}
	
	public MyAlertDialog setView(View v){
		setContentView(v);
		return this;
	}
	
	/**
	 * 
	 * pos 参照左\中\右常量。左为1，中为2，右为4
	 * 
	 * @param pos
	 * @param l 
	 * @return
	 */
	public MyAlertDialog setBtnLisenter(int pos, View.OnClickListener l){
		// A null listener, or a pos outside 1 to 4, changes nothing, so this form cannot hide a
		// button.
		if(l != null && pos > 0 && pos <= 4 ){
			switch(pos){
			case LEFT_BTN:
				setBtnLisenter(leftBtn, l);
				break;
			case RIGHT_BTN:
				setBtnLisenter(rightBtn, l);
				break;
			case CENTER_BTN:
				setBtnLisenter(centerBtn, l);
				break;
			}
		}
		return this;
	}
	
	public MyAlertDialog setClosedLisenter(Runnable r){
		dialogClosedLisenter = r;
		return this;
	}
	
	/**
	 * 
	 * pos 参照左\中\右常量。左为1，中为2，右为4
	 * 
	 * @param tips
	 * @param pos
	 * @param l
	 * @return
	 */
	public MyAlertDialog setBtnLisenter(String tips, int pos, View.OnClickListener l){
		// Unlike the two-argument form, a null listener here hides the button. When tips is given,
		// it replaces the button's label.
		if(pos > 0  && pos <= 4 ){
			TextView btn = null;
			switch(pos){
			case LEFT_BTN:
				btn = leftBtn;
				setBtnLisenter(btn, l);
				break;
			case RIGHT_BTN:
				btn = rightBtn;
				setBtnLisenter(btn, l);
				break;
			case CENTER_BTN:
				btn = centerBtn;
				setBtnLisenter(btn, l);
				break;
			}
			if(tips != null)
				btn.setText(tips);
		}
		return this;
	}
}
