package selnotia.util;

import selnotia.seldefen.R;

/**
 * A post's flag (the server's "flag", kept as label): 1, 4 and 5 pin it on top (置顶), 6 marks a
 * system notice, and the bits 128 and 256 mark an activity and a group-buy post. Shown as a
 * coloured HTML prefix of the subject or as an icon.
 */
public class BbsPostManage {

	static final String TOP = "<font color='#ff6600'>[置顶]</font>";
	static final String NOTICE = "<font color='#3399ff'>[通知]</font>";
	static final String ACT = "<font color='#ff3366'>[活动]</font>";
	static final String GROUP_BUY = "<font color='#ff3366'>[团购]</font>";

	static boolean isTop(int flag) {
		return flag == 1 || flag == 4 || flag == 5;
	}

	/** Every mark the flag holds, in a row. */
	public static String getPostFlagStrAll(int flag) {
		StringBuilder sb = new StringBuilder();
		if (isTop(flag)) {
			sb.append(TOP);
		}
		if (flag == 6) {
			sb.append(NOTICE);
		}
		if (flag > 7 && (flag & 128) != 0) {
			sb.append(ACT);
		}
		if (flag > 7 && (flag & 256) != 0) {
			sb.append(GROUP_BUY);
		}
		return sb.toString();
	}

	/** The first mark the flag holds, "" for an ordinary post. */
	public static String getPostFlagStr(int flag) {
		String all = getPostFlagStrAll(flag);
		int end = all.indexOf("</font>");
		return end < 0 ? all : all.substring(0, end + "</font>".length());
	}

	/** The icon of a pinned post, 0 for others. */
	public static int getPostFlagIco(int flag) {
		return isTop(flag) ? R.drawable.post_flag_top : 0;
	}
}
