package com.seldefen.app.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Text checks and formats of the shopping screens.
 */
public class StringUtils {

    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    private static final Pattern URL = Pattern.compile("^https?://[^\\s/$.?#][^\\s]*$", Pattern.CASE_INSENSITIVE);
    // a nickname: 2 to 16 letters, digits, underscores or Chinese characters
    private static final Pattern NAME = Pattern.compile("^[\\w\\u4e00-\\u9fa5]{2,16}$");
    // a password: 6 to 20 visible characters with no space
    private static final Pattern PWD = Pattern.compile("^\\S{6,20}$");

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }

    public static boolean isUrl(String s) {
        return s != null && URL.matcher(s.trim()).matches();
    }

    public static boolean checkName(String s) {
        return s != null && NAME.matcher(s).matches();
    }

    public static boolean checkPwd(String s) {
        return s != null && PWD.matcher(s).matches();
    }

    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }

    /**
     * "¥" and the price with at most {@code scale} decimals, trailing zeros dropped; text that is
     * no number comes back as it is.
     */
    public static String formatPrice(String price, int scale) {
        if (isEmpty(price)) {
            return "";
        }
        try {
            BigDecimal d = new BigDecimal(price.trim()).setScale(scale, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            return "¥" + d.toPlainString();
        } catch (NumberFormatException e) {
            return price;
        }
    }

    public static String readInputSteam(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString(charset);
    }
}
