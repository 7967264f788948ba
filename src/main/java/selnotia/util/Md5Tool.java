/*
 * Turns text into the lowercase hex form of its MD5 digest, or null when the text is null or the
 * digest fails.
 */
package selnotia.util;

import java.security.MessageDigest;

/** MD5 of a text as 32 lowercase hex digits (UTF-8 bytes). */
public class Md5Tool {

	public static String md5_32bits(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// The mask turns negative bytes into 0 to 255, so each byte gives exactly two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			MyLog.e("Md5Tool", "" + e.getMessage());
			return null;
		}
	}
}
