/*
 * Base ActivityGroup that gives started and finished activities slide animations and keeps state
 * shared by its screens. It tracks the one AudioPlayLayout currently playing and stops it when
 * another starts or on pause. ImageNetUtils objects registered through the listener methods are
 * kept in two lists: one is recycled in onDestroy, the other is searched by display size for
 * reuse. Half a second after onCreate it registers a notify-center receiver when the intent's
 * user_start extra is false, and onDestroy unregisters it through a registered flag.
 */
package selnotia.basic;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;
import selnotia.img.ImageNetUtils;
import selnotia.util.MyLog;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.TabColorLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

public class SelnotiaActivityGroup extends ActivityGroup implements ImageNetUtils.Add2RecycleListLisenter,ImageNetUtils.ImgUtilLisenter,AudioPlayLayout.AudioPlayListener {
	public static String tag="SelnotiaActivityGroup-TAG";
	/**
	 * Utilities recycled in onDestroy; recycleImgs does not clear the list.
	 */
	protected List<ImageNetUtils> imgUtilList=new ArrayList<ImageNetUtils>();
	/**
	 * Utilities offered for reuse by getExistedImgUtil, matched by width and height.
	 */
	protected List<ImageNetUtils> sharedImgUtilList=new ArrayList<ImageNetUtils>();
	/**
	 * The player currently playing, or null; onPrePlay keeps at most one.
	 */
	protected AudioPlayLayout mNowAudioPlay=null;
	
	/**
	 * Time in ms of the last back press that showed the exit tip; 0 means none yet.
	 */
	private long exitTime = 0;
	
