/*
 * Covers the ways the app hands web pages on. The first test registers a browser with a custom
 * tabs service in the shadow package manager and checks that home screen links open in it through
 * a session, and that the service is unbound when the screen is destroyed. The store page tests
 * build StoreWebViewActivity directly from storeIntent and call its WebView and chrome clients by
 * hand to drive progress, errors, popups and back presses. The last test sends a link to
 * ChromeTabReceiver and reads the chooser it starts.
 */
package in.bratelor.apptrials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import in.bratelor.apptrials.module.c.Constants;
import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.model.Store;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Custom tabs, the store web view and the custom tab's share receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linksGoToABrowserOfferingCustomTabsWhoseSessionReachesSearch() throws Exception {
        // A browser whose activity handles http view intents and whose service answers the custom
        // tabs action. Binding to that service returns a Browser binder, so the app's connection
        // reaches a working service.
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
        ComponentName tabsService = new ComponentName("example.browser", "example.browser.TabsService");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabsService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabsService, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(app).setComponentNameAndServiceForBindService(tabsService, new Browser().onBind(null));

        // The server and a fresh fetch stamp keep the launch on the bundled content that the links
        // below come from.
        ApiServer server = AppStart.startServer(Paths.get("stubs/server/data"), 0);
        new Preferences(app).setIntValue("countryDataLastFetch", Utils.currentTimestamp());
        ActivityController<HomeActivity> controller = AppStart.launch();
        HomeActivity home = controller.get();
        // A session is expected as soon as the launch finishes.
        assertTrue(home.customTabsSession != null);

        ((ViewGroup) home.carouselView.getChildAt(0)).getChildAt(0).performClick();
        Intent tab = shadowOf(home).getNextStartedActivity();
        // The carousel link goes to the browser's package with its URL as data, which is how a
        // custom tab is opened.
        assertEquals("example.browser", tab.getPackage());
        assertEquals("https://www.fashionhub.example/sale", tab.getDataString());

        ViewGroup searchView = home.findViewById(R.id.searchView);
        ((EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(1)).setText("Gadget");
        ((ViewGroup) ((ViewGroup) searchView.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        // Search results open the same way.
        tab = shadowOf(home).getNextStartedActivity();
        assertEquals("example.browser", tab.getPackage());
        assertEquals("https://www.gadgetbay.example/", tab.getDataString());

        // Destroying the home screen must leave its single service connection unbound.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        server.stop();
    }

    /** The browser's custom tabs service: it takes every session and does nothing else. */
    static class Browser extends CustomTabsService {
        @Override
        protected boolean warmup(long flags) {
            return false;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken sessionToken) {
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return false;
        }

        @Override
        protected Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
            return 0;
        }
    }

    /**
     * A Store with only a title and a URL set. The title may be null, as the error test passes.
     */
    private static Intent storeIntent(String title) {
        Store store = new Store();
        store.title = title;
        store.url = "https://www.booknook.example/";
        return new Intent().putExtra("store", store);
    }

    @Test
    public void storePageLoadsWithProgressErrorsPopupsAndClose() {
        // Built straight from an intent, so neither the home screen nor a server is involved.
        StoreWebViewActivity page = Robolectric.buildActivity(StoreWebViewActivity.class, storeIntent("BookNook Books")).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("BookNook Books", ((TextView) page.findViewById(R.id.webviewTitle)).getText().toString());
        assertEquals("https://www.booknook.example/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        View progress = page.findViewById(R.id.webviewProgressbar);
        // The bar shows while progress is below 100 and hides at 100.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        ViewGroup container = page.findViewById(R.id.webviewOuterLayout);
        // A popup window is requested with a WebViewTransport in the message, as a WebView
        // requests one, and the container is expected to hold three children afterwards.
        Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
        popup.obj = webView.new WebViewTransport();
        shadow.getWebChromeClient().onCreateWindow(webView, false, true, popup);
        assertEquals(3, container.getChildCount());

        // The close image finishes the activity.
        page.findViewById(R.id.webviewCloseImg).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageErrorShowsErrorLayoutAndUnsupportedSchemeGoesToAnotherApp() {
        StoreWebViewActivity page = Robolectric.buildActivity(StoreWebViewActivity.class, storeIntent(null)).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // A null title shows as empty text.
        assertEquals("", ((TextView) page.findViewById(R.id.webviewTitle)).getText().toString());

        // Code -2 is a host lookup failure: the error layout shows, the description is shown as a
        // toast, and nothing else is started.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.booknook.example/");
        assertTrue(page.findViewById(R.id.webview_relativelayout1).isShown());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Code -10, an unsupported scheme, hands off to another app with a view intent whose data
        // is the store's URL, not the failing one.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -10, "net::ERR_UNKNOWN_URL_SCHEME", "intent://x");
        Intent other = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://www.booknook.example/", other.getDataString());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        StoreWebViewActivity page = Robolectric.buildActivity(StoreWebViewActivity.class, storeIntent("BookNook Books")).setup().get();
        ShadowWebView shadow = shadowOf((WebView) page.findViewById(R.id.webview));
        // With history a back press goes back once and the page stays; without history the page
        // finishes.
        shadow.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadow.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void shareLinkBroadcastOpensChooserWithPrefixedLink() {
        // The receiver gets the page link as the intent's data.
        app.sendBroadcast(new Intent(app, ChromeTabReceiver.class).setData(Uri.parse("https://www.booknook.example/fair")));
        Ui.idleFor(10);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.shareTitle, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The chooser wraps a share whose subject is Constants.shareTitle and whose text is the
        // prefix joined to the link.
        assertEquals(Constants.shareLinkPrefix + "https://www.booknook.example/fair", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
