// Stand-in for the crash kit: reported errors go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /** Reports an error. */
    public static void logException(Throwable throwable) {
        Log.e("CrashKit", "reported", throwable);
    }
}
