package selnotia.emoji;
import com.eltevio.seldefen.emoji.PortalInfo;

import java.util.Calendar;
import java.util.regex.Pattern;

public class CSParser {
	public static final String tag = "PortalParser-TAG";
	public static final String CS_PREFIX = "cs://";
	public static final String CS_END = "//";

	public static final char CS_SPLIT_CH = '/';
	public static final char CS_INFO_CH = '.';

	public static Pattern getPattern() {
		StringBuilder strB = new StringBuilder(100);

        // The kind is 1 to 20 chars with no dot, colon, quote, opening bracket, #, !, ? or
        // whitespace. It may be followed by dot-prefixed digit runs, then a slash, non-empty
        // content and the "//" end, so a non-numeric id never matches.
        return Pattern.compile("cs://[^\\[:#!'\\s\"?\\.]{1,20}(\\.[0-9]{1,20})*/.{1,}//");
	}

	/**
	 * Turns "a//b" into "a././.b", so no two slashes stay adjacent.
	 */
	public static String safeReplace(String src) {
		return (src != null) ? (src.replace("/", "./.")) : (null);
	}
	
	/**
	 * Undoes safeReplace and also accepts "[/]" as a written slash; "[/]" is replaced first.
	 */
	public static String getOrginContent(String src)
	{
		String tmpS1 = (src!=null)?(src.replace("[/]", "/")):(null) ;
		return (tmpS1!=null)?(tmpS1.replace("./.", "/")):(null) ;
	}

	// return: is parse correct .
	public static boolean parsePortalUnit(String portalStr, PortalInfo portalInfo) {
		boolean bRet = false;
		if (portalStr != null && portalInfo != null) {
			try {
				// pos is the first dot and second_pos the first slash after the prefix. A dot past
				// that slash belongs to the content and does not split the kind.
				int pos = portalStr.indexOf(CS_INFO_CH, CS_PREFIX.length());
				int second_pos = portalStr.indexOf(CS_SPLIT_CH, CS_PREFIX.length());
				String idAndKind = portalStr.substring(CS_PREFIX.length(),
						second_pos);
				if (pos > 0 && pos < second_pos) {
					pos = idAndKind.indexOf(CS_INFO_CH);
					portalInfo.kind = idAndKind.substring(0, pos);
					portalInfo.id = idAndKind.substring(pos + 1,
							idAndKind.length());
				} else {
					portalInfo.kind = idAndKind; // default id.
					portalInfo.id = "-1";
				}

				portalInfo.content = portalStr.substring(second_pos + 1,
						portalStr.length() - CS_END.length());
				
				portalInfo.content = getOrginContent(portalInfo.content) ;

				bRet = true;

			} catch (Exception E) {
				// A missing slash makes second_pos -1, so substring throws and the result is
				// false. Fields already set before the throw stay set.
				E.printStackTrace();
			}

		}

		return bRet;
	}

	public static String parsePortalInfo(PortalInfo portalInfo) {
		String retStr = null;

		if (portalInfo == null)
			retStr = null;
		else if (portalInfo.kind == null || portalInfo.kind.length() <= 0
				|| portalInfo.id == null || portalInfo.id.length() <= 0)
			retStr = null;
		else {
			// Writes "" back into the caller's object, even when null is returned later.
			if (portalInfo.content == null)
				portalInfo.content = "";

			// The id "-1" means no id, so the dot and the id are left out.
			if (portalInfo.id == null || portalInfo.id.equals("-1"))
				retStr = CS_PREFIX + portalInfo.kind + CS_SPLIT_CH
						+ safeReplace(portalInfo.content) + CS_END;
			else
				retStr = CS_PREFIX + portalInfo.kind + CS_INFO_CH
						+ portalInfo.id + CS_SPLIT_CH
						+ safeReplace(portalInfo.content) + CS_END;

			// 必需保证正确解析.
			PortalInfo tmpInfo = new PortalInfo();
			// The round trip drops links it cannot read back, and both of these cases give null.
			// Kind "a.b" with id "1" parses back as kind "a" and id "b.1". Content holding "[/]"
			// comes back with "/".
			if (parsePortalUnit(retStr, tmpInfo) == false)
				retStr = null;
			else if (portalInfo.id.equals(tmpInfo.id) == false
					|| portalInfo.kind.equals(tmpInfo.kind) == false
					|| portalInfo.content.equals(tmpInfo.content) == false)
				retStr = null;

		}

		return retStr;
	}

    /**
     * Scans with plain indexOf and checks each candidate against getPattern, instead of running
     * one regex search over the whole text.
     */
    public static class Matcher {

        boolean bFind = false;
        String originStr = null;
        String nowMatchStr = null;
        int begin = 0;
        int end = 0;
        Pattern pat = null;

        public Matcher(String origin) {
            originStr = origin;
            bFind = false;
            nowMatchStr = null;
            begin = 0;
            pat = CSParser.getPattern();
        }

        boolean findNextMatch() {
            boolean retBool = false;
            if (originStr == null) {
                return retBool;
            }


            // After a hit, the next search starts where that hit ended.
            if (bFind)
                begin = end;


            while (begin < originStr.length()) {


                int firstSec = originStr.indexOf(CS_PREFIX, begin);
                if (firstSec < 0) {
                    return retBool;
                }
                int lastSec = originStr.indexOf(CS_END, firstSec+CS_PREFIX.length());
                if (lastSec < 0) {
                    return retBool;
                }
                nowMatchStr = originStr.substring(firstSec, lastSec + CS_END.length() );

                boolean bRet = nowMatchStr.matches(pat.toString());

                if (bRet) {
                    begin = firstSec;
                    end = lastSec + CS_END.length();
                    break;
                }
                begin = firstSec + CS_PREFIX.length();


            }
            // Only the break leaves begin below the length, so true here always means a match.
            if (begin < originStr.length())
                retBool = true;
            return retBool;
        }

        public boolean find() {
            bFind = findNextMatch();
            return bFind;
        }

        public String group() {
            return nowMatchStr;
        }

        public int start() {
            return begin;
        }

        public int end() {
            return end;
        }

        public static Matcher match(String originStr) {
            return new Matcher(originStr);
        }
    }

	/**
	 * Prints each match found in the samples, runs both parse directions on it, and prints the
	 * elapsed milliseconds.
	 */
	public static void main(String arg[]) {
		String strs[] = {

				// test ok.
				"cccccccs://话说.123/客家情  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]///",

				"cccccccs://话说.123/cs:[/][/]客家情  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]///",

				// test cs.
				"cccccccs://个人中心/cs:[/][/]客家情  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]///"
						+ "cs://个人中心/cs:[/][/]客家情33  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]//"
						+ "cccccccs://个人中心/cs:[/][/]客家情  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]///"
						+ "cs://个人中心/cs:[/][/]客家情33  dfdfdfgfkgjfghf  % 期刊akdf  fdgg [/]//", };

		Pattern pat = getPattern();

		long nowTime = Calendar.getInstance().getTimeInMillis();

		for (int k = 0; k < 1; k++) {
			for (int i = 0; i < strs.length; i++) {
				Matcher m = Matcher.match(strs[i]);
				System.out.println(strs[i] + ":");
				while (m != null && m.find()) {
					String name = m.group();
					System.out.println("-----result:" + name + "\n\n");
					PortalInfo tmp = new PortalInfo();
					parsePortalUnit(name, tmp);
					parsePortalInfo(tmp);
				}
			}
		}

		System.out.println("user-time:" + (Calendar.getInstance()
				.getTimeInMillis() - nowTime));
	}
	
	

}
