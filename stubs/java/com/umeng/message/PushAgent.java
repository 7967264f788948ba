/* Stand-in for the push SDK's agent (com.umeng.message.PushAgent): there is no push service here. */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }

    public void setDebugMode(boolean debug) {
    }

    public void onAppStart() {
    }
}
