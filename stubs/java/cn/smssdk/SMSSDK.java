/*
 * Stand-in for the SMS verification-code SDK (cn.smssdk.SMSSDK): no SMS is sent. A "sent" code is
 * kept on this machine per country code and phone, and submitting checks it, so that registration
 * and password reset run end to end. getLastCode() lets a test read the last code "sent".
 */
package cn.smssdk;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();
    private static String lastCode;

    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static synchronized void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /** "Sends" a new 4-digit code to the phone: it replaces any earlier code for that phone. */
    public static void getVerificationCode(String country, String phone) {
        String code;
        synchronized (SMSSDK.class) {
            code = String.format("%04d", random.nextInt(10000));
            codes.put(country + " " + phone, code);
            lastCode = code;
        }
        fire(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    /** Checks the code against the one sent to that phone; a code that matches is used up. */
    public static void submitVerificationCode(String country, String phone, String code) {
        boolean ok;
        synchronized (SMSSDK.class) {
            String key = country + " " + phone;
            ok = code != null && code.trim().equals(codes.get(key));
            if (ok) {
                codes.remove(key);
            }
        }
        if (ok) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            fire(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("verification code is wrong"));
        }
    }

    /** The last code "sent", for tests; null before any. */
    public static synchronized String getLastCode() {
        return lastCode;
    }

    private static void fire(int event, int result, Object data) {
        List<EventHandler> copy;
        synchronized (SMSSDK.class) {
            copy = new ArrayList<EventHandler>(handlers);
        }
        for (EventHandler h : copy) {
            h.afterEvent(event, result, data);
        }
    }
}
