// Stand-in for the URL shortener: no shortening service is reachable here, so after starting it answers
// null on the main thread, and its callers share the full link.
package pddstudio.urlshortener;

import android.os.Handler;
import android.os.Looper;

public class URLShortener {

    public static void shortUrl(String url, final LoadingCallback callback) {
        callback.startedLoading();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.finishedLoading(null);
            }
        });
    }

    public interface LoadingCallback {
        void startedLoading();

        void finishedLoading(String shortUrl);
    }
}
