// Stand-in for the crash and analytics kit's starter: the kit only writes to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /** Starts the kit. */
    public static void with(Context context, Crashlytics kit) {
        Log.i("CrashKit", "started for " + context.getPackageName());
    }
}
