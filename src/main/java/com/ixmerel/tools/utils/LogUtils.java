/*
 * Every level method checks logOff before its own allow flag, so logOff wins. It then builds the
 * tag from the stack and passes content through String.valueOf, so null content is logged as the
 * text null.
 */
package com.ixmerel.tools.utils;

import android.util.Log;

/**
 * Log with the calling class and method as the tag. setLogOff(true) silences everything; the
 * allow* switches turn single levels on and off.
 */
public class LogUtils {

    public static boolean allowD = true;
    public static boolean allowE = true;
    public static boolean allowI = true;
    public static boolean allowV = true;
    public static boolean allowW = true;
    public static boolean allowWtf = true;

    private static boolean logOff = false;

    private LogUtils() {
    }

    public static void setLogOff(boolean off) {
        logOff = off;
    }

    private static String generateTag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement caller = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
    }

    public static void d(String content) {
        if (logOff || !allowD) return;
        Log.d(generateTag(), String.valueOf(content));
    }

    public static void e(String content) {
        if (logOff || !allowE) return;
        Log.e(generateTag(), String.valueOf(content));
    }

    public static void e(String content, Throwable tr) {
        if (logOff || !allowE) return;
        Log.e(generateTag(), String.valueOf(content), tr);
    }

    public static void i(String content) {
        if (logOff || !allowI) return;
        Log.i(generateTag(), String.valueOf(content));
    }

    public static void v(String content) {
        if (logOff || !allowV) return;
        Log.v(generateTag(), String.valueOf(content));
    }

    public static void w(String content) {
        if (logOff || !allowW) return;
        Log.w(generateTag(), String.valueOf(content));
    }

    public static void wtf(String content) {
        if (logOff || !allowWtf) return;
        Log.wtf(generateTag(), String.valueOf(content));
    }
}