	TitleLayout ibgBase_titleLayout=null;
	TabColorLayout ibgBase_tabLayout=null;
	NewsNotifyBroadcastReceiver ibgBase_newsNotifyReceiver=new NewsNotifyBroadcastReceiver();
	/**
	 * Set only right after registerReceiver, so unbind skips a receiver that was not registered.
	 */
	private boolean ibgBase_receiverRegistered=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Handler mHandler=new Handler();
		// Deferred 500 ms, so it runs after this onCreate and the caller's onCreate have returned.
		// Until then the receiver is not registered and ibgBase_receiverRegistered stays false.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				bindNotifyBroadcastReceiver();
			}
		}, 500);
	}

	class NewsNotifyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d(tag,"newsNotifyReceiver-onReceive:"+HuashuoConfigure.notifyCenter);
						
			// Shows the menu button only when the notify center exists and reports news. Either
			// layout may be null if it was not found at registration.
			if(HuashuoConfigure.notifyCenter!=null &&
					HuashuoConfigure.notifyCenter.haveNews()){
				
				if(ibgBase_titleLayout!=null){
					ibgBase_titleLayout.showSlidingMenuBtn();
				}
				
				if(ibgBase_tabLayout!=null){
					ibgBase_tabLayout.showSlidingMenuBtn();
				}
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out); 
	}
	@Override
	public void startActivityForResult(Intent intent,int requestCode) {
		super.startActivityForResult(intent,requestCode);
		overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out); 
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.e_left_in, R.anim.e_right_out); 		
	}
	
	@Override
	public boolean onPrePlay(AudioPlayLayout context) {
		// Returns true without touching the current player when the new one has no audio id or a
		// length of 0 or less. Otherwise the previous player is stopped, the new one becomes
		// current and false is returned.
		if(context==null || context.getAudioId()==null || context.getAudioLen()<=0)
			return true;
		
		if(mNowAudioPlay!=null){
			mNowAudioPlay.stopPlay();
		}
		
		mNowAudioPlay=context;
		return false;
	}
	@Override
	public void onPlayCompleted(boolean bFinish, String errCode,
			AudioPlayLayout context) {
		MyLog.d(tag,"onPlayCompleted ret: bFinish:"+bFinish+",error:"+errCode);
		// Cleared whether playback finished or failed.
		mNowAudioPlay=null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MyLog.d(tag,"onPause-mNowAudioPlay:"+mNowAudioPlay);
		// Playback stops whenever the activity pauses, and the reference is dropped.
		if(mNowAudioPlay!=null){
			mNowAudioPlay.stopPlay();
		}
		
		mNowAudioPlay=null;
	}
	
	@Override
	public void add2RecycleList(ImageNetUtils imgUtil) {
		if(imgUtil!=null)
			imgUtilList.add(imgUtil);
	}

	@Override
	public ImageNetUtils getExistedImgUtil(int img_w,int img_h) {
		// Returns the first shared utility whose width and height match exactly, or null for
		// non-positive sizes or no match; for example, (120,120) does not match a utility sized
		// 120x100.
		if(img_w<=0 || img_h<=0)
			return null;

		if(sharedImgUtilList==null ||
				sharedImgUtilList.size()<=0){
			return null;
		}
		
		for(int i=0;i<sharedImgUtilList.size();i++){
			ImageNetUtils utils=sharedImgUtilList.get(i);
			if(utils!=null && 
					utils.IMG_SHOW_WIDTH==img_w && utils.IMG_SHOW_HEIGHT==img_h){
				MyLog.d(tag, "getExistedImgUtil ret:success");
				return utils;
			}
		}
		return null;
	}
	
	@Override
	public boolean addSharedImgUtil(ImageNetUtils imgUtil) {
		if(imgUtil==null)
			return false;
		
		// There is no duplicate check, so adding the same utility twice stores it twice.
		sharedImgUtilList.add(imgUtil);
		return true;
	}
	
	protected void recycleImgs(){
		MyLog.d(tag,"into recycleImgs!");
		for(int i=0;i<imgUtilList.size();i++){
			ImageNetUtils tmp=imgUtilList.get(i);
			// Null entries are skipped.
			if(tmp!=null)
				tmp.recycle();
		}
	}
	
	@Override
	public void onDestroy() {
		recycleImgs();
		unbindNotifyBroadcastReceiver();
		super.onDestroy();
	}
	
	public boolean exitApp() {
		boolean approve = true;
		// The first press shows the tip, records the time and returns false. A press within
		// back_press_time ms of it finishes and returns true. If the resource is 2000, presses
		// 1500 ms apart exit, while presses 2500 ms apart prompt again.
		if ((System.currentTimeMillis() - exitTime) > 
			getResources().getInteger(R.integer.back_press_time)) {
			Toast.makeText(this, getResources().getString(R.string.back_press_tips),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
			approve = false;
		} else {
			finish();
			approve = true;
		}
		return approve;
	}
	
	@Override
    public void onBackPressed() {
		
		// Only logged; back presses take the default path and do not go through exitApp.
		boolean bUserStart=getIntent().getBooleanExtra("user_start", true);
		
		MyLog.d(tag, "bUserStart:"+bUserStart+"\tmenu-isShowing:"+HuashuoConfigure.isShowing());
		
		super.onBackPressed();
	}
	
	void bindNotifyBroadcastReceiver(){
		MyLog.d(tag,"into bindNotifyBroadcastReceiver!");
		boolean bUserStart=getIntent().getBooleanExtra("user_start", true);
		
		// Registers only when user_start is false; the extra defaults to true when absent.
		if(!bUserStart){
			// title_area may not be a TitleLayout, in which case the title field stays null.
			ibgBase_titleLayout=findViewById(R.id.title_area) instanceof TitleLayout ? (TitleLayout)findViewById(R.id.title_area) : null;
			ibgBase_tabLayout=(TabColorLayout)findViewById(R.id.tab);
			IntentFilter f=new IntentFilter("notify-center:action");
			registerReceiver(ibgBase_newsNotifyReceiver, f);
			ibgBase_receiverRegistered=true;
		}
	}
	
	void unbindNotifyBroadcastReceiver(){
		MyLog.d(tag,"into unbindNotifyBroadcastReceiver!");
		boolean bUserStart=getIntent().getBooleanExtra("user_start", true);
		
		// Uses the same condition as registration and skips a registration that has not run yet,
		// so register and unregister stay paired.
		if(!bUserStart && ibgBase_receiverRegistered){
			unregisterReceiver(ibgBase_newsNotifyReceiver);
			ibgBase_receiverRegistered=false;
		}
	}
}
