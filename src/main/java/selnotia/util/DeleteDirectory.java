package selnotia.util;

import java.io.File;

/** Deletes a file, or a folder with all it holds. */
public class DeleteDirectory {

	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; children != null && i < children.length; i++) {
				if (!deleteDir(new File(dir, children[i]))) {
					return false;
				}
			}
		}
		return dir.delete();
	}
}
