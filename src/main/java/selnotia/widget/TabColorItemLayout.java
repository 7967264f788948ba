/*
 * A single tab cell that inflates tab_color_item into itself and keeps the label and the unread
 * marker from that layout. showOrHide switches between the selected and unselected looks and
 * records the state that isOnPressed reports. TabColorLayout reads that state to find the selected
 * tab.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class TabColorItemLayout extends RelativeLayout {
	public static String tag = "TabColorItemLayout-TAG";
    TextView   tipsText  = null;
    View     newsView    = null;
    int      normalImg    = R.drawable.dgc_tab_color_bg;
    int      pressedImg   = R.drawable.dgc_tab_color_pressed_bg;
    Context  context = null;
    boolean  isPressed = false;

    public TabColorItemLayout(Context context) {
        super(context);
        init(context);
    }

    public TabColorItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabColorItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor runs this, so tipsText and newsView are set before any public method is
     * called.
     */
    void init(Context context){
    	this.context = context;
    	LayoutInflater.from(context).inflate(R.layout.tab_color_item, this, true);
        tipsText = (TextView)findViewById(R.id.tips);
        newsView = (View)findViewById(R.id.unread);
        hideNews();
    }

    /**
     * Unlike setTitle, this does not skip a null tips: string concatenation shows it as the text
     * null.
     */
    public void  initTab(String tips,boolean showAble){
    	tipsText.setText(""+tips);
    	showOrHide(showAble);
    }
    
    public void  setTipsTextSize(float dip){
    	tipsText.setTextSize(dip);
    }
    
    public void setTitle(String tips){
    	if(tips == null)
    		return ;
    	tipsText.setText(""+tips);
    }

    public void showNews(){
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

    /**
     * true gives the xiabiankuang background and blue text, and false gives the pressed background
     * and gray text; in both cases isPressed is updated to match.
     */
    public void showOrHide(boolean isPressed){
    	if(isPressed){
          
    		setBackgroundResource(R.drawable.xiabiankuang);
    		tipsText.setTextColor(getResources().getColor(R.color.jdft_nav_blue));
    		this.isPressed = true;
    	}
    	else{
    		this.isPressed = false;
    		setBackgroundResource(R.drawable.dgc_tab_color_pressed_bg);
    		tipsText.setTextColor(getResources().getColor(R.color.jdft_nav_gray));
    	}
    }

    public boolean   isOnPressed(){
        return  isPressed;
    }

    /**
     * Unlike showNews(), this does not check newsView, so the inflated layout must contain the
     * unread view.
     */
    public void  showNews(boolean showNews){
    	if(showNews)
    		newsView.setVisibility(View.VISIBLE);
    	else
    		newsView.setVisibility(View.GONE);
    }
}
