// Stand-in for the custom tabs library's session: the browser's custom tabs service that was bound.
package android.support.a;

import android.content.ComponentName;

public class e {
    final ComponentName service;

    public e(ComponentName service) {
        this.service = service;
    }
}
