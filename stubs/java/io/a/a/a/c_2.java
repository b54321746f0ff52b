// Stand-in for the crash and analytics kit's starter: the kit only writes to the log.
package io.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    /** Starts the kit. */
    public static void a(Context context, com.a.a.a_2 kit) {
        Log.i("CrashKit", "started for " + context.getPackageName());
    }
}
