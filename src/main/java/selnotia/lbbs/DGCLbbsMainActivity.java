/*
 * Hosts a forum channel screen with a bottom bar of four items. Three items swap an embedded tab
 * view inside rootView, and the fourth starts post creation or login. Each tab starts as a
 * placeholder; the first time it is shown, refreshPage starts that tab's activity in the local
 * activity manager and stores its decor view in mListViews for reuse. A click calls showNormal on
 * the previously selected OPItem, then showPressed on the new one. showPressed records the
 * position and calls showTab. The kind and kind_id from the launching intent are passed to every
 * started activity.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.fromzjtxpost.activity.PostedNewActivity;

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.WhiteActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class DGCLbbsMainActivity extends SelnotiaActivityGroup {
	public String tag = "DGCLbbsMainActivity-TAG";
	LayoutInflater mInflater;
	List<View> mListViews;
	LinearLayout rootView = null;
	
	View nowView = null;
	
	int lastPos = -1;
	int nowPos = 0;
	
	final int TAB_NUM = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dgc_pindao_main);

		// kind and kind_id stay null when the launching intent lacks them.
		if (getIntent() != null){
			kind_id = getIntent().getStringExtra("kind_id");
			kind = getIntent().getStringExtra("kind");
		}
		
		initWidget();
	}
	
	void initWidget(){
		rootView = (LinearLayout)findViewById(R.id.root_view);
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		
		// Each placeholder is stored in both lists. A tab whose entry in mListViews is still its
		// placeholder, by equals, has not been loaded yet.
		for (int i = 0; i < TAB_NUM; i++) {
			View defaultView = mInflater.inflate(R.layout.white_bg, null);
			mListViews.add(defaultView);
			mDefaultViews.add(defaultView);
		}
		
		// Must run after the lists are filled, because initOpArea presses item 0, which shows and
		// loads tab 0.
		initOpArea();
	}
	
	/**
	 * Detaches the current view, then attaches the view for iPos, loading it first if only the
	 * placeholder exists.
	 */
	void showTab(int iPos){
		if(nowView != null){
			rootView.removeView(nowView);
			nowView = null;
		}
		
		nowView = mListViews.get(iPos);
		
		// refreshPage loads nowPos rather than iPos. This works because showPressed sets nowPos to
		// the same position before calling showTab.
		if(nowView == null || nowView.equals(mDefaultViews.get(iPos))){
			refreshPage();
		}
		
		// Shows a long toast instead of attaching when no view could be obtained.
		if(nowView != null) rootView.addView(nowView,
				 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		else
			Toast.makeText(this, "该页面无法启动",Toast.LENGTH_LONG).show();
		
		// showPressed has already set lastPos to this value; it is set again here for direct
		// callers.
		lastPos = iPos;
	}
	
	/**
	 * Indexed by bar position 0 to 3, matching the tab indices used by lastPos and nowPos.
	 */
	OPItem[] 
	opItems = new OPItem[TAB_NUM];
	
	void initOpAreaItem(int iPos,int iAreaId,int iBgId,int iBgPressedId,
			int iLogoId,int iLogoPressedId,int iTextId,View.OnClickListener l){
		opItems[iPos] = new OPItem(iPos, iAreaId, iBgId,iBgPressedId, iLogoId, iLogoPressedId, iTextId);
		opItems[iPos].showNormal(l);
	}
	
	void initOpArea(){
		initOpAreaItem(0,
				R.id.op_index,
				R.drawable.dgc_pindao_main_op_bg_left_selector,
				R.drawable.dgc_pindao_op_bg_left_pressed,
				R.drawable.dgc_pindao_main_op_icon_index_selector,
				R.drawable.home_blue_ico,
				R.string.dgc_pindao_op_index,
				new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A click on the already selected item does nothing. Otherwise the previous item
				// is reset before this one is pressed. Passing null to showNormal keeps the
				// previous item's click handler.
				if(lastPos != 0){
					opItems[lastPos].showNormal(null);
					opItems[0].showPressed();
				}
			}
		});
		
		initOpAreaItem(1,
				R.id.op_post,
				R.drawable.dgc_pindao_main_op_bg_center_selector,
				R.drawable.dgc_pindao_op_bg_center_pressed,
				R.drawable.dgc_pindao_main_op_icon_post_selector,
				R.drawable.new_blue_ico,
				R.string.dgc_pindao_op_post,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(1 != lastPos){
					opItems[lastPos].showNormal(null);
					opItems[1].showPressed();
				}
			}
		});
		
		initOpAreaItem(2,
				R.id.op_fans,
				R.drawable.dgc_pindao_main_op_bg_center_selector,
				R.drawable.dgc_pindao_op_bg_center_pressed,
				R.drawable.dgc_pindao_main_op_icon_fans_selector,
				R.drawable.friend_blue_ico,
				R.string.dgc_pindao_op_fans,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(2 != lastPos){
					opItems[lastPos].showNormal(null);
					opItems[2].showPressed();
				}
			}
		});
		
		initOpAreaItem(3,
				R.id.op_new_post,
				R.drawable.dgc_pindao_main_op_bg_right_selector,
				R.drawable.dgc_pindao_main_op_bg_right_selector,
				R.drawable.pindao_main_op_icon_post_selector,
				R.drawable.write_blue_ico,
				R.string.dgc_pindao_op_new_post,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This item never calls showPressed, so the selection and the shown tab stay
				// unchanged. A logged-out user is sent to login instead.
				if(!checkLogined()){
					Intent telLogin  = new Intent(DGCLbbsMainActivity.this,UserLoginActivity.class);
					startActivity(telLogin);
					overridePendingTransition(R.anim.s_left_out, R.anim.s_right_in);
				}else{
					startActivity(getStartIntent(PostedNewActivity.class));
				}
			}
		});
		
		// Selects tab 0 at startup, which loads and shows it.
		opItems[0].showPressed();
	}
	
	String kind_id = null;
	String kind = null;
	
	/**
	 * Every tab activity and the post screen get the same channel extras, with label 0 and an
	 * empty pindao.
	 */
	Intent getStartIntent(Class<?> cls){
		Intent i = new Intent(this,cls);
		i.putExtra("kind",kind);
		i.putExtra("kind_id",kind_id);
		i.putExtra("label", 0);
		i.putExtra("pindao","");
		return i;
	}
	
	List<View> mDefaultViews = new ArrayList<View>();
	View getInstanceView(int iPos){
		View vRet = null;
        
		if(!mListViews.get(iPos).equals(mDefaultViews.get(iPos))){
			String tag = "huashuoFeedView:" + actIds[iPos];
		}
		
		// The activity id becomes, for example, "huashuoMainView:tab:0" for position 0, so
		// reloading a tab reuses the same id in the local activity manager.
		actIds[iPos] = "tab:" + iPos;
		
		// With CLEAR_TOP, starting a tab under an id it already uses clears activities above the
		// existing one instead of stacking a copy.
		int iFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		
		switch(iPos){
		case 0:
			vRet = getLocalActivityManager().startActivity("huashuoMainView:" + 
					actIds[iPos], 
					getStartIntent(LbbsMainCardListActivity.class).addFlags(iFlag)).getDecorView();	
			break;
		case 1:
			vRet = getLocalActivityManager().startActivity("huashuoMainView:" + 
					actIds[iPos], 
					getStartIntent(LbbsMainPostsActivity.class).addFlags(iFlag)).getDecorView();	
			break;
			
		case 2:
			vRet = getLocalActivityManager().startActivity("huashuoMainView:" + 
					actIds[iPos], 
					getStartIntent(LbbsMainMemsActivity.class).addFlags(iFlag)).getDecorView();	
			break;
			
		// Positions other than 0, 1 and 2 get a WhiteActivity. Position 3 never reaches showTab
		// through showPressed.
		default:
			vRet = getLocalActivityManager().startActivity("huashuoMainView:" + 
					actIds[iPos], 
					new Intent(this,WhiteActivity.class).addFlags(iFlag)).getDecorView();
		}
		
		return vRet;
	}
	
	String actIds[] = {"0","1","2","3","4"};
	void refreshPage(){
		int iPos = nowPos;
		nowView = getInstanceView(iPos);
		mListViews.set(iPos,nowView);
	}

	/**
	 * Logged in means the stored login phone is non-null and equals the stored ibg_udid. Two
	 * missing values count as logged out.
	 */
	boolean checkLogined(){
		SelnotiaDb db_handler = new SelnotiaDb(this);
		String udid = db_handler.queryOnlyValue("login_phone");
		String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
		return (udid != null && udid.equals(ibg_udid));
	}
	
	/**
	 * Holds the resource ids for one bar item and redraws it in its normal or selected look.
	 * Selecting an item also updates the activity's tab state.
	 */
	class OPItem{
		boolean isPressed = false;
		int pos;
		int areaId;
		int bgId;
		int bgPressedId;
		int logoId;
		int logoPressedId;
		int textId;
		
		public OPItem(int iPos,int iAreaId,int iBgId,int iBgPressedId,
				int iLogoId,int iLogoPressedId,int iTextId){
               pos = iPos;
               areaId = iAreaId;
               bgId = iBgId;
               bgPressedId = iBgPressedId;
               logoId = iLogoId;
               logoPressedId = iLogoPressedId;
               textId = iTextId;
		}
		
		/**
		 * Draws the normal logo and label. Item 3's label is always red and the others are gray. A
		 * handler is attached only when given, so the reset during a switch keeps the existing
		 * one.
		 */
		void showNormal(View.OnClickListener l){
			View opView = findViewById(areaId);
			opView.setBackgroundResource(bgId);
			
			View imgView = (View)opView.findViewById(R.id.op_logo);
			TextView textView = (TextView)opView.findViewById(R.id.op_text);
			
			imgView.setBackgroundResource(logoId);
			textView.setText(getString(textId));
			
			if(l != null)
				opView.setOnClickListener(l);
			
			if(pos != 3) {
				textView
				.setTextColor(DGCLbbsMainActivity.this.getResources()
				.getColor(R.drawable.dgc_comm_gray));
			} else {
				textView
				.setTextColor(DGCLbbsMainActivity.this.getResources()
				.getColor(R.drawable.red));
			}
		}
		
		void showPressed(){
			// Both indices must be set before showTab, because refreshPage reads nowPos and the
			// click handlers compare against lastPos.
			lastPos = nowPos = pos;
			
			View opView = findViewById(areaId);
			opView.setBackgroundResource(bgId);
			
			View imgView = (View)opView.findViewById(R.id.op_logo);
			imgView.setBackgroundResource(logoPressedId);
			
			TextView textView = (TextView)opView.findViewById(R.id.op_text);
			// Item 3 keeps its red label, and it is excluded from showTab below.
			if(pos != 3) {
				textView
				.setTextColor(DGCLbbsMainActivity.this.getResources()
				.getColor(R.drawable.dgc_comm_blue));
			}
			
			if(pos != 3){
				showTab(pos);
			}
		}
	}
}
