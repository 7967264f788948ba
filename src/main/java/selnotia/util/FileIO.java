package selnotia.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's files on the SD card: everything lives under <sd>/selnotia/<folder>, folders are made
 * on demand; without a mounted card the paths are null.
 */
public class FileIO {

	public static String tag = "FileIO-TAG";
	public static final String ROOT_DIR = "selnotia";
	public static final String IMG_DIR = "img_comm";

	private static FileIO instance = null;

	Context context;

	public FileIO(Context context) {
		this.context = context;
	}

	public static synchronized FileIO getInstance(Context context) {
		if (instance == null) {
			instance = new FileIO(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public static boolean isSdCardMount() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The SD card's root, null when it is not mounted. */
	public static String getSdPath() {
		return isSdCardMount() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	/** The app's folder of that name on the SD card, made when missing; null without a card. */
	public static String getSelnotiaPath(Context context, String folder) {
		String sd = getSdPath();
		if (sd == null) {
			return null;
		}
		String path = sd + "/" + ROOT_DIR + (folder == null || folder.length() == 0 ? "" : "/" + folder);
		return createDir(path) ? path : null;
	}

	public String getSelnotiaPath(String folder) {
		return getSelnotiaPath(context, folder);
	}

	/** Where the shared images (img_comm) are kept. */
	public String getSelnotiaImgPath() {
		return getSelnotiaPath(IMG_DIR);
	}

	/** The saved image img_id.ext of the shared image folder, null when not saved. */
	public File getSelnotiaImgFromSdk(String img_id, String ext) {
		return getSelnotiaImgFromSdk(IMG_DIR, img_id, ext);
	}

	/** The saved image img_id.ext of that folder, null when not saved. */
	public File getSelnotiaImgFromSdk(String folder, String img_id, String ext) {
		String path = getSelnotiaPath(folder);
		if (path == null || img_id == null) {
			return null;
		}
		File f = new File(path + "/" + img_id + "." + ext);
		return f.exists() && f.length() > 0 ? f : null;
	}

	public boolean clearCommImageCache() {
		return clearFolder("img_comm");
	}

	public boolean clearImageWH32Cache() {
		return clearFolder("img_wh32");
	}

	public boolean clearCommAudioCache() {
		return clearFolder("audio_net");
	}

	/** Deletes the files of one of the app's folders; false when there is no card or one stays. */
	boolean clearFolder(String folder) {
		String path = getSelnotiaPath(folder);
		if (path == null) {
			return false;
		}
		boolean ok = true;
		File[] files = new File(path).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			ok &= DeleteDirectory.deleteDir(files[i]);
		}
		return ok;
	}

	public static boolean createDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Makes the file (and its folder) when missing. */
	public static boolean createFile(File file) {
		try {
			if (file.exists()) {
				return true;
			}
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				return false;
			}
			return file.createNewFile();
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return false;
		}
	}

	public static long getSize(File file) {
		return file != null && file.exists() ? file.length() : 0;
	}

	/** Deletes the file when it holds nothing. */
	public static void delEmptyFile(String path) {
		File f = new File(path);
		if (f.exists() && f.length() == 0) {
			f.delete();
		}
	}

	public static boolean copyFile(String from, String to) {
		try {
			return copyFile(new File(from), new File(to));
		} catch (IOException e) {
			MyLog.e(tag, "copy " + from + " failed: " + e.getMessage());
			return false;
		}
	}

	public static boolean copyFile(File from, File to) throws IOException {
		if (from == null || to == null || !from.isFile()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			createFile(to);
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} finally {
			close(in);
			close(out);
		}
	}

	public static String readStrFromFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return null;
		} finally {
			close(in);
		}
	}

	public static boolean writeStrToFile(File file, String str) {
		OutputStream out = null;
		try {
			if (!createFile(file)) {
				return false;
			}
			out = new FileOutputStream(file);
			out.write(("" + str).getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return false;
		} finally {
			close(out);
		}
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// nothing left to do
		}
	}
}
