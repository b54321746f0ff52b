// Stand-in for the custom tabs library's intent: a VIEW intent carrying the custom tab's extras, made by
// its builder; with a session it goes to that session's browser.
package android.support.a;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class c_2 {
    public final Intent intent;

    c_2(Intent intent) {
        this.intent = intent;
    }

    /** The builder. */
    public static class a_2 {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public a_2(e session) {
            intent.putExtra("android.support.customtabs.extra.SESSION", (android.os.IBinder) null);
            if (session != null) {
                intent.setPackage(session.service.getPackageName());
            }
        }

        /** Sets the toolbar colour. */
        public a_2 a(int color) {
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
            return this;
        }

        /** Sets the secondary toolbar colour. */
        public a_2 b(int color) {
            intent.putExtra("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", color);
            return this;
        }

        /** Hides the url bar on scroll. */
        public a_2 a(boolean enabled) {
            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", enabled);
            return this;
        }

        /** Shows the page title. */
        public a_2 b(boolean showTitle) {
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", showTitle ? 1 : 0);
            return this;
        }

        /** Sets the action button. */
        public a_2 a(Bitmap icon, String description, PendingIntent pendingIntent, boolean tint) {
            Bundle button = new Bundle();
            button.putParcelable("android.support.customtabs.customaction.ICON", icon);
            button.putString("android.support.customtabs.customaction.DESCRIPTION", description);
            button.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", pendingIntent);
            intent.putExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE", button);
            intent.putExtra("android.support.customtabs.extra.TINT_ACTION_BUTTON", tint);
            return this;
        }

        /** Builds the intent. */
        public c_2 a() {
            return new c_2(intent);
        }
    }
}
