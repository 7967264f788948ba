/*
 * Fetches voice-message audio files and keeps them under an "audio_net" directory resolved by
 * FileIO. getAudio first looks for a cached file named after the audio id; when it is missing it
 * starts a background thread that downloads through getRemoteAudio, then posts the result back
 * through a Handler to the caller's GetAudioCallback. renameFile and cpFile rename or copy
 * recorded files into the same naming scheme.
 */
package com.eltevio.seldefen.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import selnotia.util.FileIO;
import com.eltevio.seldefen.util.http.HttpDownBinFile;

import selnotia.seldefen.R;

import java.io.File;

public class AudioNetUtil {
	public static String tag = "AudioNetUtil-TAG";
	public static String SAVE_PATH = "audio_net";
	Context context = null;

	public AudioNetUtil(Context ctx) {
		context = ctx;
	}

	/**
	 * 获取服务器指定id的语音消息
	 * 
	 * @param audio_id
	 * @return 存储的文件
	 */
	public String getRemoteAudio(String audio_id) {
		String url = UrlApi.getUrl(context, R.string.comm_up_audio_url);
		Log.d(tag, "url:" + url);

		String savePath = null;
		
		String sdcard=FileIO.getSelnotiaPath(context, SAVE_PATH);
		// A null directory means external storage is unavailable, and the literal "SD not MOUNT"
		// is returned in place of a path, so callers must check for it before treating the result
		// as a file.
		if(sdcard==null){
			Log.d(tag, "sd card not mount,and not save the img to sd card!");
			return "SD not MOUNT";
		}
		try{
		savePath = FileIO.getSelnotiaPath(context, SAVE_PATH) + "/" + audio_id + AudioRecorder.FMT;

		String flag = HttpDownBinFile.getRemoteBinFile(url, savePath);
		// Only the exact result "success" from HttpDownBinFile counts; any other value is shown to
		// the user as the failure reason and the method falls through to return null.
		if (flag != null && flag.equals("success"))
			return savePath;
		else
			Toast.makeText(context, "获取语音消息失败！原因:" + flag,Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex) {
			
			Log.d(tag,""+(ex!=null?ex.getLocalizedMessage(): "null"));
		}

		return null;
	}

	public String renameFile(String u, long id) {
		if (u == null || id < 0)
			return null;

		File f = new File(u);
		if (!f.exists())
			return null;

		// The path must contain exactly one dot: "/x/a.bgamr" with id 5 becomes "/x/a.5.bgamr",
		// while a dot in a directory name gives three parts and null.
		String us[] = u.split("\\.");

		if (us == null || us.length != 2)
			return null;

		String nu = us[0] + "." + id + AudioRecorder.FMT;

		File newF = new File(nu);

		if (f.renameTo(newF)) {
			return nu;
		} else
			return null;
	}

	public boolean cpFile(String u, String idi) {
		boolean ret = false;
		if (u != null) {
			File sourceFile = new File(u);
			if (sourceFile.exists() && sourceFile.canRead()) {
				// The copy is named after idi, e.g. "03154207" gives
				// ".../audio_net/03154207.bgamr", the same name getAudio looks up.
				String destPath=FileIO.getSelnotiaPath(context, SAVE_PATH)+ "/" + idi + AudioRecorder.FMT;
				ret=FileIO.copyFile(u,destPath);
			}
			else
				Log.d(tag,"file un exist or can not read!");
		}

		return ret;
	}

	/**
	 * Returns the local path at once when the file exists; otherwise returns null and the result
	 * arrives later through cb.
	 */
	public String getAudio(String audio_id, GetAudioCallback cb) {
		String audioPath = null;
		if (audio_id != null && !audio_id.equals("")) {
			audioPath = FileIO.getSelnotiaPath(context, SAVE_PATH) + "/" + audio_id + AudioRecorder.FMT;

			File f = new File(audioPath);
			if (!f.exists()) {
				new GetAudioFromNetworkThread(audio_id, cb).start();
				audioPath = null;
			}
		}

		return audioPath;
	}

	class GetAudioFromNetworkThread extends Thread {
		GetAudioCallback callback = null;
		String audio_id = null;

		public GetAudioFromNetworkThread(String id) {
			audio_id = id;
		}

		public GetAudioFromNetworkThread(String id, GetAudioCallback cb) {
			audio_id = id;
			callback = cb;
		}

		@Override
		public void run() {
			Log.d(tag, "GetAudioFromNetworkThread start,and load audio_id:"
					+ audio_id);
			String flag = getRemoteAudio(audio_id);

			updateDownUiHandler.post(new mUpdateDownResults(callback, flag));

			Log.d(tag, "GetAudioFromNetworkThread start,and load audio_id:"
					+ audio_id + " ret:" + flag);
		}

	}

	/**
	 * Created with the AudioNetUtil, so results are posted to the constructing thread's Looper;
	 * that thread must have one.
	 */
	final Handler updateDownUiHandler = new Handler();

	class mUpdateDownResults implements java.lang.Runnable {
		GetAudioCallback callback = null;
		String flag = null;

		public mUpdateDownResults(GetAudioCallback cb, String f) {
			callback = cb;
			flag = f;
		}

		public void run() {

			// The flag may be a path, null or "SD not MOUNT"; a thread built without a callback
			// drops it.
			if (callback != null)
				callback.loadCompleted(flag);
		}
	}

}
