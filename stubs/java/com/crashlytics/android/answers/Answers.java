// Stand-in for the analytics kit: logged events go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /** Logs an event. */
    public void logCustom(CustomEvent event) {
        Log.i("Analytics", event.toString());
    }
}
