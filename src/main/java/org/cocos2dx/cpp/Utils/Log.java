package org.cocos2dx.cpp.Utils;

/**
 * Logs under one tag for the app's own classes.
 */
public class Log {
    private static final String TAG = "cocos2dx";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
