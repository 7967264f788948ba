package selnotia.util;

/** Input rules of the business card (名片), as its dialogs state them. */
public class UserCardFormat {

	/** Up to 32 characters, a Chinese one counting twice. */
	public static boolean checkName(String name) {
		return name != null && name.length() + MyFormat.getCountOfChineseChar(name) <= 32;
	}

	/** 11 digits. */
	public static boolean checkPhone(String phone) {
		return phone != null && phone.matches("\\d{11}");
	}

	/** 3 to 12 digits. */
	public static boolean checkShortNum(String num) {
		return num != null && num.matches("\\d{3,12}");
	}

	/** Not given, or a number of 5 digits or more. */
	public static boolean checkQQ(String qq) {
		return qq == null || qq.length() == 0 || qq.matches("[1-9]\\d{4,}");
	}

	/** XX@YY.ZZ */
	public static boolean checkEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Up to 128 characters. */
	public static boolean checkHomeAddress(String addr) {
		return addr != null && addr.length() <= 128;
	}
}
