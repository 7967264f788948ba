/*
 * Builds a modal dialog from an inflated layout with a title, either a text message or a
 * caller-supplied view, and up to three buttons (left, center, right), configured through chained
 * setters that return the dialog. init inflates the layout and caches its child views. It also
 * wires the left and right buttons to a default listener that only dismisses, and hides the center
 * one. Each wired button click goes through DialogClick, which runs the caller's listener,
 * dismisses, then runs the callback from setClosedLisenter. Supplying a custom view removes the
 * message text for the dialog's lifetime, and show recomputes content and scroll heights from that
 * view before displaying.
 */
package com.seldefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixmerel.tools.utils.ScreenUtil;

import selnotia.seldefen.R;

/**
 * 弹出对话框类
 */
public class MyAlertDialog extends Dialog {
    public static String tag = "MyAlertDialog";

    protected Context context = null;
    protected TextView titleText = null;
    protected TextView contentText;
    
    protected LinearLayout contentArea = null;
    protected View opAreaView = null;
    protected ScrollView scrollView = null;
    protected View dialogRootView = null;
    protected View contentView = null;

    /**
     * Run only after a button click has dismissed the dialog; the back key dismisses without
     * calling it.
     */
    protected Runnable dialogClosedLisenter = null;
    protected TextView leftBtn, rightBtn, centerBtn;
    
