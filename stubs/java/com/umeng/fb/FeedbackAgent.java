/*
 * Stand-in for the feedback SDK (com.umeng.fb.FeedbackAgent): its feedback screen belongs to the
 * service, which is not here, so starting it does nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
    }
}
