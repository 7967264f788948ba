/*
 * Lists upcoming plans from Plan2Db in an expandable list, one group per day over the next 30
 * days, below a leading header group that has no children. Day groups are built only when the
 * "unlock" extra is true; otherwise just the header shows. getPlanList fills planIdList with ids
 * in display order and planNums with each day group's start offset, which onChildClick uses to
 * open NewPlanActivity in edit mode for the tapped plan. The list is rebuilt in onResume so edits
 * show on return, and a timer refreshes a current-time label every ten seconds.
 */
package selnotia.basic;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import selnotia.dbop.Plan2Db;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlanActivity extends ExpandableListActivity {
	protected String     tag = "PlanActivity-TAG";
	protected boolean    unlockSuccess = false;
	
	protected Plan2Db    dbHandler = null;
	protected Activity   activity = null;
	protected ArrayAdapter arrAdapter = null;
	
	protected Intent     intent  = null;
	
	static protected final int FROM_NEW_PLAN = 3; 
	
	/**
	 * Days ahead to query and the largest number of day groups.
	 */
	int   iShowDaysNum = 30;
	int   iPlanNum = 0;
	/**
	 * planNums[k] is the planIdList index of the first plan in day group k+1; one slot per
	 * possible day group plus one.
	 */
	int   planNums[] = new int[iShowDaysNum+1]; 
	/**
	 * Plan ids flattened across all day groups in the order they are shown.
	 */
	Vector<Integer> planIdList = new Vector<Integer>();
	
	/**
	 * Day groups plus the header group; used to expand or collapse every group.
	 */
	protected int iGroupCnt = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.plan_list);
		
	    dbHandler = new Plan2Db(this);
	    
		unlockSuccess = getIntent().getBooleanExtra("unlock", false);
		
		MyLog.d("dbg", "now-date:"+TimeTool.nowDate()+" monday:"+TimeTool.weekFirstDate()+" 星期三:"+TimeTool.weekDate(4));
		
		intent = new Intent( getIntent() );
		
		initWidget();
		getPlanList();
		bindNewPlanButtonListener();
	}
	
	protected Timer refreshTextTimer = null;
	
	protected void initWidget() {
		getNowTimeText();
		
		refreshTextTimer = new Timer();		
		refreshTextTimer.schedule(new NowTimeTask(),0,   
		10000);
	}
	
	/**
	 * Created on the UI thread, so refresh messages sent from the timer thread run there.
	 */
	protected Handler  mHandler = new RefreshHandler();  
    
	class RefreshHandler extends Handler {   
    
            public void handleMessage(Message msg) {   
                super.handleMessage(msg);   
                switch (msg.what) {
                case 0:
                	getNowTimeText();
                	break;
                }
           }  
        }
	
	// Posts a refresh of the current-time label to the UI thread.
	class NowTimeTask extends TimerTask {                          
        public void run() {
                Message msg = mHandler.obtainMessage(0);     
                mHandler.sendMessage(msg);  
        }                    
	}
	
	protected void getNowTimeText() {
		TextView nowTimeView = (TextView) findViewById(R.id.textNowTime);
		
		String labelName = getResources().getString(R.string.nowtime_label);
		
		nowTimeView.setText( labelName + TimeTool.nowTime());
		
	}
	
	/**
	 * Rebuilds both adapter lists from scratch; planIdList is cleared first so the offsets in
	 * planNums match the new list.
	 */
	protected void getPlanList() {
		List<Map<String,String>> list = new ArrayList();
        List<List<Map<String,String>>> childs = new ArrayList();
        
        planIdList.clear();
               

        Map<String,String> firstMap = new HashMap();
        
        String fistGroupTitle = "日程表";
        firstMap.put("group", fistGroupTitle);
 
        list.add(firstMap);
        List<Map<String,String>> fistListChild = new ArrayList();
        
        childs.add(fistListChild);
        
        String nowDateStr = TimeTool.nowTime();
        Date   nowDate = TimeTool.strToDate(nowDateStr);
        
        String[] weekDateStrs = getResources().getStringArray(R.array.week_date_arr);
        
        iPlanNum = 0;
        
        int iCnt = 0;
        int iPos = 0;
		
		// The query window runs from now to 30 days later, as computed by TimeTool.getDateAfter.
		Date strSomeDaysLater = TimeTool.getDateAfter( Calendar.getInstance().getTime(), iShowDaysNum);   
        	
		Vector<ResultMap>   resultList = dbHandler.getPlanListBet(
				TimeTool.nowTime(), 
				TimeTool.dateToTimeStr(strSomeDaysLater));
		
		MyLog.d(tag, "resultList-size:"+(resultList!=null ? resultList.size() : 0));
        
        // One group per day: consecutive plans sharing the same date go into the same group.
        if( resultList != null && resultList.size() > 0 && unlockSuccess ) {
        	// Each pass starts a group at row iPos and takes the following rows whose next_time
        	// begins with that row's date string, so same-day rows must be consecutive; at most 30
        	// groups are built.
        	for( int i=0;  i<iShowDaysNum && iPos<resultList.size(); i++ ) {
        		
				ResultMap info = resultList.get( iPos );
        		
				Date showDate = TimeTool.strToDate( info.getString("next_time") );
				
	        	// Date.getDay gives 0 for Sunday through 6 for Saturday, indexing week_date_arr.
	        	String weekDay = weekDateStrs[ showDate.getDay() ];
	        	
	        	String weekDayStr = TimeTool.date2Str(showDate);
	        	
	        	Map<String,String> map = new HashMap();
	        	String groupTitle = weekDayStr+"["+weekDay+"]";
	        	 
	            map.put("group", groupTitle);
	         
	            List<Map<String,String>> listChild = new ArrayList();
	            
	            String onlyDateStr = TimeTool.date2Str(showDate);
	            
	            int j =  iPos;
	            for( ; j<resultList.size();  j++ ) {
	            	
					ResultMap tmpInfo = resultList.get(j);
					
					String nextTime = tmpInfo.getString("next_time");
					
					if( nextTime.indexOf( onlyDateStr ) != 0 )
						break;
					
					planIdList.add((Integer)tmpInfo.get("id"));
					
					Map<String,String> map0 = new HashMap();
	            	
					Date planDate = TimeTool.strToDate( tmpInfo.getString("next_time") );
	            	map0.put("content", "[" + TimeTool.dateToOnlyTimeStr(planDate) + "] " + tmpInfo.getString("content") );
	                listChild.add(map0);
	            }
	            
	            // Example: rows dated A, A, B give group 1 planNums[0]=0 and group 2
	            // planNums[1]=2, with iPlanNum ending at 3.
	            planNums[iCnt] = iPlanNum;
	        	iPlanNum +=  j - iPos;
	            iCnt++;

	            	
	            // The next group starts at the first row not taken.
	            iPos = j;
	         
	            list.add(map);
	            childs.add(listChild);
	            
        	}
        }  

        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                this,
                list,
                R.layout.plan_date,
                new String[]{"group"},
                new int[]{R.id.plan_date},
                childs,
                R.layout.plan_item,
                new String[]{"content"},
                new int[]{R.id.plan_info});
         	
         	setListAdapter(adapter);
            
            ExpandableListView listView = getExpandableListView();
            
            // Plus one for the header group.
            iGroupCnt = iCnt+1;         	
            
            MyLog.d(tag, "listView-group-cnt:"+iGroupCnt);

        	for( int i=0; i<iGroupCnt; i++ ) {
        		listView.expandGroup(i);
        	}
        	
	}
	
	@Override
	public void onDestroy() {
		if( refreshTextTimer != null ) {
			refreshTextTimer.cancel();
			refreshTextTimer = null;
		}
		mHandler.removeMessages(0);
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Also runs right after onCreate on first start, so the list is built twice then; later
		// calls pick up changes made in NewPlanActivity.
		getPlanList();
	}
	
	@Override 
	public void onGroupCollapse( int pos ) {
		ExpandableListView listView = getExpandableListView();
		
		// The header group acts as a master switch: collapsing it collapses every day group.
		if( pos == 0  ) {
	   		for( int i=1; i<iGroupCnt; i++ ) {
	   			listView.collapseGroup(i);
	    	}
		}
	}
	
	@Override 
	public void onGroupExpand( int pos ) {
		ExpandableListView listView = getExpandableListView();
		
		// Expanding the header expands every day group again.
		if( pos == 0 ) {
	   		for( int i=1; i<iGroupCnt; i++ ) {
	   			listView.expandGroup(i);
	    	}
		}
	}
	
	@Override
	public boolean onChildClick(
			ExpandableListView parent,
			View v,
			int groupPosition,
			int childPosition,
			long id) {
		// groupPosition-1 skips the header group, which has no children. Example: the second day
		// group, child 1, reads planIdList[planNums[1]+1].
		int plan_id = planIdList.get(planNums[groupPosition-1]+childPosition); 
        
		Intent intent = new Intent( this, NewPlanActivity.class );
		intent.putExtra("unlock", unlockSuccess );
		intent.putExtra("id", plan_id);
		intent.putExtra("edit", true);
		startActivity( intent );
		
		return false;
	}
	
	protected void bindNewPlanButtonListener() {
		Button newPlanBtn = (Button)findViewById( R.id.new_plan);
		newPlanBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View arg0) {
				// Only the unlock flag is passed, so NewPlanActivity opens in create mode.
				Intent intent = new Intent(PlanActivity.this, NewPlanActivity.class);
				intent.putExtra("unlock", unlockSuccess);
				
				startActivity( intent );
			}
		});
	}
}
