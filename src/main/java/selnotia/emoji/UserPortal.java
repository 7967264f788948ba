/*
 * Builds a user unit string, the image text followed by name(id), so name "abc" and id "42" end in
 * "abc(42)"; invalid input gives null.
 */
package selnotia.emoji;

import selnotia.util.MyFormat;

public class UserPortal {

	public static String getUserPortalStr(String user_img_id, String user_name, String user_id ) {
		String retStr = null;
		if( user_name != null && MyFormat.isNumber(user_img_id) && MyFormat.isNumber(user_id) ) {
			retStr = TextImageParser.parseImgId2Text(user_img_id) + user_name + "(" + user_id + ")" ;
		}else return retStr;

		return retStr;
	}
}
