package in.bratelor.apptrials.module.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

/**
 * Connection to a browser's custom tabs service; a connected service gives the helper's listener a
 * new session.
 */
public class CustomTabsConnection extends CustomTabsServiceConnection {
    /**
     * Set by CustomTabsHelper.setup before binding. A missing one breaks the connected callback.
     */
    CustomTabsHelper helper;

    public CustomTabsConnection(Context context) {
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // The session goes to whichever listener is set when the service connects. With none set,
        // that session is never handed out.
        if (helper.listener != null) {
            helper.listener.onSessionCreated(client.newSession(null));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
