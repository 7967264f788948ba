/*
 * Walks external storage recursively, collecting each image file's name, path and modified time.
 * It then sorts the whole list once at the end. The walk runs on the calling thread and can take
 * long on a full card.
 */
package selnotia.fromzjtxpost.util;

import android.os.Environment;

import selnotia.fromzjtxpost.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the pictures on the SD card, newest first, for the photo pickers. Hidden folders and the
 * thumbnail folder ibg_zjtx are left out.
 */
public class SDCardNewImagesFile {

	static final String[] IMAGE_EXTS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	public List<FileInfo> getByListFile() {
		List<FileInfo> list = new ArrayList<FileInfo>();
		File root = Environment.getExternalStorageDirectory();
		if (root != null) {
			collect(root, list);
		}
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo a, FileInfo b) {
				// b is compared before a, so larger timestamps (newer files) come first.
				return Long.compare(b.lastModified, a.lastModified);
			}
		});
		return list;
	}

	void collect(File dir, List<FileInfo> list) {
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder, which is then skipped.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Names starting with a dot are skipped, whether they are files or folders.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				// A folder with this name is skipped at any depth, not only at the root.
				if (!f.getName().equals("ibg_zjtx")) {
					collect(f, list);
				}
			} else if (isImage(f.getName())) {
				FileInfo info = new FileInfo();
				info.name = f.getName();
				info.path = f.getAbsolutePath();
				info.lastModified = f.lastModified();
				list.add(info);
			}
		}
	}

	static boolean isImage(String name) {
		// Case-insensitive, so "IMG.JPG" matches ".jpg".
		String lower = name.toLowerCase();
		for (String ext : IMAGE_EXTS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
