package com.seldefen.app.common;

import android.os.Handler;
import android.os.Looper;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

/**
 * SMSTools for one screen: sets up the SMS SDK, submits the code the user typed for a phone and
 * tells the screen, on the main thread, whether it was right. Only the newest screen's adapter
 * listens: one screen at a time asks for a code.
 */
public class SMSAdapter extends SMSTools {
    private static final String COUNTRY = "86";

    public interface SMSHandlerListener {
        void verifySuccess();

        void verifyFail();
    }

    private static EventHandler current;

    private final SMSHandlerListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SMSAdapter(SMSHandlerListener listener) {
        this.listener = listener;
        initSMSSDK((android.content.Context) listener);
        SMSSDK.unregisterEventHandler(current);
        current = new EventHandler() {
            @Override
            public void afterEvent(int event, final int result, Object data) {
                if (event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            SMSAdapter.this.listener.verifySuccess();
                        } else {
                            SMSAdapter.this.listener.verifyFail();
                        }
                    }
                });
            }
        };
        SMSSDK.registerEventHandler(current);
    }

    public void submitCode(String phone, String code) {
        SMSSDK.submitVerificationCode(COUNTRY, phone, code);
    }
}
