/*
 * Robolectric tests that launch the app against ApiServer, a local stub serving files under
 * stubs/server/data, and check the deals lists through their row views. Helpers read rows as
 * titles, using "loadmore" and "reload" for the trailing spinner and retry rows. Tests wait on
 * AppStart.idleUntil for results that arrive asynchronously. In the stub data, page 1 holds 30
 * deals, so a list showing page 1 and a marker row has 31 children. Failures are produced by
 * stopping a server and starting a different one on the same port.
 */
package in.bratelor.apptrials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.model.Store;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The deals jobs: the deals tab, a deal tap, a deal share, a store's deals list, and their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest {
    /**
     * Stub data directory that every ApiServer in these tests serves from.
     */
    private static final Path DATA = Paths.get("stubs/server/data");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Current stub server; tests replace it to change how requests are answered, and stopServer
     * stops the last one.
     */
    private ApiServer server;

    /**
     * Stores the current time as the last country data fetch before each test, so the app sees its
     * country data as just fetched.
     */
    @Before
    public void noCountryFetch() {
        new Preferences(app).setIntValue("countryDataLastFetch", Utils.currentTimestamp());
    }

    @After
    public void stopServer() {
        // Null when a test never started a server.
        if (server != null) {
            server.stop();
        }
    }

    private int port() {
        return Integer.parseInt(server.url().replaceAll(".*:(\\d+)/api", "$1"));
    }

    /**
     * The view with listId wraps one ViewGroup whose children are the visible rows.
     */
    private static ViewGroup rows(Activity activity, int listId) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(listId)).getChildAt(0);
    }

    /**
     * A row with a dealTitle view yields its text, a row with progressBar1 yields "loadmore", and
     * any other row yields "reload"; page 1 with its spinner row gives 31 entries ending in
     * "loadmore".
     */
    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.dealTitle);
            titles.add(title != null ? title.getText().toString() : rows.getChildAt(i).findViewById(R.id.progressBar1) != null ? "loadmore" : "reload");
        }
        return titles;
    }

    /**
     * Returns null for a hidden view, so an expected null means the field is not shown rather than
     * empty.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The pause lets pending layout finish; a scroll of 100000 pixels then brings the last row
     * into view so the list asks for its next page.
     */
    private static void scrollToEnd(Activity activity, int listId) {
        Ui.idleFor(100);
        activity.findViewById(listId).scrollTo(0, 100000);
    }

    /**
     * For a list showing page 1 and a marker row, with the server stopped: an answer without deals keeps
     * every deal and leaves a reload row. Then, with the server back, a tap on that row while the page
     * that a scroll asked for is on its way asks for it no second time.
     */
    private void noDealsThenReloadWhileLoading(Activity activity, int listId, int port) throws Exception {
        ViewGroup rows = rows(activity, listId);
        AtomicBoolean asked = new AtomicBoolean();
        // A plain HTTP server on the same port answers every request with an empty JSON object,
        // two bytes long as the header states.
        HttpServer noDeals = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        noDeals.createContext("/", exchange -> {
            asked.set(true);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        noDeals.start();
        // Back to the top first, so the scroll to the end is a new move that asks for the next
        // page.
        activity.findViewById(listId).scrollTo(0, 0);
        scrollToEnd(activity, listId);
        assertTrue(AppStart.idleUntil(asked::get));
        Ui.settle();
        // Stopped after the answer so the port is free for the ApiServer below.
        noDeals.stop(0);
        assertEquals("reload", titles(rows).get(rows.getChildCount() - 1));
        // Row 29 is still the last of page 1's 30 deals, so the empty answer removed none of them.
        assertEquals("Sandals from ShoeBox", titles(rows).get(29));

        // Same port, so the app's requests reach the new server without any change.
        server = new ApiServer(app.getPackageName(), port, DATA);
        activity.findViewById(listId).scrollTo(0, 0);
        scrollToEnd(activity, listId);
        // Row 30 is the reload row, tapped while the scroll's request for page 2 is still pending.
        rows.getChildAt(30).performClick();
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 34));
        Ui.settle();
        // The new server has seen exactly one deals request, so the tap did not send a second one.
        assertEquals(1, dealRequests());
        // 30 deals from page 1 plus 4 from page 2 and no marker row, since row 33 is a deal.
        assertEquals(34, rows.getChildCount());
        assertEquals("Slippers from ShoeBox", titles(rows).get(33));
    }

    /** Starts the server and the app and waits for the deals tab's page 1. */
    private HomeActivity launchWithPageOne() throws Exception {
        server = AppStart.startServer(DATA, 0);
        HomeActivity home = AppStart.launch().get();
        // 31 rows: page 1's 30 deals and the loadmore row.
        AppStart.idleUntil(() -> rows(home, R.id.homeDealsRecyclerview).getChildCount() == 31);
        return home;
    }

    /**
     * Counts the server's answered entries that equal the deals path for country in.
     */
    private int dealRequests() {
        return Collections.frequency(server.answered, "/api/deals/in");
    }

    @Test
    public void dealsTabShowsBundledRowsThenPageOneThenPageTwoOnScroll() throws Exception {
        // Listens without ever accepting, so the first request gets no answer and the list keeps
        // its bundled rows.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        in.bratelor.apptrials.module.c.Constants.apiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/api";
        ActivityController<HomeActivity> controller = AppStart.launch();
        HomeActivity home = controller.get();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);
        // Three bundled deals plus the loadmore row, shown before any network answer.
        assertEquals(Arrays.asList("Denim jackets at half price", "Extra 10% off on headphones", "Fresh fruit basket", "loadmore"), titles(rows));
        silent.close();
        Ui.idleFor(100);

        // A real stub server takes over the closed socket's port.
        server = new ApiServer(app.getPackageName(), silent.getLocalPort(), DATA);
        View swipe = home.findViewById(R.id.swipeContainer);
        long now = SystemClock.uptimeMillis();
        // A downward drag from y 10 to y 300 on the swipe container asks for a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 300, 0));
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 31));
        assertEquals("Cotton shirts from FashionHub", titles(rows).get(0));
        assertEquals("loadmore", titles(rows).get(30));
        // The fetched page is saved to a file named for the country, and the fetch time lands
        // within 5 seconds of now.
        assertTrue(app.getFileStreamPath("deals.in.json").exists());
        assertTrue(Utils.currentTimestamp() - new Preferences(app).getIntValue("dealsLastFetch") < 5);

        // A pause and resume soon after a fetch sends no new deals request.
        int requests = dealRequests();
        controller.pause().resume();
        Ui.settle();
        assertEquals(requests, dealRequests());

        // The end of page 1 loads page 2: 30 + 4 deals make 34 rows.
        scrollToEnd(home, R.id.homeDealsRecyclerview);
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 34));
        assertEquals("Slippers from ShoeBox", titles(rows).get(33));

        // back at the top after 100 seconds: page 1 again, whose end loads page 2 again
        new Preferences(app).setIntValue("dealsLastFetch", Utils.currentTimestamp() - 100);
        home.findViewById(R.id.homeDealsRecyclerview).scrollTo(0, 0);
        controller.pause().resume();
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 31));
        scrollToEnd(home, R.id.homeDealsRecyclerview);
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 34));
        assertEquals("Slippers from ShoeBox", titles(rows).get(33));

        // opened again within 100 seconds: the saved page 1, whose end loads page 2 again
        HomeActivity again = AppStart.launch().get();
        ViewGroup againRows = rows(again, R.id.homeDealsRecyclerview);
        assertEquals(31, againRows.getChildCount());
        scrollToEnd(again, R.id.homeDealsRecyclerview);
        assertTrue(AppStart.idleUntil(() -> againRows.getChildCount() == 34));
    }

    @Test
    public void failedPageBecomesReloadRowWhoseTapLoadsItAgain() throws Exception {
        HomeActivity home = launchWithPageOne();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);
        // The port is kept before stopping, so the refusing server can take it.
        int port = port();
        server.stop();
        // a server that refuses every request with an error status
        server = new ApiServer("another.package", port, DATA);

        // Page 2 fails, so row 30 turns from loadmore into reload and the count stays at 31.
        scrollToEnd(home, R.id.homeDealsRecyclerview);
        assertTrue(AppStart.idleUntil(() -> titles(rows).get(30).equals("reload")));
        assertEquals(31, rows.getChildCount());
        assertEquals("try again", text(rows.getChildAt(30), R.id.textviewtryagain));

        // Stopped so the helper's plain server can bind the port.
        server.stop();
        noDealsThenReloadWhileLoading(home, R.id.homeDealsRecyclerview, port);
    }

    @Test
    public void dealRowShowsPricesDiscountStoreViewsAndTimeAgo() throws Exception {
        HomeActivity home = launchWithPageOne();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);

        View row = rows.getChildAt(0);
        assertEquals("Rs. 600", text(row, R.id.dealMrp));
        // The MRP is drawn struck through; 600 down to 390 is 210 off, which is 35% of 600.
        assertTrue((((TextView) row.findViewById(R.id.dealMrp)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Rs. 390", text(row, R.id.offerPrice));
        assertEquals("35% off", text(row, R.id.percentageDiscount));
        assertEquals("FashionHub", text(row, R.id.storeName));
        assertEquals("10 views", text(row, R.id.viewsCount));
        assertEquals("Just Now", text(row, R.id.timestamp));
        // 700 down to 489 is 30.1% off
        assertEquals("30% off", text(rows.getChildAt(1), R.id.percentageDiscount));
        assertEquals("2 hours ago", text(rows.getChildAt(1), R.id.timestamp));

        // Row 4 has no prices, so all three price views are hidden.
        View noPrices = rows.getChildAt(4);
        assertEquals(null, text(noPrices, R.id.dealMrp));
        assertEquals(null, text(noPrices, R.id.offerPrice));
        assertEquals(null, text(noPrices, R.id.percentageDiscount));
    }

    @Test
    public void dealWithCouponOpensSheetCopiesCodeAndOpensDeal() throws Exception {
        HomeActivity home = launchWithPageOne();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);

        // Row 3 has a coupon, so a tap opens the details sheet instead of the store.
        rows.getChildAt(3).performClick();
        View sheet = home.findViewById(R.id.dealDetailsBottomSheet);
        assertTrue(sheet.isShown());
        assertEquals("Wool scarves from FashionHub", text(sheet, R.id.dealTitle));
        assertEquals("Apply the code at checkout.", text(sheet, R.id.dealDescription));
        assertEquals("SAVE14", text(sheet, R.id.dealCouponCode));
        assertEquals("COPY CODE AND VISIT STORE", text(sheet, R.id.getDealButton));

        // The button copies the code, shows a toast, hides the sheet and starts the store screen;
        // the clipboard holds the code in lower case although the sheet shows it in upper case.
        sheet.findViewById(R.id.getDealButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("save14", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Coupon code copied successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShown());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.fashionhub.example/deal/204", ((Store) opened.getSerializableExtra("store")).url);

        // a deal without a title hides the title of the one shown before
        rows.getChildAt(11).performClick();
        assertEquals(null, text(sheet, R.id.dealTitle));
        assertEquals("SAVE22", text(sheet, R.id.dealCouponCode));

        // The first back closes the open sheet and leaves the activity running; the second back
        // finishes it.
        rows.getChildAt(3).performClick();
        home.onBackPressed();
        assertFalse(sheet.isShown());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void dealWithoutCouponIsCountedAndOpensAtOnce() throws Exception {
        HomeActivity home = launchWithPageOne();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);

        // Row 0 has no coupon: no sheet opens, the store screen starts at once, and a click is
        // posted.
        rows.getChildAt(0).performClick();
        assertFalse(home.findViewById(R.id.dealDetailsBottomSheet).isShown());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.fashionhub.example/deal/201", ((Store) opened.getSerializableExtra("store")).url);
        assertTrue(AppStart.idleUntil(() -> server.answered.contains("/api/deal/201/click")));
        // Row 0 showed 10 views, so one click makes 11.
        assertEquals(11, server.views("in", "201"));
    }

    @Test
    public void shareShowsWaitingThenChooserWithDealText() throws Exception {
        HomeActivity home = launchWithPageOne();
        ViewGroup rows = rows(home, R.id.homeDealsRecyclerview);

        ViewGroup coordinator = home.findViewById(R.id.homeCoordinator);
        String text = "Checkout this awesome deal! - Cotton shirts from FashionHub @ FashionHub - ";
        // A snackbar shows while the link is shortened and goes away when the chooser starts.
        rows.getChildAt(0).findViewById(R.id.dealShareImg).performClick();
        assertEquals("Generating share content.", Ui.snackbarText(coordinator));
        assertTrue(AppStart.idleUntil(() -> Ui.snackbarText(coordinator) == null));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser text is the fixed text followed by the short link from the stub's shortener.
        String shortLink = server.shortenerUrl() + "/0";
        assertEquals(text + shortLink, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the same link for the same url, and the full link once the service is gone
        rows.getChildAt(0).findViewById(R.id.dealShareImg).performClick();
        assertTrue(AppStart.idleUntil(() -> Ui.snackbarText(coordinator) == null));
        assertEquals(text + shortLink, ((Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // With the server gone, the share falls back to the deal's full url.
        server.stop();
        rows.getChildAt(0).findViewById(R.id.dealShareImg).performClick();
        assertTrue(AppStart.idleUntil(() -> Ui.snackbarText(coordinator) == null));
        assertEquals(text + "https://www.fashionhub.example/deal/201",
                ((Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Builds the same extras that CategoryDetailActivity sends for a store tap.
     */
    private static Intent storeDeals(String id, String name) {
        Store store = new Store();
        store.id = id;
        store.name = name;
        return new Intent().putExtra("type", "storeId").putExtra("data", store);
    }

    @Test
    public void storeDealsListShowsThatStoresDealsOpensThemAndLeaves() throws Exception {
        server = AppStart.startServer(DATA, 0);
        // Store 2's list is titled after the store name.
        DealsListActivity list = Robolectric.buildActivity(DealsListActivity.class, storeDeals("2", "GadgetBay")).setup().get();
        assertEquals("GadgetBay Deals", ((TextView) list.findViewById(R.id.dealsListTitle)).getText().toString());
        ViewGroup rows = rows(list, R.id.dealListRecyclerview);
        // Eight rows, all GadgetBay deals, with no marker row after them.
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 8));
        for (int i = 0; i < 8; i++) {
            assertEquals("GadgetBay", text(rows.getChildAt(i), R.id.storeName));
        }
        // The empty-list text stays hidden while deals are shown.
        assertFalse(list.findViewById(R.id.dealsListtextview1).isShown());

        rows.getChildAt(0).performClick();
        View sheet = list.findViewById(R.id.dealDetailsBottomSheet);
        assertEquals("SAVE18", text(sheet, R.id.dealCouponCode));
        // a deal without a title hides the title of the one shown before
        rows.getChildAt(4).performClick();
        assertEquals(null, text(sheet, R.id.dealTitle));
        // The sheet now holds row 4's deal, whose url the started screen receives.
        sheet.findViewById(R.id.getDealButton).performClick();
        assertFalse(sheet.isShown());
        assertEquals("https://www.gadgetbay.example/deal/212", ((Store) shadowOf(list).getNextStartedActivity().getSerializableExtra("store")).url);

        // The home item finishes the list.
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());

        // Store 9 has no deals, so the empty-list text appears.
        DealsListActivity empty = Robolectric.buildActivity(DealsListActivity.class, storeDeals("9", "Nowhere")).setup().get();
        assertTrue(AppStart.idleUntil(() -> empty.findViewById(R.id.dealsListtextview1).isShown()));
    }

    @Test
    public void storeDealsListPagesLoadsMoreAndReloadsAfterFailure() throws Exception {
        server = AppStart.startServer(DATA, 0);
        // The port is kept and the server stopped, so the first page request fails.
        int port = port();
        server.stop();
        ArrayList<Object> stores = new ArrayList<>();
        for (String id : new String[]{"1", "2", "3", "4", "5"}) {
            // Each storeDeals call supplies a Store with that id and an empty name.
            stores.add(storeDeals(id, "").getSerializableExtra("data"));
        }
        Intent all = new Intent().putExtra("type", "all")
                .putExtra("categoriesIdsList", new ArrayList<Store>())
                .putExtra("storeIdsList", stores)
                .putExtra("typesList", new ArrayList<>(Arrays.asList("deal", "coupon")));
        DealsListActivity list = Robolectric.buildActivity(DealsListActivity.class, all).setup().get();
        // Store ids and types are joined with commas in list order.
        assertEquals("1,2,3,4,5", list.storeIds);
        assertEquals("deal,coupon", list.typeFilter);
        ViewGroup rows = rows(list, R.id.dealListRecyclerview);
        // The failed first page leaves a single reload row.
        assertTrue(AppStart.idleUntil(() -> titles(rows).equals(Arrays.asList("reload"))));

        server = new ApiServer(app.getPackageName(), port, DATA);
        // Tapping that row loads page 1: 31 rows ending in loadmore.
        rows.getChildAt(0).performClick();
        assertTrue(AppStart.idleUntil(() -> rows.getChildCount() == 31));
        assertEquals("loadmore", titles(rows).get(30));

        server.stop();
        // Runs the same empty-answer and reload checks as the deals tab.
        noDealsThenReloadWhileLoading(list, R.id.dealListRecyclerview, port);
    }

    @Test
    public void appendFilterBuildsCommaListsPerFilter() throws Exception {
        server = AppStart.startServer(DATA, 0);
        DealsListActivity list = Robolectric.buildActivity(DealsListActivity.class, storeDeals("3", "GroceryCart")).setup().get();
        // storeId appends to the list's own "3", giving "3,4"; two categoryIds make
        // "fashion,books".
        list.appendFilter("storeId", "4");
        list.appendFilter("categoryId", "fashion");
        list.appendFilter("categoryId", "books");
        list.appendFilter("type", "deal");
        // The price filter leaves these three lists as they were.
        list.appendFilter("price", "100");
        assertEquals("3,4", list.storeIds);
        assertEquals("fashion,books", list.categoryIds);
        assertEquals("deal", list.typeFilter);
    }
}
