/*
 * A horizontal strip of equal-width TabColorItemLayout tabs with an optional leading menu button.
 * tipsList, lisenters and tabItems are parallel lists kept at the same index, and TAB_NUM caches
 * their size. setPressedPos marks one tab selected and clears the others, and showNews shows a
 * tab's badge unless that tab is selected. Once added, the menu button sits at view index 0, so
 * inserting a tab by position shifts its view index by one.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;

public class TabColorLayout extends LinearLayout {
  public static  String   tag = "TabColorLayout-TAG";
  /**
   * Cached tab count, refreshed by both add methods, setPressedPos and getTabNum; getPressedPos
   * and showNews rely on its last value.
   */
  int  TAB_NUM = 0;
  ArrayList<String>              tipsList  = new ArrayList<String>();
  ArrayList<View.OnClickListener>   lisenters =new ArrayList<View.OnClickListener>();
  ArrayList<TabColorItemLayout>       tabItems = new ArrayList<TabColorItemLayout>();
  Context         context = null;
  TextView     slidingBtn = null;

  public TabColorLayout(Context context) {
    super(context);
    initWidget(null);
  }

  public TabColorLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWidget(attrs);
  }

  void initWidget(AttributeSet attrs){
  	context = getContext();
  }

  /**
   * Appends a tab with weight 1 so all tabs share the width equally. A null tips or listener adds
   * nothing and returns false. The tab added while the count is one is marked selected, so the
   * first tab starts out selected.
   */
  public boolean  addTabItem(String tips,View.OnClickListener lisenter){
  	boolean  ret = false;
  	if(tips != null && lisenter != null){
  		tipsList.add(tips);
  		lisenters.add(lisenter);
  		
  		TabColorItemLayout  item = new TabColorItemLayout(context);
  		item.setTitle(tips);
  		item.setOnClickListener(lisenter);
  		item.showOrHide(false);
  		item.showNews(false);
  		tabItems.add(item);
  		
  		LinearLayout.LayoutParams param = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
  				LinearLayout.LayoutParams.FILL_PARENT);
  		param.leftMargin  = 0;
  		param.rightMargin = 0;
  		param.weight = 1;
  		
  		addView(item, param);
  		
  		TAB_NUM = tipsList.size();
  		
  		if(TAB_NUM <= 1)
  			item.showOrHide(true);
  		
  		ret = true;
  	}
  	
  	return ret;
  }
  
  public void   setTipsTextSize(float dip){
	  for(int i=0;i<tabItems.size();i++)
		  tabItems.get(i).setTipsTextSize(dip);
  }

  /**
   * A pos above the current count is clamped to the end, so pos 10 with 3 tabs inserts at index 3.
   * A negative pos is not clamped, and the list insert throws IndexOutOfBoundsException. Unlike
   * the appending overload, this one never marks a tab selected.
   */
  public boolean  addTabItem(int  pos,String tips,View.OnClickListener lisenter){
  	boolean  ret = false;
  	if(tips != null && lisenter != null){
  		
  		if(pos > tipsList.size())
  			pos  = tipsList.size();
  		
  		tipsList.add(pos,tips);
  		lisenters.add(pos,lisenter);
  		
  		TabColorItemLayout  item = new TabColorItemLayout(context);
  		item.setTitle(tips);
  		item.setOnClickListener(lisenter);
  		item.showOrHide(false);
  		item.showNews(false);
  		tabItems.add(pos,item);
  		
  		LinearLayout.LayoutParams param = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
  				LinearLayout.LayoutParams.FILL_PARENT);
  		param.weight = 1;
  		
  		
  		// The sliding menu button, once shown, is view 0 ahead of the tabs.
  		addView(item, pos + ((slidingBtn != null) ? 1 : 0), param);
  		
  		TAB_NUM = tipsList.size();
  		ret  = true;
  	}
  	
  	return ret;
  }
  
  public void setPressedPos(int iPos){
	  TAB_NUM  = tabItems.size();
	  MyLog.d(tag,"setPressedPos:"+iPos+" TAB_NUM:"+TAB_NUM);
	  
	  // Out-of-range positions are ignored and leave the current selection unchanged.
	  if(iPos >= 0 && iPos < TAB_NUM){
		  for(int i=0;i<TAB_NUM;i++)
			  tabItems.get(i).showOrHide(false);
		  tabItems.get(iPos).showOrHide(true);
	  }
  }
  
  /**
   * Returns 0 both when the first tab is selected and when no tab is.
   */
  public  int    getPressedPos(){
	  for(int i=0;i<TAB_NUM;i++){
		  if(tabItems.get(i).isOnPressed())
			  return  i;
	  }
	  
	  return  0;
  }
  
  public int   getTabNum(){
	  TAB_NUM   = tabItems.size();
	  return  TAB_NUM;
  }
  
  public void  showNews(int iPos,boolean bShow){
	  if(iPos >= 0 && iPos < TAB_NUM){
	      if(tabItems.get(iPos).isOnPressed())//不要更新当前新闻
	    	  tabItems.get(iPos).showNews(false);
	      else
	    	  tabItems.get(iPos).showNews(bShow);
	  }
  }

  /**
   * The first call creates the button, adds it as child 0 with a 2 dip top margin, and wires its
   * click to broadcast the huashuo_view_action intent with a toggle extra. Later calls reuse the
   * button and only refresh its background, which is the red variant while notifyCenter reports
   * news.
   */
  public void showSlidingMenuBtn(){
	  TextView  btn = null;
	  
	  if(slidingBtn == null){
		  btn = new TextView(context);
	  }
	  else
		  btn = slidingBtn;
	  
	  
	  if(HuashuoConfigure.notifyCenter !=null 
			  && HuashuoConfigure.notifyCenter.haveNews()){
		  btn.setBackgroundResource(R.drawable.pindao_more_bg_red_selector);
	  }
	  else{
		  btn.setBackgroundResource(R.drawable.pindao_more_bg_selector);
	  }
	 
	  if(btn == null || !btn.equals(slidingBtn)){
		  slidingBtn = btn;
		  
		  
		  LinearLayout.LayoutParams param = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT);
		  
		  param.topMargin  = ScreenUtil.dip(context,2);
		  addView(btn,0,param);
		  
		  btn.setOnClickListener(new android.view.View.OnClickListener() {
			  public void onClick(View v) {
				  String  ACTION  =  context.getString(R.string.huashuo_view_action);
				  Intent i = new Intent(ACTION);
				  i.putExtra("toggle", "toggle");
				  context.sendBroadcast(i);
			  }
		  });
	  }
  }
  
}
