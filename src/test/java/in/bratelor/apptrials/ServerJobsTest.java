/*
 * Runs the app against ApiServer instances that each test starts itself, with @After stopping
 * whichever is set. The country tests steer the refresh through the countryDataLastFetch stamp and
 * the saved in.json, then check the server's answered paths, the saved version and the carousel.
 * contentOfVersion builds data folders that serve the bundled content under a chosen version, so
 * the server can offer newer, older, equal or zero versions. The terms test points the API base at
 * a silent socket, then at failing and working servers on the same port. The last test pins down
 * the request signature.
 */
package in.bratelor.apptrials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.gson.Gson;

import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.model.CountryContent;

import in.bratelor.apptrials.module.c.Constants;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The country content refresh and the terms against the API stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private int savedVersion() throws Exception {
        // Reads back the version the app saved in its private in.json.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(app.getFileStreamPath("in.json")))) {
            return new Gson().fromJson(reader, CountryContent.class).version;
        }
    }

    private int carouselPages(HomeActivity home) {
        return ((ViewGroup) home.carouselView.getChildAt(0)).getChildCount();
    }

    /** A data folder whose country content for "in" is the bundled one with another version. */
    private Path contentOfVersion(int version) throws Exception {
        Path data = Files.createTempDirectory("data");
        Files.createDirectories(data.resolve("country"));
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/assets/in.json")));
        // Swaps the bundled version text, which must read exactly "version": 1, so
        // contentOfVersion(3) serves the same content marked "version": 3.
        Files.write(data.resolve("country/in.json"), bundled.replace("\"version\": 1", "\"version\": " + version).getBytes());
        return data;
    }

    @Test
    public void countryContentIsFetchedSavedAndLoadedNextLaunch() throws Exception {
        // The stubs data serves version 2 with four carousel pages, and no fetch stamp is set, so
        // the launch asks for it.
        server = AppStart.startServer(Paths.get("stubs/server/data"), 0);
        HomeActivity home = AppStart.launch().get();

        assertTrue(AppStart.idleUntil(() -> app.getFileStreamPath("in.json").exists()));
        assertEquals(2, savedVersion());
        // The fetch time is stamped in seconds and must be within 5 of now.
        assertTrue(Utils.currentTimestamp() - new Preferences(app).getIntValue("countryDataLastFetch") < 5);
        // The already open screen shows the four new pages without a relaunch.
        assertEquals(4, carouselPages(home));

        // With the server down the next launch still shows four pages, read from the saved file.
        server.stop();
        assertEquals(4, carouselPages(AppStart.launch().get()));
    }

    @Test
    public void noRequestWithinTenMinutesOfAFetch() throws Exception {
        server = AppStart.startServer(Paths.get("stubs/server/data"), 0);
        // Nine minutes back lies inside the ten-minute window.
        new Preferences(app).setIntValue("countryDataLastFetch", Utils.currentTimestamp() - 9 * 60);
        HomeActivity home = AppStart.launch().get();
        // The deals request marks that the launch's requests have gone out, and settle gives any
        // late one time to arrive.
        AppStart.idleUntil(() -> server.answered.contains("/api/deals/in"));
        Ui.settle();

        assertFalse(server.answered.contains("/api/country/in"));
        assertEquals(3, carouselPages(home));
    }

    @Test
    public void versionZeroOlderAndFailedAnswersAreNotSaved() throws Exception {
        // server's version, saved version, whether the answer is saved; equal versions are
        int[][] cases = {{0, 1, 0}, {3, 4, 0}, {4, 4, 1}, {-1, 4, 0}};
        // For example, {3, 4, 0} offers 3 against a saved 4, so 4 stays and the stamp stays 0. A
        // -1 serves an empty folder, so the country request fails.
        for (int[] c : cases) {
            Path data = c[0] < 0 ? Files.createTempDirectory("empty") : contentOfVersion(c[0]);
            server = AppStart.startServer(data, 0);
            // A stamp of 0 forces a fetch on this launch.
            new Preferences(app).setIntValue("countryDataLastFetch", 0);
            Files.write(app.getFileStreamPath("in.json").toPath(), Files.readAllBytes(contentOfVersion(c[1]).resolve("country/in.json")));
            AppStart.launch();
            AppStart.idleUntil(() -> server.answered.contains("/api/country/in"));
            Ui.settle();

            assertEquals(c[2] == 1 ? c[0] : c[1], savedVersion());
            assertEquals(c[2] == 1, new Preferences(app).getIntValue("countryDataLastFetch") > 0);
            server.stop();
        }
    }

    /**
     * Opens the terms the way a user does, through the drawer, then builds the activity from the
     * intent the home screen started.
     */
    private TermsAndConditionActivity openTerms() {
        HomeActivity home = AppStart.launch().get();
        Ui.tapDrawerItem(home, "Terms and conditions");
        return Robolectric.buildActivity(TermsAndConditionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void termsShowAfterWaitingAndRetryAfterAFailure() throws Exception {
        // a port that takes connections and never answers, then closes them
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The app's API base is pointed at this socket, and the servers started later reuse the
        // same port.
        int port = silent.getLocalPort();
        Constants.apiUrl = "http://127.0.0.1:" + port + "/api";

        TermsAndConditionActivity terms = openTerms();
        ViewGroup coordinator = terms.findViewById(R.id.coordinatorLayout);
        assertEquals("Please wait, getting content...", Ui.snackbarText(coordinator));
        // Closing the socket drops the pending connection, so the request fails.
        silent.close();
        String failed = "Couldn't connect, please check your internet connection.";
        assertTrue(AppStart.idleUntil(() -> failed.equals(Ui.snackbarText(coordinator))));
        // kept up with its RETRY until it is used
        Ui.idleFor(5000);
        assertEquals(failed, Ui.snackbarText(coordinator));

        // a server that answers every request with an error status
        server = new ApiServer("another.package", port, Paths.get("stubs/server/data"));
        // RETRY sends the request again and brings back the wait message.
        Ui.snackbarAction(coordinator).performClick();
        assertEquals("Please wait, getting content...", Ui.snackbarText(coordinator));
        assertTrue(AppStart.idleUntil(() -> failed.equals(Ui.snackbarText(coordinator))));
        server.stop();

        // A server with the stubs data now answers on the same port, so the next RETRY loads the
        // terms.
        server = AppStart.startServer(Paths.get("stubs/server/data"), port);
        Button retry = Ui.snackbarAction(coordinator);
        assertEquals("RETRY", retry.getText().toString());
        retry.performClick();

        TextView body = terms.findViewById(R.id.terms_textview1);
        // The body is rendered from HTML, so no "<p>" tag remains, and the snackbar is gone.
        assertTrue(AppStart.idleUntil(() -> body.getText().toString().startsWith("Deals lists offers")));
        assertFalse(body.getText().toString().contains("<p>"));
        assertEquals(null, Ui.snackbarText(coordinator));
    }

    @Test
    public void signatureIsMd5OfTimestampPackageTimestampWithLeadingZeros() throws Exception {
        // Runs 200 timestamps, which gives many digests starting with a zero nibble (about one in
        // sixteen). BigInteger drops leading zeros, and %032x pads the hex back to 32 digits.
        for (int timestamp = 0; timestamp < 200; timestamp++) {
            byte[] digest = MessageDigest.getInstance("MD5").digest((timestamp + "|in.bratelor.apptrials|" + timestamp).getBytes());
            assertEquals(String.format("%032x", new BigInteger(1, digest)), Utils.buildSignature(app, timestamp));
        }
    }
}
