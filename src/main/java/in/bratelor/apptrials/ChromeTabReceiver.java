/*
 * Receives the custom tab page's link as intent data and starts a chooser for a plain text share
 * built from a fixed subject and a text prefix.
 */
package in.bratelor.apptrials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.bratelor.apptrials.module.c.Constants;

/**
 * The custom tab's "Share Link" action: shares the page's link, the intent's data, through a chooser.
 */
public class ChromeTabReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        // Without data, nothing is shared.
        if (url != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, Constants.shareTitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, Constants.shareLinkPrefix + url);

            Intent chooser = Intent.createChooser(shareIntent, "Share Via");
            // The receiver's context is not an activity, so the chooser must start in a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
