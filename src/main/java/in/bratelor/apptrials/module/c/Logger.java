/*
 * Wraps Android logging under one tag, and prints exception stack traces unless the message
 * mentions an unregistered receiver; a null message always prints.
 */
package in.bratelor.apptrials.module.c;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
        Log.d("SmartShoppr", message);
    }

    public static void logQuiet(String message) {
    }

    public static void logException(Exception e) {
        String message = e.getMessage();

        logQuiet(message);
        // Unregistered-receiver errors are expected and not printed
        if (message == null || !message.contains("Receiver not registered")) {
            e.printStackTrace();
        }
    }
}
