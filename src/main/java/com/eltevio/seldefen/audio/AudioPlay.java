package com.eltevio.seldefen.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

public class AudioPlay{

	public MediaPlayer mMediaPlayer = null;

	private Context context;
	
	public AudioPlay(Context ctx){
				
		context=ctx;
			
		}
	
	/**
	 * Each call creates a new MediaPlayer in mMediaPlayer. prepare() blocks until the source is
	 * ready, and failures show a toast and release the player.
	 */
	public void play(String path){
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Toast.makeText(context, "播放失败:"+e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("播放失败", "播放失败");
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	

	/**
	 * Requires a prior play(). Afterwards mMediaPlayer is null.
	 */
	public void shop(){
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer=null;
	}
}
