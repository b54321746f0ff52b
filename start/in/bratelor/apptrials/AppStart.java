package in.bratelor.apptrials;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import in.bratelor.apptrials.module.c.Constants;

import pddstudio.urlshortener.URLShortener;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: starts the API stand-in on 127.0.0.1, points
 * Constants.apiUrl and the URL shortener's serviceUrl at it, launches SplashActivity as the launcher
 * does, follows its intent to HomeActivity, runs the main looper until the API has answered and
 * prints the screen as text.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the API stand-in on the port (0: any free one) and points the app and its URL shortener at it. */
    public static ApiServer startServer(Path data, int port) throws Exception {
        ApiServer server = new ApiServer(RuntimeEnvironment.getApplication().getPackageName(), port, data);
        // Both addresses are set here, before start() launches any activity.
        Constants.apiUrl = server.url();
        URLShortener.serviceUrl = server.shortenerUrl();
        return server;
    }

    /** Launches the app as the launcher does and gives the activity SplashActivity started. */
    public static ActivityController<HomeActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // This is the intent SplashActivity started during setup(). HomeActivity is built from it,
        // so it keeps whatever SplashActivity put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs what is queued on the main looper and then tests the condition. The 10 ms
        // sleep gives other threads time to post to it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        ApiServer server = startServer(Paths.get("stubs/server/data"), 0);
        HomeActivity home = launch().get();
        // The result is not checked: after ten seconds the screen is printed as it stands.
        idleUntil(() -> server.answered.contains("/api/country/in") && server.answered.contains("/api/deals/in"));
        print(home.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        // A hidden view is left out together with all its children.
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only resource ids have a nonzero top byte, e.g. 0x7f0a0012 >>> 24 = 0x7f. Ids from
        // View.generateViewId stay below 0x01000000 and have no entry name.
        if (view.getId() > 0 && (view.getId() >>> 24) != 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
