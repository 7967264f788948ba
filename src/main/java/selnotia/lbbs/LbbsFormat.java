package selnotia.lbbs;

/**
 * Checks of what a user types before it is sent: a subject and a content need two characters or
 * more, spaces at either end not counted.
 */
public class LbbsFormat {

	public static final int MIN_LEN = 2;

	public static boolean checkSubect(String subject) {
		return subject != null && subject.trim().length() >= MIN_LEN;
	}

	public static boolean checkContent(String content) {
		return content != null && content.trim().length() >= MIN_LEN;
	}
}
