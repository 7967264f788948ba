package selnotia.multithreaddownload;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import selnotia.util.MyLog;

/**
 * Downloads one file into a folder (named as the URL's last segment) in parts, each part on a
 * thread of its own with a Range request when the server takes ranges, else in one part.
 * Setting isPause stops the parts; calling download again goes on where they stopped.
 */
public class DownloadService {

	public static String tag = "DownloadService-TAG";

	public int fileSize = 0;
	public volatile boolean isPause = false;

	String url;
	File saveFile;
	Context context;
	long[] starts, ends, done;

	/** Asks the server for the file's size; throws when it can't be reached. */
	public DownloadService(String url, File saveDir, int threadNum, Context context) throws Exception {
		this.url = url;
		this.context = context;
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		saveFile = new File(saveDir, q >= 0 ? name.substring(0, q) : name);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setRequestMethod("GET");
		fileSize = conn.getContentLength();
		boolean ranges = "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
		conn.disconnect();
		if (fileSize <= 0) {
			throw new Exception("unknown file size of " + url);
		}
		int n = ranges ? Math.max(1, threadNum) : 1;
		starts = new long[n];
		ends = new long[n];
		done = new long[n];
		long block = (fileSize + n - 1) / n;
		for (int i = 0; i < n; i++) {
			starts[i] = i * block;
			ends[i] = Math.min(fileSize, (i + 1) * block) - 1;
		}
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.setLength(fileSize);
		raf.close();
	}

	/** Downloads what is left; listener gets the bytes done so far. Blocks until the end. */
	public void download(final DownloadListener listener) throws Exception {
		isPause = false;
		Thread[] threads = new Thread[starts.length];
		final Exception[] failure = new Exception[1];
		for (int i = 0; i < threads.length; i++) {
			final int part = i;
			threads[i] = new Thread() {
				public void run() {
					try {
						downloadPart(part, listener);
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	void downloadPart(int part, DownloadListener listener) throws Exception {
		long from = starts[part] + done[part];
		if (from > ends[part]) {
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		if (starts.length > 1 || from > 0) {
			conn.setRequestProperty("Range", "bytes=" + from + "-" + ends[part]);
		}
		InputStream in = conn.getInputStream();
		if (starts.length == 1 && from > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			synchronized (this) {
				done[part] = 0;
			}
			from = starts[part];
		}
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.seek(from);
		byte[] buf = new byte[8192];
		int len;
		try {
			while (!isPause && (len = in.read(buf)) != -1) {
				raf.write(buf, 0, len);
				synchronized (this) {
					done[part] += len;
					listener.onDownload((int) total());
				}
			}
		} finally {
			raf.close();
			in.close();
			conn.disconnect();
		}
		MyLog.d(tag, "part " + part + " stopped at " + done[part]);
	}

	long total() {
		long t = 0;
		for (long d : done) {
			t += d;
		}
		return t;
	}
}
