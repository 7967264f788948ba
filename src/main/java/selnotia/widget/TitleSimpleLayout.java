/*
 * Builds a title bar by inflating title_simple_layout into this RelativeLayout and wiring its
 * inner title text, return button and operation button. Every constructor runs init, which
 * inflates the layout, reads the two show flags in initWidget, and then attaches a return listener
 * that finishes the hosting Activity. Callers then adjust text, colors, backgrounds and listeners
 * through the setters. setVisiable reruns initWidget with new flags and keeps the button texts
 * that initWidget would otherwise clear.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class TitleSimpleLayout extends RelativeLayout  {

	
	public static String tag = "TitleSimpleLayout-TAG";
	
	boolean showOpBtn = true;
	boolean showRetBtn = true;
	Context context = null;
	TextView titleText = null;
	TextView retBtn = null;
	TextView opBtn = null;
	String title = null;
	
	String tips = null;
	String msg = null;
	
	public TitleSimpleLayout(Context context) {
		super(context);
		init(null);
	}

	public TitleSimpleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TitleSimpleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * Must run after inflation, because the findViewById lookups find the inner views only once
	 * title_simple_layout has been added as children. With null attrs the current flag values are
	 * kept. Both button texts are cleared here.
	 */
	void initWidget(AttributeSet attrs){
		if(attrs != null){
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);
			// attribute indices within R.styleable.TitleLayout
			showOpBtn = arr.getBoolean(3, true);
			showRetBtn = arr.getBoolean(0, true);
		}
		
		titleText = (TextView)findViewById(R.id.inner_title);
		retBtn = (TextView)findViewById(R.id.inner_ret_btn);
		opBtn = (TextView)findViewById(R.id.inner_op_btn);
		retBtn.setText("");
		opBtn.setText("");
		int v = showOpBtn ? View.VISIBLE : View.GONE;
		opBtn.setVisibility(v);
		v = showRetBtn ? View.VISIBLE : View.GONE;
		retBtn.setVisibility(v);
	}
	
	public TextView getOPBtn(){
		return opBtn;
	}
	
	void init(AttributeSet attrs){
		context = getContext();
		// Inflating with this as root and attachToRoot true makes the inflated views children of
		// this layout, so initWidget can find them.
		LayoutInflater.from(context).inflate(R.layout.title_simple_layout, this, true);
		initWidget(attrs);
		// Default return action; setRetListener replaces it.
		retBtn.setOnClickListener(defaultBackLisenter);
	}
	
	 
	public void setShareTips(String t,String m){
		tips = t;
		msg = m;
	}

	public void setOPDrawable(int id){
		// Ids of 0 or below are ignored, so passing 0 keeps the current background.
		if(id > 0)
			opBtn.setBackgroundResource(id);
	}
	
	public void setOPText(String opText,float textSize,int color){
		if(opText != null){
			opBtn.setText(opText);
			opBtn.setTextSize(textSize);
			// A color resource id of 0 or below keeps the current text color, but the text and
			// size are still applied.
			if(color > 0){
				opBtn.setTextColor(context.getResources().getColorStateList(color));
			}
		}
	}
	
	public void setRetDrawable(int id){
		if(id > 0)
			retBtn.setBackgroundResource(id);
	}
	
	public void setTitle(String title){
		// A null title is stored as empty text, so after any setTitle call getTitle returns ""
		// rather than null.
		if(title == null) title = "";
		this.title = title;
		titleText.setText(title);
	}
	
	public void setTitleColor(int color){
		titleText.setTextColor(context.getResources().getColorStateList(color));
	}
	
	
	public void setTitleLisenter(OnClickListener l){
		titleText.setOnClickListener(l);
	}
	 
	public void setVisiable(boolean showRet,boolean showOP){
		showRetBtn = showRet;
		showOpBtn = showOP;
		// initWidget clears both texts, so they are captured before it runs and restored
		// afterwards.
		CharSequence retText = retBtn.getText();
		CharSequence opText = opBtn.getText();
		initWidget(null);
		retBtn.setText(retText);
		opBtn.setText(opText);
	}
	
	public String getTitle(){
		return title;
	}
	
    public void setRetListener(OnClickListener l){
    	retBtn.setOnClickListener(l);
    }
    
    public void setOPListener(OnClickListener l){
    	opBtn.setOnClickListener(l);
    }
    
    
    OnClickListener defaultBackLisenter = new OnClickListener(){
    	public void onClick(View v) {
    		// The Activity is finished only when the view was created with an Activity context;
    		// otherwise the click does nothing.
    		if(context instanceof Activity){
    			Activity act = (Activity)context;
    			if(act != null)
    				act.finish();
    		}
    	}		
    };
    

}
