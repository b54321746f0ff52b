/*
 * Finds a browser that answers the custom tabs service action and binds to it, so
 * CustomTabsConnection can hand a new session to the listener; it also opens uris in that browser.
 * Call setActivity before setup, because the connection reads the listener when the service
 * connects and skips a null one. release unbinds only a connection whose bind succeeded.
 */
package in.bratelor.apptrials.module.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;

/**
 * Binds the custom tabs service of a browser that offers one and opens links in it; without such a
 * browser the navigation callback handles the link.
 */
public class CustomTabsHelper {
    /**
     * Intent action of the custom tabs service, used both to probe packages and to bind.
     */
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    CustomTabsListener listener;
    private CustomTabsConnection connection;

    public interface CustomTabsListener {
        void onSessionCreated(CustomTabsSession session);
    }

    public interface CustomTabsNavigationCallback {
        void onNavigated(Activity activity, Uri uri);
    }

    /**
     * The package of the first browser that handles web links and offers the custom tabs service, or
     * null.
     */
    private static String getPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // Query order decides which browser is used when several qualify.
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    public void setup(Activity activity, CustomTabsConnection connection) {
        String packageName = getPackageName(activity);
        if (packageName == null) {
            return;
        }
        // Set before binding because the connected callback reads helper.listener.
        connection.helper = this;
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        // When the bind fails, the connection is not kept, so release does nothing.
        if (activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            this.connection = connection;
        }
    }

    public void setActivity(CustomTabsListener listener) {
        this.listener = listener;
    }

    public void release(Activity activity) {
        if (connection != null) {
            activity.unbindService(connection);
            // Cleared so a second release does not unbind again.
            connection = null;
        }
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabsNavigationCallback fallback) {
        String packageName = getPackageName(activity);
        if (packageName == null) {
            fallback.onNavigated(activity, uri);
        } else {
            // Setting the package pins the intent to that browser instead of whatever else handles
            // the uri.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.intent.setData(uri);
            activity.startActivity(customTabsIntent.intent);
        }
    }
}
