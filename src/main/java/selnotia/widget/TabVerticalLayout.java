/*
 * A collapsible section made of a header row, which holds a title and a direction arrow, and a
 * body view. The body is requested from a TabVerticalLinsenter the first time the section opens
 * and is then kept. Clicking the header toggles the body; showOrHide sets the arrow, hides the
 * news marker when opening, and shows or hides the body.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class TabVerticalLayout  extends LinearLayout { 
	public  static String  tag  = "TabVerticalLayout-TAG";
	Context context = null;
	View    tipAreaView = null;
	LinearLayout  rootView = null;
	
	View     addBodyView = null;
	ImageView     directImgView  = null;
	TextView      tipsText = null;
	int      downRid = R.drawable.friend_arrow_down;
	int      rightToRid = R.drawable.friend_arrow;
	TabVerticalLinsenter  lisenter = null;
	
	public interface  TabVerticalLinsenter{
		public View getView(boolean isGet);
		public View getNewView();
	}
	
	public TabVerticalLayout(Context context) {
		super(context);
		init(context);
	}

	public TabVerticalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void  setTabLisenter(TabVerticalLinsenter l){
	  lisenter  = l;	
	}
	
	void init(Context context){
		this.context   = context;
		LayoutInflater.from(context).inflate(R.layout.tab_item_vertical, this, true);
		rootView     = (LinearLayout)findViewById(R.id.root_view);
		tipAreaView  = (View)findViewById(R.id.tips_area);
		directImgView   = (ImageView)findViewById(R.id.direct_img);
		tipsText  = (TextView)findViewById(R.id.tips);
		
		
		// Opens when no body exists yet or the body is GONE; any other state, including INVISIBLE,
		// closes it.
		tipAreaView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean   toShow = false;
				if(addBodyView != null && addBodyView.getVisibility() == View.GONE)
					toShow  = true;
				else if(addBodyView == null){
					toShow   = true;
				}
				
				showOrHide(toShow);
			}
		});
		
		hideNews();

	}

	/**
	 * A null tips shows as the text null, because of the string concatenation.
	 */
	public void  initTab(String tips,boolean showAble){
	    tipsText.setText(""+tips);
	    showOrHide(showAble);
	}
	
	public void setTitle(String tips){
		if(tips == null)
			return ;
		tipsText.setText(""+tips);
	}

	public void showNews(){
		View  newsView = findViewById(R.id.news);
		if(newsView != null){
			newsView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideNews(){
		View  newsView = findViewById(R.id.news);
		if(newsView != null){
			newsView.setVisibility(View.GONE);
		}
	}
	
	public   void showOrHide(boolean isShow){
		directImgView.setBackgroundResource(isShow ? downRid : rightToRid);
		if(isShow)
			hideNews();
		
		// The listener is asked only while no body exists. If it returns null, addBodyView ignores
		// it and the next opening asks again.
		if(isShow && lisenter != null && addBodyView == null){
			View   bdv = lisenter.getView(true);
			addBodyView(bdv);
		}
		
		if(addBodyView != null){
			if(isShow){
				addBodyView.setVisibility(VISIBLE);
				addBodyView.setFocusable(true);
    	        addBodyView.setFocusableInTouchMode(true);
				
			}
			else
				addBodyView.setVisibility(GONE);
		}
	}
	
	public  View  getBodyView(){
		return  addBodyView;
	}
	
	/**
	 * A null v is ignored. A new view replaces any earlier body, which is hidden first, and is
	 * added to rootView at full width with wrapped height.
	 */
	void addBodyView(View  v){
		if(v != null){
			if(addBodyView != null){
				removeView(addBodyView);
				addBodyView.setVisibility(GONE);
			}
			
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);
            addBodyView  = v;

            rootView.addView(addBodyView, param);
		}
	}
}
