package edu.bellalia.ict.sbmobile;

import android.util.Log;

/**
 * Logging used by the SmartBody mobile library and the app, onto android.util.Log.
 */
public class SBLog {

    /**
     * Both methods pass straight through to android.util.Log.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
