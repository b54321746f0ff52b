// Stand-in for the crash kit: reported errors go to the log.
package com.a.a;

import android.util.Log;

public class a_2 {
    /** Reports an error. */
    public static void a(Throwable throwable) {
        Log.e("CrashKit", "reported", throwable);
    }
}
