/*
 * Retry callback taking the tapped view, a source string and a position.
 */
package in.bratelor.apptrials.module.e;

import android.view.View;

public interface DealsItemListener {
    void onRetryRequested(View view, String source, int position);
}
