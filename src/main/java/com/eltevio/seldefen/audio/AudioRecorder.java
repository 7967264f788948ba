/*
 * Records microphone audio to an AMR file on external storage. The target path is set at
 * construction or through setFileName, which places a bare name in the "audio_record" directory.
 * start checks storage, creates the parent directory and starts the single MediaRecorder, and stop
 * ends and releases it.
 */
package com.eltevio.seldefen.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import selnotia.util.FileIO;

import java.io.File;
import java.util.Calendar;

public class AudioRecorder {
	MediaRecorder recorder = new MediaRecorder();

	public static String tag = "AudioRecorder-TAG";
	public String AUDIO_PATH = "audio_record";
	public static String FMT = ".bgamr";
	public String path;

	public int FORMAT = MediaRecorder.OutputFormat.AMR_NB;

	Context context = null;

	public AudioRecorder(Context ctx) {
		path = createTmpRecordFile();
		context = ctx;
	}

	public AudioRecorder(Context ctx, String filename) {
		path = filename;
		context = ctx;
	}

	public String setFileName(String filename) {
		path = sanitizePath(filename);
		return path;
	}

	private String sanitizePath(String path) {
		if (path == null)
			return null;
		// A name with no dot gets FMT appended, e.g. "7_a_tmp1700" becomes
		// "<dir>/7_a_tmp1700.bgamr"; a null directory makes the whole result null.
		if (!path.contains("."))
			path += FMT;
		String sdcard = getSaveDir();
		if (sdcard == null)
			return null;
		return sdcard + "/" + path;
	}

	public String createTmpRecordFile() {

		String sdcard = getSaveDir();
		if (sdcard == null)
			return null;

		return sdcard + "/tmp_" + Calendar.getInstance().getTimeInMillis() + FMT;
	}

	public String getSaveDir() {

		return FileIO.getSelnotiaPath(context, AUDIO_PATH);
	}

	/**
	 * Returns "success" or a user-facing error message, so callers compare the result against
	 * "success".
	 */
	public String start() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))  {
			return "SD卡不存在，或已经被拨出";
		}
		
        
        File directory = new File(path).getParentFile();
        
        if (!directory.exists() && !directory.mkdirs()) {
                    return "存储路径不存在且无法创建";
        }
		
		// MediaRecorder needs the source, then the output format, then the encoder, then the
		// output file, all before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(FORMAT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);

		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			return "启动录音程序出错";
		}

		return "success";
	}

	public void stop() {
		try {
			try {
				recorder.stop();
			} finally {
				// Release runs even when stop throws; the released recorder cannot be started
				// again, so each recording needs a new AudioRecorder.
				recorder.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
