/*
 * A title bar built from title_layout with a title, a back button, a refresh button and a share
 * button. Button visibility comes from the TitleLayout styleable attributes or from setVisiable,
 * and both paths go through initWidget, which looks the child views up again. By default back
 * finishes the hosting Activity and share opens CSShareLayout with the text from setShareTips;
 * showSlidingMenuBtn turns the back button into a menu toggle.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;

public class TitleLayout extends RelativeLayout {
    public static String tag = "TitleLayout-TAG";
    boolean showRefreshBtn = true;
    boolean showShareBtn = true;
    boolean showRetBtn  = true;
    Context context = null;
    TextView titleText = null;
    TextView backBtn = null;
    TextView refreshBtn = null;
    TextView shareBtn = null;
    View  splitLine1,splitLine2;
    CSShareLayout.CSShareLinsenter   mShareLinsenter = null;
    CSShareLayout.CSShareStrLinsenter  mShareStrLinsenter = null;
    String    title = null;
    String    tips = null;
    String  msg = null;

    /**
     * Finishes the view's context only when it is an Activity; with any other context the click
     * does nothing.
     */
    View.OnClickListener  defaultBackLisenter = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            if(context instanceof Activity){
                Activity   act = (Activity)context;
                if(act != null){
                    act.finish();
                }
            }
        }
    };

    public TitleLayout(Context context) {
        super(context);
        init(null);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TitleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Styleable indices 0, 1 and 2 give the back, refresh and share flags, each defaulting to
     * true. With null attrs the current fields are kept, which is how setVisiable applies its
     * values. Each split line shares visibility with its button: split_line2 with refresh,
     * split_line1 with back.
     */
    void initWidget(AttributeSet attrs){

        if(attrs != null){
            TypedArray arr = context.obtainStyledAttributes(attrs,  R.styleable.TitleLayout);

            showRefreshBtn  = arr.getBoolean(1,true);
            showShareBtn    = arr.getBoolean(2,true);
            showRetBtn      = arr.getBoolean(0,true);
        }

        titleText   = (TextView)findViewById(R.id.inner_title);
        backBtn     = (TextView)findViewById(R.id.inner_ret_btn);
        splitLine1  = (View)findViewById(R.id.split_line1);
        splitLine2  = (View)findViewById(R.id.split_line2);
        refreshBtn  = (TextView)findViewById(R.id.inner_refresh);
        shareBtn    = (TextView)findViewById(R.id.inner_share_btn);

        int   v = showRefreshBtn ? View.VISIBLE : View.GONE;
        splitLine2.setVisibility(v);
        refreshBtn.setVisibility(v);

        v = showShareBtn ? View.VISIBLE : View.GONE;
        shareBtn.setVisibility(v);

        v = showRetBtn ? View.VISIBLE : View.GONE;
        splitLine1.setVisibility(v);
        backBtn.setVisibility(v);

    }
    
    public TextView  getRefreshBtn(){
    	return  refreshBtn;
    }
    
    /**
     * initWidget must run before the listeners are set, because it assigns backBtn and shareBtn.
     */
    void init(AttributeSet attrs) {
        context = getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.title_layout, this, true);

        initWidget(attrs);

        backBtn.setOnClickListener(defaultBackLisenter);

        // mShareLinsenter takes precedence over mShareStrLinsenter, and with neither set the click
        // does nothing. setShareClickListener replaces this whole handler.
        shareBtn.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (mShareLinsenter != null) {
                    CSShareLayout.showDialog(context, mShareLinsenter,tips,msg);
                } else if (mShareStrLinsenter != null) {
                    CSShareLayout.showDialog(context, mShareStrLinsenter,tips,msg);
                }
            }
        });

    }


    public void setShareTips(String t, String m){
        tips = t;
        msg = m;
    }

    /**
     * Ids of 0 or below are ignored, so the background from the layout stays.
     */
    public void  setRefreshDrawable(int id) {
        if (id > 0)
            refreshBtn.setBackgroundResource(id);
    }

    public void setRetDrawable(int id){
        if (id > 0)
            backBtn.setBackgroundResource(id);
    }

    /**
     * A null title is stored and shown as an empty string, so getTitle returns null only before
     * the first call.
     */
    public void setTitle(String title) {
        if (title == null)
            title = "";

        this.title = title;
        titleText.setText(title);
    }


    /**
     * color is a color resource id, resolved to a ColorStateList so pressed and other states can
     * differ.
     */
    public void  setTitleColor(int color){
    	titleText.setTextColor(  context.getResources().getColorStateList(color));
    }

    
    public void  setTitleLisenter(android.view.View.OnClickListener l){
    	titleText.setOnClickListener(l);
    }


    /**
     * The values stay in the fields, so later calls such as showSlidingMenuBtn reuse them.
     */
    public void  setVisiable(boolean showRet,boolean showShare,boolean showRefresh){
        showRetBtn  = showRet;
        showShareBtn   = showShare;
        showRefreshBtn  = showRefresh;

        initWidget(null);
    }

    public String getTitle() {
        return title;
    }

    public void setRetListener(android.view.View.OnClickListener l) {
        backBtn.setOnClickListener(l);
    }

    public void setRefreshListener(android.view.View.OnClickListener l) {
        refreshBtn.setOnClickListener(l);
    }

    /**
     *l用来处理自定义的分享
     */
    public void setShareListener(CSShareLayout.CSShareLinsenter l) {
        mShareLinsenter = l;
    }

    public void setShareClickListener(android.view.View.OnClickListener l)  {
        shareBtn.setOnClickListener(l);
    }

    public void setShareStrListener(CSShareLayout.CSShareStrLinsenter l) {
        this.mShareStrLinsenter = l;
    }


    /**
     * While notifyCenter reports news, the back button gets the red menu background. Its finish
     * action is replaced by a broadcast of the huashuo_view_action intent with a toggle extra, and
     * it is forced visible while share and refresh keep their current visibility.
     */
    public  void showSlidingMenuBtn(){
        if(HuashuoConfigure.notifyCenter != null  && HuashuoConfigure.notifyCenter.haveNews()){
            setRetDrawable(R.drawable.pindao_more_bg_red_selector);
        }
        else{
            setRetDrawable(R.drawable.pindao_more_bg_selector);
        }

        setRetListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                String  ACTION  =  context.getString(R.string.huashuo_view_action);
                Intent i = new Intent(ACTION);
                i.putExtra("toggle", "toggle");
                context.sendBroadcast(i);
            }
        });

        setVisiable(true, showShareBtn,showRefreshBtn);

    }

}
