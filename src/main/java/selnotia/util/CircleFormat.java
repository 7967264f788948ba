package selnotia.util;

/** Input rules of a circle (云通讯录): name up to 128 characters, description up to 512, a kind. */
public class CircleFormat {

	public static boolean checkCircleName(String name) {
		return name != null && name.length() > 0 && name.length() <= 128;
	}

	public static boolean checkKind(String kind) {
		return kind != null && kind.trim().length() > 0 && kind.length() <= 32;
	}

	public static boolean checkCircleDesc(String desc) {
		return desc != null && desc.length() <= 512;
	}
}
