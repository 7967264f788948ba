/*
 * Callback interface for reporting download progress as a percentage.
 */
package selnotia.multithreaddownload;

public abstract interface DownloadListener {
	
	public abstract void onDownload(int percent);
}
