/*
 * Drives one recording cycle around AudioRecorder and AudioNetUtil. recordNow must run before
 * stopRecor, since it creates the recorder that stopRecor stops. stopRecor then records the end
 * time and calls saveVoice, which copies the recorded file into the audio_net directory under a
 * date-based name.
 */
package com.eltevio.seldefen.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * 录制测试类
 */
public class RecorderUTIL{
private AudioRecorder mAudioRecorder=null;	
private Context context;
private  long lastRecordTime=0;
private  long nowSendTime=0;
private  MediaPlayer mediaPlayer = null;
private String mId;
private String mKind;
private String mSaveUrl;
public String path;
private static final String tag = "TestRecorder";
private AudioNetUtil audioUtil=null;
	
	public RecorderUTIL(Context ctx){
		
		context=ctx;
		audioUtil= new AudioNetUtil(ctx);
	}
	
	public RecorderUTIL(Context ctx, String id, String kind) {

		context=ctx;
		mId = id;
		mKind = kind;
		audioUtil= new AudioNetUtil(ctx);
	}
	
	public  void setInitInfo(String id, String kind, String bgrUrl) {
		mId = id;
		mKind = kind;
	}
	
	public void recordNow() {

		mAudioRecorder = new AudioRecorder(context);

		// For example, id "7" and kind "a" give "7_a_tmp" plus the current milliseconds, which
		// setFileName turns into a full .bgamr path in the recorder's directory.
		String filename = mId + "_" + mKind + "_tmp" + System.currentTimeMillis();

		filename = mAudioRecorder.setFileName(filename);

		Log.d(tag, "audio-save-file-name:" + filename);

		String st = mAudioRecorder.start();

		if (st == null || !st.equals("success")) {
			 Log.e(tag, "启动录音失败,原因："+st);
		}else{ 
			Log.e(tag, "开始录音:" + filename);		
			
		    //记录开始录音页面上的时间
		    lastRecordTime =   System.currentTimeMillis();
		    // The start time is set only when recording started, so after a failed start it keeps
		    // its earlier value.
		    Log.e("lastRecordTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastRecordTime)));
		}
	}
	
	public void stopRecor(){
		mAudioRecorder.stop();
		//记录停止录音页面上的时间
		nowSendTime =   System.currentTimeMillis();
		Log.e("nowSendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(nowSendTime)));	
		// Integer division truncates, e.g. 2500 ms is logged as 2 seconds.
		Log.e("录音长度", "录音时间长度：" + (nowSendTime - lastRecordTime)/1000 + "秒");
		
		saveVoice();
	}
	
	public void saveVoice(){
		Log.e("mAudioRecorder.path", mAudioRecorder.path);
		
		path=mAudioRecorder.path;//当前存储文件路径
		
		// The copy is named from month, day, minute and second, e.g. "03154207", and the original
		// file stays at path.
		boolean bRet=audioUtil.cpFile(mAudioRecorder.path, new SimpleDateFormat("MMddmmss").format(new Date()));
	     if(bRet){
	    	 Log.e("改名存到相应目录下","操作成功");
	     }else{
	    	 
	    	 Log.e("改名存到相应目录下","操作失败");	    
	     }		
	}
	
	public long getLastRecordTime(){
		return lastRecordTime;
	}
	
	public long getNowSendTime(){
		return nowSendTime;
	}

	class UpdateNowTimeThread extends Thread {
		@Override
		public void run() {
		}
	}
}
