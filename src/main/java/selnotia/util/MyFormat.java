/*
 * Static helpers for strings and numbers: counting and width-measuring Han characters, truncating
 * text to a display width where a Han character counts as two units, validating numeric text,
 * appending to StringBuffers while skipping nulls, doubling single quotes for SQL literals, and
 * turning numbers into short distance and byte-size labels. The rounding helper getDoubleScaleVal
 * feeds the distance and size formatters, and the two width-based methods share the isChineseCode
 * test. Nothing is stored between calls.
 */
package selnotia.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MyFormat {
    //获取中字符个数
    public static final int getCountOfChineseChar(String str){
        int count=0;
        if(str!=null){
            int len=str.length();
            for(int i=0;i<len;i++){
                char ch=str.charAt(i);
                count+=(ch>=0x4e00&&ch<=0x9FBB)?1:0;
            }
        }
        return count;
    }


    /**
     * True only if BigInteger can parse the whole text as a base-10 integer with an optional sign.
     * "1.5", "" and null (whose NullPointerException is caught) all give false.
     */
    public static final boolean isNumber(String num){
        boolean flag=false;

        try{
            BigInteger bi=new BigInteger(num);
            flag=true;
        } catch(Exception e){}

        return flag;
    }

    /**
     * Accepts whatever Double parsing accepts, so "1e3", "NaN" and text with surrounding
     * whitespace pass. Null is rejected before parsing is tried.
     */
    public static final boolean isDouble(String num){
        boolean flag=false;

        try{
        	if(num!=null){
                Double d=new Double(num);
        		flag=true;
        	}
        } catch(Exception e){}

        return flag;
    }

    /**
     * Returns the same buff it was given, so calls can chain, and a null buff comes back as null.
     * A call with one string picks this overload over the varargs one.
     */
    public static final StringBuffer addStr(StringBuffer buff, String str)
    {
    	if (buff != null && str != null){
    		buff.append(str);
        }
        return buff;
    }
    /**
     * 将多个字符串依次追加到 buff 中（跳过 null）
     * @param buff
     * @param val
     * @return
     */
    public static final StringBuffer addStr(
            StringBuffer buff,
            String ... val) {

        if (buff != null && val != null
                && val.length != 0) {
            for (int i = 0; i < val.length; i++) {
                // 执行追加操作
                if (val[i] != null)
                    buff.append(val[i]);
            }
        }

        return buff;
    }


    /**
     * GetChineseStrLen and GetSubChineseStr use this test to count a char as two width units.
     */
    protected static boolean isChineseCode(char ch) {
        return ch >= 0x4E00 && ch <= 0x9FB0 || ch >= 0x0D48 && ch <= 0x4DB6;
    }

    /*
     * 按中文字符宽度计算字符串长度，null 返回 0
     *
     * @param str
     *
     * @return
     */
    public static final int GetChineseStrLen(String str) {
        int iLen = 0;

        if (str == null)
            iLen = 0;
        else {
            char[] strs = str.toCharArray();
            for (int i = 0; i < strs.length; i++) {
                iLen += (isChineseCode(strs[i])) ? 2 : 1;
            }

            // Each Han char adds 2 units and any other char 1, then halving rounds up. "ab中" is
            // 1+1+2=4 units → 2, and "a中" is 3 units → 2.
            iLen = (iLen + 1) / 2;
        }

        return iLen;
    }

    /*
     * 按中文字符宽度截取不超过 iMaxLen 的子串，null 返回 null
     *
     * @param str
     *
     * @return
     */
    public static final String GetSubChineseStr(String str, int iMaxLen) {
        if (str == null)
            return null;
        else {
            int iLen = 0;
            char[] strs = str.toCharArray();

            // Every kept char adds at least one unit, so iMaxLen slots are enough. A negative
            // iMaxLen throws here.
            char[] news = new char[iMaxLen];
            int n = 0;
            // Keeps chars while the running width stays within iMaxLen. With iMaxLen 3, "a中文"
            // keeps a (1) and 中 (3), then stops on the exact fit, giving "a中". For "中文x", 文 would
            // make 4, so the result is "中".
            for (int i = 0; i < strs.length; i++) {
                iLen += (isChineseCode(strs[i])) ? 2 : 1;
                if (iLen > iMaxLen) {
                    news[iMaxLen - 1] = 0;
                    break;
                } else {
                    news[n++] = strs[i];
                    if (iLen == iMaxLen)
                        break;
                }
            }

            return String.valueOf(news, 0, n);
        }
    }

    /**
     * 让 Sql 语句插入安全
     *
     * @param str
     * @return
     */
    public static final String GetSqlInsertSafeString(String str) {
        // Only doubles single quotes, so O'Neil becomes O''Neil. Null is returned as null.
        if (str != null)
            return str.replace("'", "''");
        else
            return str;
    }

    public static final boolean isEmptyStr(String str) {
        // Whitespace-only text such as " " does not count as empty.
        if (str == null || str.equals(""))
            return true;
        else
            return false;
    }

    public static final String getEmptyStr(String str) {
        return isEmptyStr(str) ? "" : str;
    }

    /**
     * Only Han chars in U+4E00–U+9FA5 add to the width, two each, so text without them comes back
     * unchanged. Once the width reaches l and more chars follow, the text is cut to i-3 chars plus
     * "...". "abcde中文f" with l 4 reaches 4 at index 6 and becomes "abc...". Null or l <= 0 gives
     * null.
     */
    public static final String getHeadStrFast(String s, int l) {
        if (s == null || l <= 0)
            return null;

        char[] strs = s.toCharArray();

        int j = 0;
        for (int i = 0; i < strs.length; i++) {
            if (strs[i] <= 0x9fa5 && strs[i] >= 0x4e00)
                j += 2;

            if (j >= l && strs.length > (i + 1)) {
                s = s.substring(0, Math.max(0, i - 3)) + "...";
                break;
            }
        }

        return s;
    }

    public static final String getHeadStr(String s, int l) {
        String temp = s;
        // Width is measured by replacing each Han char with "zz". The loop then drops one char at
        // a time from the end until the width is at most l, and adds no ellipsis. For "中文ab" with
        // l 3 the widths go 6, 5, 4, 2, giving "中". s must not be null.
        if (temp.replaceAll("[\u4e00-\u9fa5]", "zz").length() > l) {
            for (int i = temp.length(); i >= 0; i--) {
                temp = temp.substring(0, i);
                if (temp.replaceAll("[\u4e00-\u9fa5]", "zz").length() <= l) {
                    break;
                }
            }
        }
        return temp;
    }

    /*
     * 保留 n 位小数，四舍五入（ROUND_HALF_UP）
     */
    public static final double getDoubleScaleVal(double v, int n) {
        // new BigDecimal(double) takes the exact binary value, so 2.675, which is stored slightly
        // low, rounds to 2.67.
        BigDecimal newVal = new BigDecimal(v).setScale(n, BigDecimal.ROUND_HALF_UP);
        return newVal.doubleValue();
    }

    //米为输入参数
    public static String getFriendlyDistance0(int distance){
    	// Under 1000 m it rounds up to a multiple of 10 (995 → 1000m). Under 10 km it gives
    	// one-decimal km (1250 → 1.3km). Under 10,000 km it truncates to whole km (12999 → 12km).
    	// Beyond that it divides by 10,000,000 and adds two decimals and the 万km suffix.
    	return distance < 1000 ? (distance+9)/10*10 + "m":
    		distance < 10000 ?  (getDoubleScaleVal(distance/1000d,1) + "km"):
    			distance < 10000000 ? (distance/1000 + "km"):
    				getDoubleScaleVal(distance/10000000d,2) + "万km";
    			
    }

    public static String getFriendlyDistance(int distance){
    	// Under 100, negatives included, gives "<100m". Under 1000 it rounds to the nearest 100
    	// (150 → 200m, 149 → 100m). The km bands match getFriendlyDistance0, and from 10,000,000 m
    	// on the result is "未知".
    	return distance < 100 ? "<100m":
    		distance < 1000 ? ((distance+50)/100*100) + "m":
    		distance < 10000 ? (getDoubleScaleVal(distance/1000d,1) + "km"):
    			distance < 10000000 ? (distance/1000 + "km"):
    				"未知";
    			
    }
    
    public static void main(String[] argv){
    	// The sample values cover every band of getFriendlyDistance.
    	int[] input = new int[]{100,1030,1050,1100,1203,1501,2000,2500,9650,9056,10001,12000,13100,500000,1530000,45123400,81111335};
    	for(int i=0;i<input.length;i++)
        	System.out.println(""+input[i]+":\t" + getFriendlyDistance(input[i]));    	
    }
    
    //size in Byte
    public static String getFriendlyMSize(int size){
    	// Zero gives "0", and other sizes under 1024, negatives included, give "<1K". Under 100 KB
    	// the result has one decimal (1536 → 1.5K), under 1 MB it is truncated to whole K, and
    	// above that it is MB with two decimals (1572864 → 1.5M).
    	return (size == 0)?"0":
        	(size < 1024)?"<1K":
        		(size < 100*1024)?(getDoubleScaleVal(size/1024d,1) + "K"):
        			(size < 1024*1024)?((int)(size/1024D) + "K"):
        				(getDoubleScaleVal(size/1048576D,2) + "M");

    }
    
    
}
