/*
 * Screen for creating, editing, viewing or deleting one plan row through Plan2Db. Intent extras
 * choose the mode: "edit" with "id" loads an existing row, "notify" stops back and the buttons
 * from saving or deleting, and "unlock" gates every save. onCreate reads the extras, fills the
 * date, time, repeat-style spinner and text, then wires the buttons. The date and time pickers
 * write the shared iYear to iMinute fields and the labels, and savePlan2Db later parses the labels
 * back. A successful save or delete starts PlanAlarmService, and a timer refreshes a current-time
 * label every ten seconds through a handler.
 */
package selnotia.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import selnotia.dbop.Plan2Db;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewPlanActivity extends Activity {
	
	protected String  tag = "NewPlanActivity-TAG";
	/**
	 * Cleared again by initData when the requested row cannot be loaded, so every later step falls
	 * back to create mode.
	 */
	protected boolean editMode = false;
	protected int     planId = 0;
	/**
	 * Copied from the "unlock" extra; while false, savePlan2Db refuses to write anything.
	 */
	protected boolean unlockSuccess = false;
	/**
	 * True when opened with the "notify" extra; then back does not save and the save and delete
	 * buttons get no click listeners.
	 */
	protected boolean bFromNotification = false;
	
	/**
	 * Result of the last save or delete; the button handlers read it right after the call to
	 * decide whether to finish.
	 */
	protected boolean bOpSuccess = false;
	
	protected ArrayAdapter<String> spinnerAdapter = null;
	protected Plan2Db dbHandler = null;
	protected Spinner spinner = null;
	protected EditText editText = null;
	
	protected TextView planDate = null;
	protected TextView planTime = null;
	protected String[] dupAlarmStrs = null;
	
	/**
	 * Picker state: the full year, the month zero-based as Date and DatePicker use it, and the day
	 * of month.
	 */
	int    iYear=0;
	int    iMonth=0;
	int    iDay=0;
	
	/**
	 * Hour and minute last shown in the time label, used to seed the TimePicker.
	 */
	int    iHour=0;
	int    iMinute=0;
	
	protected  ResultMap  planInfo = null;
	protected  String     content = null;
	protected  String       dupStyleStr = null;
	protected  Date       nextDate = null; 
	protected  Intent     intent = null;
	protected  Timer      refreshTextTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.new_plan);
		
		dbHandler = new Plan2Db(this);
		
		// initData must run first: initWidget and the spinner selection read editMode and
		// planInfo, and initData may turn edit mode off.
		initData();
		initWidget();
		initSpinner();
		
		// Needs the adapter set by initSpinner; in edit mode the stored dup_style is used directly
		// as the array index, so it must lie within plan_dup_styles.
		spinner.setSelection(editMode ? (Integer)planInfo.get("dup_style") : 0, true);
		
		bindCreateBtnListener();
		bindPlanDateTimeListener();
		bindEditModeBtnListener();
		
		// First run at delay 0, then every 10000 ms; cancelled in onDestroy.
		refreshTextTimer = new Timer();		
		refreshTextTimer.schedule(new NowTimeTask(),0,   
		10000);

		if( editMode && bFromNotification ) {
			setTitle(getResources().getString(R.string.view_plan));
		} else if( editMode ) {
			setTitle(getResources().getString(R.string.edit_plan));
		}

	}
	
	/**
	 * Created with the activity on the UI thread, so its messages run there and may touch views.
	 */
	protected Handler  mHandler = new RefreshHandler();  
    
	class RefreshHandler extends Handler {   
    
    	@Override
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
	
	/**
	 * Reads the mode extras; if edit is requested but getInfoById returns null, it logs the id and
	 * falls back to create mode with planInfo left null.
	 */
	protected void initData() {
		intent = getIntent();
		unlockSuccess = intent.getBooleanExtra("unlock", false);
		editMode = intent.getBooleanExtra("edit", false);
		planId = intent.getIntExtra("id", 0);
		bFromNotification = intent.getBooleanExtra("notify", false);
		
		if( editMode ) {
			planInfo = dbHandler.getInfoById(planId);
			
			if( planInfo == null ) {
				editMode = false;
				Log.e("error", "id:"+planId+" info is null!");
			}
		}
		
	}
	
	protected void initWidget() {
		planDate = (TextView) findViewById( R.id.plan_date);
		planTime = (TextView) findViewById( R.id.plan_time);
		spinner = (Spinner)  findViewById( R.id.spinner1);
		editText = (EditText) findViewById( R.id.editText1);
		
		Date aftherDay = null; 
		// A new plan defaults to TimeTool.getDateAfter(now, 1); an edited plan uses its next_time,
		// or the current time when next_time is the string "0".
		if( !editMode ) {
			aftherDay = TimeTool.getDateAfter(Calendar.getInstance().getTime(),  
			     1);
		} else {
			if( planInfo.getString("next_time").equals("0") ) {
				aftherDay = Calendar.getInstance().getTime();
			} else {
				aftherDay = TimeTool.strToDate( planInfo.getString("next_time") );
			}
		}
		
		// Date.getYear counts from 1900, so adding 1900 gives the full year; getMonth stays
		// zero-based to match DatePicker.
		iYear = aftherDay.getYear()+1900;
		iMonth = aftherDay.getMonth();
		iDay = aftherDay.getDate();
		
		iHour = aftherDay.getHours();
		iMinute = aftherDay.getMinutes();
		
		planDate.setText( TimeTool.date2Str(aftherDay) );
		planTime.setText( TimeTool.simpleInt(iHour)+":"+TimeTool.simpleInt(iMinute));
		
		content = editMode ? planInfo.getString("content") : "";
		
		String[] dupStrs = getResources().getStringArray(R.array.plan_dup_styles);
		
		// The label of the stored style, or the first label when creating.
		dupStyleStr = dupStrs[ editMode ? (Integer)planInfo.get("dup_style") : 0];
		
		editText.setText( content );
		
	}
	
	/**
	 * Called once per timer tick through the handler; rebuilds the label from nowtime_label plus
	 * TimeTool.nowTime.
	 */
	protected void getNowTimeText() {
		TextView nowTimeView = (TextView) findViewById(R.id.textNowTime);
		
		String labelName = getResources().getString(R.string.nowtime_label);
		
		nowTimeView.setText( labelName + TimeTool.nowTime());
		
	}
	
	protected void initSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);    
		
		dupAlarmStrs = getResources().getStringArray(R.array.plan_dup_styles);
		
		spinnerAdapter = new ArrayAdapter<String>(this,    
                android.R.layout.simple_spinner_item, dupAlarmStrs);    
  
		spinner.setAdapter(spinnerAdapter);    
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		// No selection listener: the chosen item is read only when saving.
		spinner.setOnItemSelectedListener(null);
		spinner.setVisibility(View.VISIBLE);

		
	}
	
	@Override 
	public void onBackPressed() {
		// Back tries to save unless opened from a notification; with bExit true, problems are
		// reported by toast because the activity closes right after.
		if( !bFromNotification )
		 savePlan2Db(true);
		
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		MyLog.d("dbg", "into onPause");
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer and drops queued refresh messages so no update reaches the label after
		// destruction.
		if( refreshTextTimer != null ) {
			refreshTextTimer.cancel();
			refreshTextTimer = null;
		}
		mHandler.removeMessages(0);
		
		super.onDestroy();
	}
	
	/**
	 * Create button is visible only for a new plan not opened from a notification; it closes the
	 * screen only when the save succeeded.
	 */
	protected void bindCreateBtnListener() {
		Button btn = (Button)findViewById( R.id.new_plan);
		
		btn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View arg0) {
				savePlan2Db(false);
				
				if( bOpSuccess )
					finish();
			}
		});
		
		if( !editMode && !bFromNotification )
			btn.setVisibility(View.VISIBLE);
		else 
			btn.setVisibility(View.GONE);
	}
	
	/**
	 * Save and delete show only in edit mode; when opened from a notification they stay visible
	 * but have no click listeners, so tapping them does nothing.
	 */
	protected void bindEditModeBtnListener() {
		Button btn = (Button)findViewById( R.id.saveBtn);
		
		if( !bFromNotification ) {
			btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View arg0) {
					savePlan2Db(false);
					
					if( bOpSuccess )
						finish();
				}
			});
		}
		
		if( editMode )
			btn.setVisibility(View.VISIBLE);
		else 
			btn.setVisibility(View.GONE);
		
		btn = (Button)findViewById( R.id.delBtn);
		
		if( !bFromNotification ) {
			btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View arg0) {
					delPalnFromDb();
				}
			});
		}
		
		if( editMode )
			btn.setVisibility(View.VISIBLE);
		else 
			btn.setVisibility(View.GONE);
	}
	
	/**
	 * Asks for confirmation; on confirm it deletes the row when in edit mode, starts
	 * PlanAlarmService and closes the screen in either case, while cancel changes nothing.
	 */
	protected void delPalnFromDb() {
		 
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this).setTitle("警告").setMessage(getResources().getString(R.string.delete_note));

		dlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				if( editMode ) {
					dbHandler.deletePlanInfo( planId );
					bOpSuccess = true;
				}
				
				startService( new Intent( NewPlanActivity.this, PlanAlarmService.class ) );
				
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	protected void savePlan2Db( boolean bExit ) {
		// Reset first so a refused or failing attempt never leaves a stale true for the caller.
		bOpSuccess = false;
		String alarm = getResources().getString(R.string.alarm);
		String ok = getResources().getString(R.string.ok);
		
		// Without the unlock flag nothing is saved; the message is a toast when leaving by back
		// and a dialog otherwise.
		if( !unlockSuccess ) {
			if( bExit )
				Toast.makeText(getApplicationContext(), 
						"请您先解锁！", 0).show();
			else {
				new AlertDialog.Builder(this).setTitle(alarm)
						.setMessage("请您先解锁！").setPositiveButton(ok, new DialogInterface.OnClickListener() {  
               	 				public void onClick(DialogInterface dialog, int which) {
               	 					} 
              	 			}).show();
			}
		} else {
			
			String content = editText.getText().toString();
			MyLog.d("dbg", "plan-content:"+content);
			
			
			// Empty text aborts with the same toast-or-dialog split, and bOpSuccess stays false.
			if( content == null || content.length() == 0 ) {
				if( bExit )
					Toast.makeText(getApplicationContext(), 
							"您输入的日程内容为空，保存失败！", 0).show();
				else {
					String alarmInfo = getResources().getString(R.string.newplan_alarm);
					new AlertDialog.Builder(this).setTitle(alarm)
							.setMessage(alarmInfo).setPositiveButton(ok, new DialogInterface.OnClickListener() {  
	               	 				public void onClick(DialogInterface dialog, int which) {
	               	 					} 
	              	 			}).show();
				
				}
				return;
			}
			
			
			// The date and time labels are joined and parsed back, so their text must stay in a
			// form TimeTool.strToDate accepts; a moment at or before now aborts with a long toast.
			String beginTime = planDate.getText() + " " + planTime.getText();
			if( TimeTool.strToDate(beginTime).getTime() <= System.currentTimeMillis() ) {
				Toast.makeText(getApplicationContext(), 
								"创建日程失败，日程时间不能小于当前时间！", Toast.LENGTH_LONG).show();
				
				return;
			}
			
			// Maps the selected label back to its index; the loop has no break, so with duplicate
			// labels the last match wins and no match leaves 0. Example: picking the third entry
			// gives 2.
			String dupStyle = spinner.getSelectedItem().toString();
			String[] dupStyleArr = getResources().getStringArray(R.array.plan_dup_styles);
			int dupStyleInt = 0;
			for( int i=0; i<dupStyleArr.length; i++ ) {
				if( dupStyle.equals(dupStyleArr[i]) )
					dupStyleInt = i;
			}
			
			MyLog.d("dbg", "save----dupStyle:"+dupStyle+" dupStyleInt:"+dupStyleInt );
			// Always stored as 0 here.
			int alarmStyle = 0;
			
			
			// Reformats the parsed moment into the string form produced by TimeTool.dateToTimeStr
			// before it is written.
			beginTime = TimeTool.dateToTimeStr( TimeTool.strToDate(beginTime) );
			MyLog.d("dbg", "plan-beginTime:"+beginTime+" dup-style:"+dupStyle );
			
			
			boolean bRet = false;

			// Edit mode updates row planId; otherwise a new row is inserted, passing null in the
			// same slot in both calls.
			if( editMode ) {
				bRet = dbHandler.updatePlanInfo(planId, 
						content, null,
						beginTime, dupStyleInt,
						alarmStyle);
			} else {
				bRet = dbHandler.savePlanInfo(beginTime, 
												dupStyleInt, 
												alarmStyle, 
												content, null);
			}
			
			bOpSuccess = bRet;
			
			String opStr = "保存";
			if( !editMode )
				opStr = "创建";
			
			MyLog.d("dbg", "bRet:"+bRet );
			
			String s = bRet ? (opStr+"日程成功！")
						: (opStr+"日程失败！");
			// A duration of 0 is Toast.LENGTH_SHORT.
			Toast.makeText(getApplicationContext(), s, 0).show();
			
			// PlanAlarmService is started only after a successful write.
			if( bRet ) {
				startService( new Intent( this, PlanAlarmService.class) );
			}
		}
	}
	
	/**
	 * Underlines both labels and makes them open pickers; each picker starts from the shared
	 * fields and, on OK, writes them back and rewrites the label, while cancel changes nothing.
	 */
	protected void bindPlanDateTimeListener() {
		TextView editDate = (TextView) findViewById(R.id.plan_date);
		
		editDate.setText( Html.fromHtml("<u>"+editDate.getText().toString()+"</u>") );
			
		TextView editTime = (TextView) findViewById(R.id.plan_time); 
		editTime.setText( Html.fromHtml("<u>"+editTime.getText().toString()+"</u>") );
		
		editDate.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NewPlanActivity.this);
				
				LayoutInflater inflater = LayoutInflater .from(NewPlanActivity.this);
			    View tmpView = inflater.inflate(R.layout.date_select, null);
			    
			    DatePicker date = (DatePicker) tmpView.findViewById(R.id.datePicker1);
				date.updateDate(iYear, iMonth, iDay );
								
				builder.setTitle(  "请选择日期" );
				builder.setView(tmpView);
				
				builder.setPositiveButton(
			 				getResources().getString(R.string.ok),
			 				new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									
									DatePicker date = (DatePicker) tmpView.findViewById(R.id.datePicker1);
									MyLog.d("dbg", date.getYear()+"-"+(date.getMonth()+1)+"-"+date.getDayOfMonth());
									
									iYear = date.getYear();
									iMonth = date.getMonth();
									iDay = date.getDayOfMonth();
									
									// The month is stored zero-based, so it is shown plus one:
									// picker month 0 becomes 1.
									String dateStr = TimeTool.simpleInt(iYear)+"-"+TimeTool.simpleInt(iMonth+1)+"-"+TimeTool.simpleInt(iDay);
									planDate.setText( Html.fromHtml("<u>"+dateStr+"</u>") );
								}
			 				});
				 		
						builder.setNegativeButton( 
								getResources().getString(R.string.cacel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
						});
				 	
						builder.show();
						
						
			}
		});
		
		editTime.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NewPlanActivity.this);
				
				LayoutInflater inflater = LayoutInflater .from(NewPlanActivity.this);
			    View tmpView = inflater.inflate(R.layout.time_select, null);
			    
			    TimePicker time = (TimePicker) tmpView.findViewById(R.id.timePicker1);
			    time.setCurrentHour( iHour );
			    time.setCurrentMinute( iMinute );
								
				builder.setTitle(  "请选择时间" );
				builder.setView(tmpView);
				
				builder.setPositiveButton(
			 				getResources().getString(R.string.ok),
			 				new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									TimePicker time = (TimePicker) tmpView.findViewById(R.id.timePicker1);
									MyLog.d("dbg", time.getCurrentHour()+":"+time.getCurrentMinute());
									
									iHour = time.getCurrentHour();
									iMinute = time.getCurrentMinute();
									
									String timeStr = TimeTool.simpleInt(iHour)+":"+TimeTool.simpleInt(iMinute);
									planTime.setText( Html.fromHtml("<u>"+timeStr+"</u>") );
								}
			 				});
				 		
						builder.setNegativeButton( 
								getResources().getString(R.string.cacel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
						});
				 	
						builder.show();
						
						
			}
		});
		
	}

}
