package selnotia.fromzjtxpost.util;

import java.util.Random;

/**
 * Random names for temporary folders and upload files.
 */
public class RandomUtil {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random RANDOM = new Random();

	/** A string of len random lower-case letters and digits. */
	public static String getRandom(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
