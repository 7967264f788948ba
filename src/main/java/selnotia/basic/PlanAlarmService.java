/*
 * Runs in the background to remind the user of scheduled plans and to back up the plan database.
 * onStart either backs up, restores, or, when neither extra is set, calls getNextAlarmTime. That
 * method asks Plan2Db for the next plan time and arms the single timer with an AlarmTask for it.
 * When the task fires, it notifies every plan due at the current time string, writes each plan's
 * next occurrence, then calls getNextAlarmTime again, so each run arms the next one. The main
 * thread and the timer thread share nextAlarmTime and timer, and every reminder reuses the one
 * Notification built in initNotification.
 */
package selnotia.basic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.Plan2Db;
import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlanAlarmService extends Service  {
  protected static String tag = "PlanAlarmService-TAG";
  
  protected static boolean bStartAlarmTask = false; 
  protected  Toast toast = null;
  protected Plan2Db plan2Db = null;
  protected NotificationManager manager=null;  
  protected PendingIntent contentIntent=null;  
  protected Notification nf=null;  
  protected Intent nfIntent=null;
  /**
   * Time the current timer is armed for, or null once that time has passed; getNextAlarmTime
   * compares against it so the same time is not scheduled twice.
   */
  protected Date nextAlarmTime = null;
  /**
   * Holds at most one pending AlarmTask; getNextAlarmTime cancels it and builds a new Timer,
   * because a cancelled Timer cannot schedule again.
   */
  protected Timer timer = new Timer(); 
  protected Timer backupTimer = new Timer(); 
  /**
   * Incremented before each post and wrapped modulo 1000, so the first reminder uses id 1 (1001 %
   * 1000) and ids then cycle through 0..999; the 1001st reminder reuses an id and replaces that
   * notification.
   */
  protected int notifyId =1000;

  @Override
  public IBinder onBind(Intent arg0) {

    // Returns no binder, so clients can only start this service, not bind to it.
    return null;
  }

  @Override
  public void onCreate() {
    MyLog.d(tag, "into onCreate");
    
    plan2Db = new Plan2Db(this);
    
    toast = Toast.makeText(getApplicationContext(), "AlarmTask:", 1);
    // Must run before any AlarmTask fires, because notify() uses the nf and manager that this sets
    // up.
    this.initNotification();
    
    // first backup after one minute, then every twelve hours
    backupTimer.schedule(new BackupTask(), 1 * 60 * 1000,  
            12 * 60 * 60 * 1000); 
  }

  public static boolean  recoverData() {
    MyLog.d(tag, "into recoverData");
    
    return  BackupTool.recoverData(); 
  }
  
  public static boolean  backupData() {
    MyLog.d(tag, "into backupData");
    
    return  BackupTool.backupData(); 
  }
  
  /**
   * Runs on backupTimer's own thread, independent of the alarm timer, first one minute after
   * onCreate and then every twelve hours.
   */
  class BackupTask extends TimerTask {

    public void run() {
      MyLog.d(tag, "into BackupTask-run");
      
      backupData(); 
    }
  };
  
  class AlarmTask extends TimerTask {
    Vector<ResultMap> nowPlanList = null;
    
    /**
     * Reuses the service's single nf object: regetContent first rebuilds contentIntent for this
     * plan id, then title, text and ticker are overwritten before posting under a fresh id.
     */
    public void notify(int id, String content, String timeStr) {

      String title = SelnotiaDb.getTitleOnNoteContent(content);

      
      regetContent(id); 

      nf.setLatestEventInfo(PlanAlarmService.this.getApplicationContext(), 
          "日程提醒：" + title, content, contentIntent);
      nf.tickerText = "日程提醒：" + title;
      
      notifyId = (notifyId + 1) % 1000;
      manager.notify(notifyId, nf);
      
    }
    
    // dupStyle: 0 none, 1 day, 2 week, 3 month, 4 year
    public void modifyNextTime(int id, Date nowTime, int dupStyle)
    {
      // Stays null for dupStyle 0 and for unknown styles, which is what the log lines then print.
      Date nextTime = null; 
      boolean bRet = false;
      
      switch(dupStyle) {
      case 0:
        // A one-off plan gets the string "0" as its next time instead of a date.
        bRet = plan2Db.updateNextTime(id, "0");
        break;
      case 1:
        // The next occurrence is counted from nowTime, the moment this run matched, not from the
        // plan's stored time; for example, dupStyle 2 writes a time seven days after nowTime.
        nextTime = TimeTool.getDateAfter(nowTime, 1);
        bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
        break;
        
      case 2:
        nextTime = TimeTool.getDateAfter(nowTime, 7);
        bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
        break;
        
      case 3:
        nextTime = TimeTool.getDateAfterMonth(nowTime, 1);
        bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
        break;
        
      case 4:
        nextTime = TimeTool.getDateAfterYear(nowTime, 1);
        bRet = plan2Db.updateNextTime(id, TimeTool.dateToTimeStr(nextTime));
        break;
      default:
        // bRet stays false here, so an unknown style is also reported by the "updateNextTime
        // failed" log below, and the plan row is not changed.
        MyLog.e(tag, "Error dupStyle:" + dupStyle);
        break;
      }
      
      MyLog.d(tag, "update-bRet:" + bRet + " dupStyle:" + dupStyle
          + " last-alarm-time:" + nowTime + "  next-alarm-time:" + nextTime);
      if (!bRet) {
        MyLog.e(tag, "updateNextTime failed! dupStyle:" + dupStyle
            + " last-alarm-time:" + nowTime + "  next-alarm-time:" + nextTime);
      }
    }
    
    /**
     * Handles plans due at the current time string. Each plan is notified before its next time is
     * moved on. run() then arms the next timer through getNextAlarmTime.
     */
    public void loopCheckAlarmTime(){
      String nowTimeStr = TimeTool.nowTime();
      
      // The same time string is both parsed as the base for next occurrences and passed to the
      // query that selects due plans.
      Date nowTime = TimeTool.strToDate(nowTimeStr);
      nowPlanList = plan2Db.getPlanListByTime(nowTimeStr);
      // An empty result only ends this method; run() still goes on to arm the next timer.
      if (nowPlanList == null || nowPlanList.size() == 0) {
        MyLog.e(tag, "nowPlanList is NULL!");
        return ;
      }
      
      for(int i = 0; i < nowPlanList.size(); i++) {
        ResultMap info = nowPlanList.get(i);
        
        String content = info.getString("content");
        // The id and dup_style columns must hold non-null Integers; a null would throw
        // NullPointerException on unboxing and stop the loop.
        int planId = (Integer)info.get("id");
        int dupStyle = (Integer)info.get("dup_style");
        
        this.notify(planId, content, nowTimeStr);
        this.modifyNextTime(planId, nowTime, dupStyle);  
      }
    }

    @Override
    public void run() {

      // Due plans are handled first so that their advanced next times are already stored when
      // getNextAlarmTime queries the database.
      loopCheckAlarmTime();

      MyLog.d("dbg", "AlarmTask-------------------: at:"
          + TimeTool.nowTime());

      PlanAlarmService.this.getNextAlarmTime();
    }
  };

  @Override
  public void onDestroy() {
    MyLog.d(tag, "into onDestroy");
  }

  protected void initNotification() {

    manager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    
    // Built once and shared by all reminders; notify() only changes its texts and intent.
    nf = new Notification(R.drawable.ic_launcher,
        "日程提醒",
        System.currentTimeMillis());
   
    // 1.先设置好闪烁灯的状态（颜色，开启，关闭时长）  
    nf.ledARGB = Color.GREEN;  
    nf.ledOffMS = 1000;  
    // The LED shows green, 300 ms on and 1000 ms off.
    nf.ledOnMS = 300;  
    // 2.设置哪些状态有效（这里设置的是使用闪烁灯）  
    nf.defaults |= Notification.DEFAULT_LIGHTS;  
    
    // FLAG_AUTO_CANCEL removes a reminder when it is tapped, and FLAG_ONLY_ALERT_ONCE keeps sound
    // and vibration from repeating if the same id is posted again while still shown.
    nf.flags |= Notification.FLAG_SHOW_LIGHTS
         | Notification.FLAG_ONLY_ALERT_ONCE
         | Notification.FLAG_AUTO_CANCEL;
    
    nf.defaults |= Notification.DEFAULT_SOUND;
    nf.defaults |= Notification.DEFAULT_VIBRATE;
    
    // The vibration pattern means: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
    long [] patten = new long[] {0, 100, 200, 300};
    nf.vibrate = patten;

  }
  
  public void regetContent(int id) {
    // The extras open NewPlanActivity to edit the given plan, marking the launch as coming from a
    // notification.
    nfIntent = new Intent(this, NewPlanActivity.class);
  
    nfIntent.putExtra("unlock", true);
    nfIntent.putExtra("check_passwd", true);
    nfIntent.putExtra("edit", true);
    nfIntent.putExtra("id", id);
    nfIntent.putExtra("notify", true);
    
    // The plan id is the request code, so each plan keeps its own PendingIntent; FLAG_UPDATE_CURRENT
    // refreshes its extras.
    contentIntent=PendingIntent.getActivity(getApplicationContext(), 
        id, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Synchronized because onStart calls it on the main thread and AlarmTask calls it on the timer
   * thread, and both read and replace timer and nextAlarmTime.
   */
  protected synchronized void getNextAlarmTime() {
    
    MyLog.d(tag, "into getNextAlarmTime");
    
    String nextTime = plan2Db.getLastTime(TimeTool.nowTime());
    
    MyLog.d(tag, "nextTime:" + nextTime + "   nextAlarmTime:" 
      +  nextAlarmTime);
    
    if(nextAlarmTime != null)
      MyLog.d(tag, "nextAlarmTime:" + nextAlarmTime.getTime() + "   Systemtime:" 
        +  System.currentTimeMillis());
    
    // forget a scheduled time that has already passed
    nextAlarmTime = 
        (nextAlarmTime != null && nextAlarmTime.getTime() >= System.currentTimeMillis())?
        nextAlarmTime:null;

    // With no upcoming plan nothing is rescheduled, and any timer already armed is left as it is.
    if (nextTime != null) {
      
      Date alarmTime = TimeTool.strToDate(nextTime);
      // Skips a time that cannot be parsed, or one equal to the time already armed; for example,
      // with 08:00 armed and 08:00 returned again, the timer is left alone.
      if (alarmTime == null || alarmTime.equals(nextAlarmTime)) {
        MyLog.d(tag, "alarmTime:" + alarmTime + " already run!");

      } else {
        // These branches only log. Whether alarmTime is later or earlier than the armed time,
        // control reaches the reschedule below. For example, with 09:00 armed and a new plan at
        // 08:30, the timer is re-armed for 08:30, and the 09:00 plan is found again when that task
        // calls getNextAlarmTime.
        if (nextAlarmTime != null
            && alarmTime.getTime() >= nextAlarmTime.getTime()) {

          if (nextAlarmTime != null
              && alarmTime.getTime() > nextAlarmTime.getTime()) {
            MyLog.d(tag, "old plan-time:" + nextAlarmTime + " delete!");          
          }
        } else {
          MyLog.d(tag, "new timer:" + alarmTime + " last nextTime:"
              + nextAlarmTime);
         
        }
        timer.cancel();
        timer = new Timer();

        nextAlarmTime = alarmTime;
        // If nextAlarmTime is already in the past, Timer runs the task at once.
        timer.schedule(new AlarmTask(), nextAlarmTime);       
      }
    }
  }
  
  @Override
  public void onStart(Intent intent, int startId) {
    // With a null intent the service does nothing, so no alarm is armed on that start.
    if (intent != null) {
      MyLog.d("dbg", "PlanAlarmService - onStart!");

      if (intent != null) {
        intent.getExtras();
      }
      
      // backup-db takes precedence over recover-db; the next alarm is armed only when neither
      // extra is true, so a backup or restore start does not re-arm the timer.
      boolean bBackupData = intent.getBooleanExtra("backup-db", false);
      if (bBackupData) {// back up the database
        boolean bRet = PlanAlarmService.backupData();
        
        Toast.makeText(this,
            getResources().getString((bRet ?  
                R.string.backup_success :  R.string.backup_failed)),
            Toast.LENGTH_SHORT).show();       
      } else {        
        boolean bRecoverDB = intent.getBooleanExtra("recover-db", false);
        if (bRecoverDB) {// restore the database
          
          boolean bRet = PlanAlarmService.recoverData();
          
          Toast.makeText(this,
              getResources().getString((bRet ?  
                  R.string.recover_success :  R.string.recover_failed)),
              Toast.LENGTH_SHORT).show();       
        } else {

            getNextAlarmTime();
          
        }
      }
      
    }
    
  }
}
