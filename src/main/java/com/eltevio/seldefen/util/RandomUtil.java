/*
 * Builds a string of the requested length, drawing each character from 62 letters and digits with
 * one shared Random; a length of 0 gives an empty string.
 */
package com.eltevio.seldefen.util;

import java.util.Random;

/**
 * Random names for files, e.g. getRandom(20) gives 20 letters and digits.
 */
public class RandomUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    public static String getRandom(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
