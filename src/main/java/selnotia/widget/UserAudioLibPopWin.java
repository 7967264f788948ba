/*
 * Collects the files in the audio folder whose names end in AudioRecorder.FMT and lists them in a
 * dialog by name without that ending. A tap hands the chosen file and its duration to the
 * listener. A missing, unreadable or empty folder shows a notice instead, and the listener is
 * never called.
 */
package selnotia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import selnotia.audio.AudioNetUtil;
import selnotia.audio.AudioRecorder;
import selnotia.util.FileIO;
import selnotia.util.MyLog;

/**
 * The voices kept on this phone (the audio folder, each file named by its voice id): picking one
 * sends it again without recording.
 */
public class UserAudioLibPopWin {

	public static String tag = "UserAudioLibPopWin-TAG";

	public interface UserAudioLibLisenter {
		public void selectAudioEnded(boolean bSuc, String msg, String audio_id, long slen);
	}

	Context context;

	public UserAudioLibPopWin(Context context) {
		this.context = context;
	}

	public void showAudioLibPopWin(final UserAudioLibLisenter l) {
		final List<File> files = new ArrayList<File>();
		String dir = FileIO.getSelnotiaPath(context, AudioNetUtil.SAVE_PATH);
		File[] all = dir == null ? null : new File(dir).listFiles();
		// The guard also covers listFiles returning null for a path that is not a readable
		// directory.
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].getName().endsWith(AudioRecorder.FMT)) {
				files.add(all[i]);
			}
		}
		if (files.isEmpty()) {
			new AlertDialog.Builder(context).setTitle("语音库").setMessage("还没有语音").setPositiveButton("确定", null).show();
			return;
		}
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = files.get(i).getName().replace(AudioRecorder.FMT, "");
		}
		new AlertDialog.Builder(context).setTitle("语音库").setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File f = files.get(which);
				// bSuc is always true here: msg carries the file path and audio_id the name
				// without the ending.
				l.selectAudioEnded(true, f.getPath(), f.getName().replace(AudioRecorder.FMT, ""), lengthOf(f));
			}
		}).show();
	}

	/**
	 * Returns the duration the retriever reports in milliseconds, or 0 when the key is missing or
	 * the file can't be read. The finally block frees the retriever on every path.
	 */
	long lengthOf(File f) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(f.getPath());
			String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Long.parseLong(d);
		} catch (Exception e) {
			MyLog.d(tag, "" + e.getMessage());
			return 0;
		} finally {
			try {
				r.release();
			} catch (Exception e) {
				// already released
			}
		}
	}
}
