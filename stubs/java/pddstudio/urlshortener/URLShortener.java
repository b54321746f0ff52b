// Stand-in for the URL shortener library: it sends the long url to a shortening service whose address is
// the setting serviceUrl (the start and the tests point it at the one beside the API stand-in in
// stubs/server), off the main thread, and answers on the main thread with the short link it gets, or null
// when the service can't be reached or refuses; its callers then share the full link.
package pddstudio.urlshortener;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class URLShortener {
    /** The shortening service, which answers a POSTed url with its short link. */
    public static String serviceUrl;

    public static void shortUrl(final String url, final LoadingCallback callback) {
        callback.startedLoading();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String shortUrl = shorten(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.finishedLoading(shortUrl);
                    }
                });
            }
        }).start();
    }

    private static String shorten(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(url.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface LoadingCallback {
        void startedLoading();

        void finishedLoading(String shortUrl);
    }
}