    protected MyAlertDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);

    }
    protected MyAlertDialog(Context context, int theme) {
        super(context, theme);
        init( context );

    }

    protected MyAlertDialog(Context context) {
        super(context);
        init( context );
    }
    
    public static MyAlertDialog getInstance(Context ctx){
        // The constructors are protected, so this factory is the public way to get an instance; it
        // applies the CustomProgressDialog theme.
        MyAlertDialog dialog = new MyAlertDialog( ctx , R.style.CustomProgressDialog);
        return dialog;
    }

    /**
     * Position codes accepted by the setBtnLisenter overloads.
     */
    public static final int LEFT_BTN= 1, CENTER_BTN =2,RIGHT_BTN=4;
    
    /**
     * Called from every constructor; every view field used by the setters is filled here, so
     * nothing else may run first.
     */
    void init( Context ctx){
        
        context = ctx;
        // Window width is the screen width less ScreenUtil.dip(ctx, 10), with height following the
        // content.
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip( ctx, 10),
                  ViewGroup.LayoutParams.WRAP_CONTENT);
        
        View rootView = getLayoutInflater().inflate(R.layout.my_alert_dialog, null);
        // Calls the Dialog version so the whole layout becomes the window content; the
        // one-argument override below would instead insert the view into the content area.
        super.setContentView(rootView, param);
        titleText = (TextView) findViewById(R.id.title);
        contentText = (TextView)findViewById( R.id.content_text);
        
        leftBtn = (TextView)findViewById(R.id.left_btn);
        rightBtn = (TextView)findViewById(R.id.right_btn);
        centerBtn = (TextView)findViewById(R.id.center_btn);
        
        leftBtn.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.VISIBLE);
        centerBtn.setVisibility(View.GONE);
        // defaultFinishLisenter is already set here, because field initializers run right after
        // super() and before init is called.
        setBtnLisenter( leftBtn, defaultFinishLisenter);       
        setBtnLisenter( rightBtn, defaultFinishLisenter);
        
        contentArea = (LinearLayout)findViewById( R.id.content_area );
        scrollView = (ScrollView)findViewById( R.id.scrollView );
        
        opAreaView = (View)findViewById( R.id.op_area );
        dialogRootView = (View)findViewById( R.id.dialog_root_view );
        
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	boolean ret = false;
                // Acting only on an uncanceled ACTION_UP dismisses once per back press; returning
                // true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                   closeDialog();
                   ret = true;
                }
                return ret;
            }
        });
    }

    public void setLeftRightPadding(int padding){
        // The padding argument is passed through ScreenUtil.dip and applied to left and right
        // only, keeping the root view's top and bottom padding.
        int dip_padding = ScreenUtil.dip(context, padding); 
        
        dialogRootView.setPadding( dip_padding, dialogRootView.getPaddingTop(),
                dip_padding,  dialogRootView.getPaddingBottom());
    }
    
    public void setBtnVisibility( int v ){
        // Takes a View visibility constant and applies it to the whole button row at once.
        opAreaView.setVisibility( v );
    }
    
    /**
     * Single dismiss path shared by the buttons and the back key.
     */
    public void closeDialog() {
        dismiss();
    }
    
    public MyAlertDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }
    
    View.OnClickListener defaultFinishLisenter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };
    
    /**
     * Does nothing once setContentView has removed the text view. A message whose measured height
     * reaches the limit pins both the scroll view and the content area to that limit, so the text
     * scrolls.
     */
    public MyAlertDialog setMessage( String msg){
        if( contentText != null ){
            contentText.setVisibility(View.VISIBLE);
            contentText.setText( msg );
            
            int h = ScreenUtil.getViewHeight(contentText);
            int contentMaxHeight = getContentMaxHeight() ;
            // A limit of 100 or less, including a negative one, is replaced by
            // ScreenUtil.dip(context, 200).
            if( contentMaxHeight <= 100)
                contentMaxHeight = ScreenUtil.dip(context, 200);
            
            if( h >= contentMaxHeight ){
                scrollView.getLayoutParams().height = contentMaxHeight;
                contentArea.getLayoutParams().height= contentMaxHeight;
            }            
            
        }
        return this;
    }

    /**
     * A null listener clears the click handler and hides the button. Otherwise the listener is
     * wrapped in DialogClick so the click also dismisses and fires the closed callback.
     */
    void setBtnLisenter( View btn , View.OnClickListener listener){
    	if( listener != null ){
    		btn.setOnClickListener(new DialogClick(listener)); 
    		btn.setVisibility(View.VISIBLE);
    	}else{
    		btn.setOnClickListener(  null ); 
    		btn.setVisibility(View.GONE);   		
    	}

    }
    
    @Override
    public void show( ){
        // Sizes are recomputed on every show, because the custom view's measured height may have
        // changed since setContentView.
        invalidateContentView( );
        
        super.show();
    }

     /**
      * Limit is ScreenUtil.SCREEN_HEIGHT minus ScreenUtil.dip(context, 140).
      */
     int getContentMaxHeight(){
        if( context instanceof Activity){
            ScreenUtil.getScreenHeight((Activity) context);
            
        }
        int spaceH =  ScreenUtil.dip(context, 140);
        
        int maxH = ScreenUtil.SCREEN_HEIGHT - spaceH;
        return maxH;
    }
    
    @Override
    public void setContentView(View v ) {
        if( v != null ){
            if( contentText != null ){
                contentText.setVisibility( View.GONE);
                contentArea.removeView(contentText); // 移除content
                contentText = null;
            }
            
            int orignH = ScreenUtil.getViewHeight(v);
            int spaceH = ScreenUtil.dip(context, 140);
            if( orignH == 0){
                orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            }
            
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            
            contentArea.addView(v, param);
            
            contentArea.getLayoutParams().height= orignH;
            
            // 滚动范围
            int scrollH = orignH > ( ScreenUtil.SCREEN_HEIGHT - spaceH)? ScreenUtil.SCREEN_HEIGHT - spaceH: orignH;
            ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();
            scrollParam.height= scrollH;
            
            contentView = v;
        }
       

    }
    
    /**
     * Repeats the sizing from setContentView against the current contentView, then redraws it;
     * does nothing if no custom view was set.
     */
    public void invalidateContentView() {
        
        if( contentView != null ){
            int orignH = ScreenUtil.getViewHeight(contentView);
            int spaceH = ScreenUtil.dip(context, 140);
            if( orignH == 0 ){
                orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            }
            
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    orignH == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT:orignH );
            
            contentArea.getLayoutParams().height= orignH;
            
            // 滚动范围
            int scrollH = orignH > ( ScreenUtil.SCREEN_HEIGHT - spaceH)? ScreenUtil.SCREEN_HEIGHT - spaceH: orignH;
            ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();
            scrollParam.height= scrollH;
            contentView.invalidate();
        }
    }
    
    
    public TextView getTitleView(){
        return titleText;
    }

    /**
     * Order matters: the caller's listener runs while the dialog is still showing, then the dialog
     * is dismissed, then the closed callback runs.
     */
    class DialogClick implements View.OnClickListener{
        View.OnClickListener lisenter =null; 
        
        public DialogClick(View.OnClickListener lisenter) {
            super();
            this.lisenter = lisenter;
        }

        @Override
        public void onClick(View v) {
            if( lisenter != null )
                lisenter.onClick(v);
            
            closeDialog();
            
            if( dialogClosedLisenter != null )
                dialogClosedLisenter.run();
        }
        
        
    }
    
    /**
     * A null view is ignored and the message text stays.
     */
    public MyAlertDialog setView( final View v){
        if( v != null ){
            setContentView(v);
        }
            
       return this;
            
    }
    
    public MyAlertDialog setBtnLisenter( int pos, View.OnClickListener listener) {
        // Unlike the three-argument overload, a null listener here leaves the button unchanged
        // rather than hiding it.
        if( listener != null && pos > 0 && pos <= 4 ){
            
            switch (pos) {
            case LEFT_BTN:
                setBtnLisenter(leftBtn, listener);
                break;
            case CENTER_BTN:
                setBtnLisenter(centerBtn, listener);
                break;
            case RIGHT_BTN:
                setBtnLisenter(rightBtn, listener);
                break;

            }
        }
        return this;
    }
    
    public MyAlertDialog setClosedLisenter( Runnable closedListener) {
        this.dialogClosedLisenter = closedListener;
        return this;
    }
    /**
     * @param pos 1,2,4
     */
    public MyAlertDialog setBtnLisenter( String tips, int pos, View.OnClickListener listener) {
        
        
        // A null listener hides the chosen button; a null tips keeps the button's current label.
        if( pos > 0 && pos <= 4 ){
            TextView btn = null;
            switch (pos) {
            case LEFT_BTN:
                btn = leftBtn;
                setBtnLisenter(btn, listener);
                break;
            case CENTER_BTN:
                btn = centerBtn;
                setBtnLisenter(btn,  listener);
                break;
            case RIGHT_BTN:
                btn = rightBtn;
                setBtnLisenter(btn, listener);
                break;
            }
            
            if( tips != null)
                btn.setText(tips);
        }
        
        return this;
    }
}
