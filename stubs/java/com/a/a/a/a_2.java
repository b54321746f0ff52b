// Stand-in for the analytics kit: logged events go to the log.
package com.a.a.a;

import android.util.Log;

public class a_2 {
    private static final a_2 instance = new a_2();

    /** The instance. */
    public static a_2 c() {
        return instance;
    }

    /** Logs an event. */
    public void a(k event) {
        Log.i("Analytics", event.toString());
    }
}
