/*
 * Plain holder for a file's name, path, last-modified time and perNum.
 */
package selnotia.fromzjtxpost;

public class FileInfo {
	public String name;
	public String path;
	public long lastModified;
	public int perNum;
}
