package in.bratelor.apptrials.module.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.a.e;

/**
 * Connection to a browser's custom tabs service; a connected service gives the helper's listener its
 * session.
 */
public class CustomTabsConnection implements ServiceConnection {
    CustomTabsHelper helper;

    public CustomTabsConnection(Context context) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.listener != null) {
            helper.listener.onSessionCreated(new e(name));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
