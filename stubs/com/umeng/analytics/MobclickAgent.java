package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, which is not served: it logs the events and errors that the
 * app reports instead of sending them.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, event + ": " + label);
    }

    public static void reportError(Context context, String error) {
        Log.w(TAG, error);
    }
}
