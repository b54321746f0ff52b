/*
 * Drives HomeActivity, and the screens it starts, under Robolectric against an ApiServer that is
 * started from the stubs data folder before each test and stopped after it. Before a launch the
 * tests shape what the app reads: saveContent rewrites the stored in.json from the bundled asset,
 * and preferences set the last fetch time and the rating counter. Each test then launches through
 * AppStart, walks the view tree with texts, tabs and carouselPages, and checks the intents the app
 * started through Robolectric shadows, which hand out each started intent once and in order. Ui
 * supplies the drags, drawer taps and snackbar lookups.
 */
package in.bratelor.apptrials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.model.Category;
import in.bratelor.apptrials.module.model.Store;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's jobs: its content, tabs, stores, search, drawer, rating prompt, carousel and app bar,
 * and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer(Paths.get("stubs/server/data"), 0);
        // the bundled content stays: no country fetch within ten minutes
        new Preferences(app).setIntValue("countryDataLastFetch", Utils.currentTimestamp());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves the bundled content, with one field changed, as the stored content. */
    private void saveContent(String field, Object value) throws Exception {
        // The bundled asset is read from the source tree and parsed as a plain JSON tree, so any
        // top-level field can be replaced without a model class.
        JsonObject content = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("src/main/assets/in.json"))), JsonObject.class);
        // add replaces an existing member of the same name, so saveContent("tabOrder", [1, 0])
        // keeps the rest of the asset as it is and yields "tabOrder":[1,0].
        content.add(field, new Gson().toJsonTree(value));
        // Written as in.json under the app's private files dir, which the app loads ahead of the
        // asset, as the carousel dropping from three pages to one in the first test shows.
        Files.write(app.getFileStreamPath("in.json").toPath(), content.toString().getBytes());
    }

    /**
     * Collects one text per child of group. A child that is itself a ViewGroup gives the text of
     * its own child at childIndex, and any other child is taken as the TextView itself. A child at
     * that position that isn't a TextView throws ClassCastException. The store rows pass 1, so
     * each store cell's label is its second child.
     */
    private static List<String> texts(ViewGroup group, int childIndex) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            texts.add(((TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(childIndex) : view)).getText().toString());
        }
        return texts;
    }

    private static List<String> tabs(HomeActivity home) {
        // The tab layout's first child is the strip holding one view per tab, with the label at
        // index 0 of each.
        return texts((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabLayout)).getChildAt(0), 0);
    }

    private static int carouselPages(HomeActivity home) {
        // The carousel's first child holds one page per carousel item, so the count tracks the
        // items in the loaded content.
        return ((ViewGroup) home.carouselView.getChildAt(0)).getChildCount();
    }

    private static Store startedStore(Activity activity) {
        // Takes the next started intent off the queue, so each call consumes one, and callers must
        // check intents in the order the app started them.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The assertion above fails if the app opened anything other than StoreWebViewActivity;
        // otherwise the Store it passed is returned.
        return (Store) intent.getSerializableExtra("store");
    }

    @Test
    public void countryContentComesFromSavedFileThenAssetThenDefaultCountry() throws Exception {
        // On the first launch no saved file exists yet, so the bundled asset supplies three
        // carousel pages, both tabs in default order and stores 1 to 5.
        HomeActivity home = AppStart.launch().get();
        assertEquals(3, carouselPages(home));
        assertEquals(Arrays.asList("DEALS", "STORES"), tabs(home));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), ids(home.uniqueStores));

        // Saving only the first carousel item makes the next launch show one page, so the saved
        // file wins over the asset.
        saveContent("carouselItems", home.countryData.carouselItems.subList(0, 1));
        assertEquals(1, carouselPages(AppStart.launch().get()));

        // For this SIM country countryCode is lowercased to "zz", and the screen still shows the
        // saved file's single page, the default country's content.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ZZ");
        home = AppStart.launch().get();
        assertEquals("zz", home.countryCode);
        assertEquals(1, carouselPages(home));
    }

    private static List<String> ids(List<Store> stores) {
        List<String> ids = new ArrayList<>();
        for (Store store : stores) {
            ids.add(store.id);
        }
        return ids;
    }

    @Test
    public void tabOrderFallsBackToDefaultAndOneTabHidesTheStrip() throws Exception {
        // Order [1, 0] swaps the tabs.
        saveContent("tabOrder", Arrays.asList(1, 0));
        assertEquals(Arrays.asList("STORES", "DEALS"), tabs(AppStart.launch().get()));

        // Index 5 names no tab, so the whole order falls back to the default DEALS, STORES instead
        // of just dropping the bad entry.
        saveContent("tabOrder", Arrays.asList(0, 5));
        assertEquals(Arrays.asList("DEALS", "STORES"), tabs(AppStart.launch().get()));

        // A repeated index with one entry too many also falls back to the default.
        saveContent("tabOrder", Arrays.asList(1, 0, 1));
        assertEquals(Arrays.asList("DEALS", "STORES"), tabs(AppStart.launch().get()));

        // A single valid index leaves one tab, and the holder of the tab strip is then expected
        // gone, so no one-tab strip shows.
        saveContent("tabOrder", Arrays.asList(1));
        HomeActivity home = AppStart.launch().get();
        assertEquals(Arrays.asList("STORES"), tabs(home));
        assertEquals(View.GONE, home.findViewById(R.id.tabsHolder).getVisibility());
    }

    @Test
    public void storesTabListsCategoriesWithStoresAndOpensStoresAndCategories() {
        HomeActivity home = AppStart.launch().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1).performClick();
        // Tapping the second tab moves the pager to page 1, the stores page.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        ViewGroup categories = home.findViewById(R.id.fragmentLinearLayout);
        // Each header row comes before its category's store row: index 0 is the Fashion header, 1
        // its stores and 2 the next header.
        assertEquals(6, categories.getChildCount());
        assertEquals(Arrays.asList("Fashion", "See all"), texts((ViewGroup) categories.getChildAt(0), 0));
        assertEquals("Electronics & Books", texts((ViewGroup) categories.getChildAt(2), 0).get(0));
        ViewGroup fashionStores = (ViewGroup) ((ViewGroup) categories.getChildAt(1)).getChildAt(0);
        assertEquals(Arrays.asList("FashionHub", "ShoeBox"), texts(fashionStores, 1));

        // Tapping the second store cell opens the store page with ShoeBox's URL.
        fashionStores.getChildAt(1).performClick();
        assertEquals("https://www.shoebox.example/", startedStore(home).url);

        // See all passes the whole Category, which CategoryDetailActivity then takes as its extra.
        categories.getChildAt(0).findViewById(R.id.seeallTxtview).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals("Fashion", ((Category) seeAll.getSerializableExtra("category")).name);

        CategoryDetailActivity detail = Robolectric.buildActivity(CategoryDetailActivity.class, seeAll).setup().get();
        assertEquals("Fashion", ((TextView) detail.findViewById(R.id.categoryTitle)).getText().toString());
        ViewGroup stores = detail.findViewById(R.id.categoryStores);
        assertEquals(Arrays.asList("FashionHub", "ShoeBox"), texts(stores, 1));

        // From the detail list a store opens its deals list rather than its page: the intent is
        // typed "storeId", and DealsListActivity titles itself with the store name plus " Deals".
        stores.getChildAt(0).performClick();
        Intent storeDeals = shadowOf(detail).getNextStartedActivity();
        assertEquals("storeId", storeDeals.getStringExtra("type"));
        DealsListActivity deals = Robolectric.buildActivity(DealsListActivity.class, storeDeals).setup().get();
        assertEquals("FashionHub Deals", ((TextView) deals.findViewById(R.id.dealsListTitle)).getText().toString());
    }

    @Test
    public void searchListsMatchingStoresPrefixMatchesFirstAndOpensOne() {
        HomeActivity home = AppStart.launch().get();
        ViewGroup searchView = home.findViewById(R.id.searchView);
        // The search view's first child is its bar, with the menu icon at 0 and the text field at
        // 1; the second child wraps the results list.
        EditText field = (EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(1);
        ViewGroup results = (ViewGroup) ((ViewGroup) searchView.getChildAt(1)).getChildAt(0);

        field.setText("B");
        // The two titles starting with B come first, then the two that contain a b only further in
        // ("Hub", "Bay"). So matching ignores case, prefix matches outrank the rest, and each
        // group here runs alphabetically.
        assertEquals(Arrays.asList("Best Shoes by ShoeBox", "BookNook Books", "FashionHub Clothing", "GadgetBay Electronics"), texts(results, 0));

        // Index 1 is BookNook, so the tap opens its URL.
        results.getChildAt(1).performClick();
        assertEquals("https://www.booknook.example/", startedStore(home).url);

        // Clearing the text empties the list rather than listing every store.
        field.setText("");
        assertEquals(0, results.getChildCount());
    }

    @Test
    public void drawerOpensClosesSharesAndOpensAboutAndTerms() throws Exception {
        HomeActivity home = AppStart.launch().get();
        View drawer = home.findViewById(R.id.navigationView);
        View menuImage = home.findViewById(R.id.homeNavigationImg);
        // The menu icon at the start of the search bar toggles the drawer just as the menu image
        // does.
        View searchMenu = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.searchView)).getChildAt(0)).getChildAt(0);
        assertFalse(drawer.isShown());
        // Each control opens the drawer when it is closed and closes it when it is open.
        menuImage.performClick();
        assertTrue(drawer.isShown());
        menuImage.performClick();
        assertFalse(drawer.isShown());
        searchMenu.performClick();
        assertTrue(drawer.isShown());
        searchMenu.performClick();
        assertFalse(drawer.isShown());

        ViewGroup coordinator = home.findViewById(R.id.homeCoordinator);
        // the drawer's item runs as the drawer runs it once closed
        String appLink = "http://play.google.com/store/apps/details?id=in.bratelor.apptrials"
                + "&referrer=utm_source%3Dappshare%26utm_medium%3Dappshare%26utm_campaign%3Dappshare";
        home.handleNavigationItem(new RoboMenuItem(R.id.navigation_item_4));
        // The snackbar stays up while the link is being shortened, so its going away below marks
        // the request as done.
        assertEquals("Generating share content.", Ui.snackbarText(coordinator));
        assertTrue(AppStart.idleUntil(() -> Ui.snackbarText(coordinator) == null));
        // The app starts a chooser, and the text to share sits in the intent it wraps as
        // EXTRA_INTENT.
        String shared = ((Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "Every shopping deal in one app. Try Deals: ";
        // The shared link is the prefix plus a short link served by the test server's shortener.
        assertTrue(shared, shared.startsWith(prefix + server.shortenerUrl() + "/"));
        HttpURLConnection link = (HttpURLConnection) new URL(shared.substring(prefix.length())).openConnection();
        // Redirects are not followed, so the 302 status and its Location can be read; the location
        // must be the full app link built above.
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertEquals(appLink, link.getHeaderField("Location"));

        // With the server down the shortening fails, and the shared text falls back to the prefix
        // plus the full app link.
        server.stop();
        home.handleNavigationItem(new RoboMenuItem(R.id.navigation_item_4));
        assertTrue(AppStart.idleUntil(() -> Ui.snackbarText(coordinator) == null));
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(prefix + appLink, share.getStringExtra(Intent.EXTRA_TEXT));

        menuImage.performClick();
        // About us closes the drawer and starts AboutUsActivity, which shows the up arrow and the
        // about text from resources.
        Ui.tapDrawerItem(home, "About us");
        assertFalse(drawer.isShown());
        Intent about = shadowOf(home).getNextStartedActivity();
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertTrue((aboutUs.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(app.getString(R.string.about_text), ((TextView) aboutUs.findViewById(R.id.aboutText)).getText().toString());

        Ui.tapDrawerItem(home, "Terms and conditions");
        // Terms and conditions starts TermsAndConditionActivity.
        assertEquals(TermsAndConditionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Seeds the counter with launchNumber - 1 so that this launch counts as launchNumber;
     * launchAt(5), for example, stores 4. A dialog is returned only while it is showing, so a
     * dismissed one left from an earlier launch reads as no prompt.
     */
    private Dialog launchAt(int launchNumber) {
        new Preferences(app).setDisplayRateCounter(launchNumber - 1);
        AppStart.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Button button(Dialog dialog, int id) {
        return (Button) dialog.findViewById(id);
    }

    private static void rate(Dialog dialog, int stars) {
        // The stars are the children of the rating bar, so rate(dialog, 4) taps child 3. With 0 no
        // star is tapped, and Rate is pressed with nothing selected.
        ViewGroup bar = (ViewGroup) dialog.findViewById(R.id.layout_add_review_rating_bar1);
        if (stars > 0) {
            bar.getChildAt(stars - 1).performClick();
        }
        button(dialog, R.id.layout_add_review_button3).performClick();
    }

    @Test
    public void ratingPromptOpensStoreOrMailAndStopsAfterRatingOrNever() {
        // Launch 4 shows no prompt and launch 5 does, with Never, Later and Rate in buttons 1 to
        // 3.
        assertEquals(null, launchAt(4));
        Dialog dialog = launchAt(5);
        assertEquals("Never", button(dialog, R.id.layout_add_review_button1).getText().toString());
        assertEquals("Later", button(dialog, R.id.layout_add_review_button2).getText().toString());
        assertEquals("Rate", button(dialog, R.id.layout_add_review_button3).getText().toString());

        // Rating with no star only shows a toast and leaves the prompt unmarked, so it can come
        // again.
        rate(dialog, 0);
        assertEquals("Rating not selected", ShadowToast.getTextOfLatestToast());
        assertFalse(new Preferences(app).isDisplayRate());
        // Four stars go to the app's market page, and afterwards launch 10 stays silent because
        // the rating was recorded.
        rate(dialog, 4);
        assertEquals("market://details?id=in.bratelor.apptrials", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(null, launchAt(10));

        // Clearing the flag brings the prompt back, and two stars start a mailto link to support
        // instead of the market.
        new Preferences(app).setDisplayRate(false);
        rate(launchAt(10), 2);
        assertEquals("mailto:support@store-two.example", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        new Preferences(app).setDisplayRate(false);
        // Later resets the counter to 0 and keeps prompting. Never at launch 20 stops the prompt,
        // so launch 25 shows none.
        button(launchAt(15), R.id.layout_add_review_button2).performClick();
        assertEquals(0, new Preferences(app).getDisplayRateCounter());
        button(launchAt(20), R.id.layout_add_review_button1).performClick();
        assertEquals(null, launchAt(25));
    }

    @Test
    public void carouselPageOpensItsUrlAndMarketLinkFallsBack() {
        HomeActivity home = AppStart.launch().get();
        ViewGroup pages = (ViewGroup) home.carouselView.getChildAt(0);
        // The first page opens its URL in the store web view.
        pages.getChildAt(0).performClick();
        assertEquals("https://www.fashionhub.example/sale", startedStore(home).url);

        // Page 2 holds a market link and opens it as a view intent.
        pages.getChildAt(2).performClick();
        assertEquals("market://details?id=example.grocerycart", shadowOf(home).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // app then opens the page's web URL in the store web view instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pages.getChildAt(2).performClick();
        assertEquals("https://www.grocerycart.example/", startedStore(home).url);
    }

    @Test
    public void draggingDealsOrStoresCollapsesAppBarStepByStepThenScrollsAndBackExpandsIt() {
        HomeActivity home = AppStart.launch().get();
        ViewGroup tabLayout = home.findViewById(R.id.tabLayout);
        TextView firstTab = (TextView) ((ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // each offset the app bar reports, with the tab strip's alpha that the app gave it
        List<int[]> seen = new ArrayList<>();
        // Records each offset together with the tab strip background's alpha at that moment, so
        // the test can see how the two move together.
        home.appBarLayout.addOnOffsetChangedListener((bar, offset) -> seen.add(new int[]{offset, ((ColorDrawable) tabLayout.getBackground()).getAlpha()}));
        // This is the full collapse distance. The drags below go 60 px past it and then 100 px
        // past it on the way back.
        int range = home.appBarLayout.getTotalScrollRange();
        View deals = home.findViewById(R.id.homeDealsRecyclerview);

        // a drag that never scrolls the list: the bar opens again once the list rests at its top
        Ui.drag(home, deals, -60);
        // The drag is three 20 px moves. The second reported offset is expected at -40, and the
        // bar is back at 0 once the finger lifts with the list unscrolled.
        assertEquals(-40, seen.get(1)[0]);
        assertEquals(0, seen.get(seen.size() - 1)[0]);

        // Page 0 is the deals list and page 1 the stores scroll view, and both must behave alike.
        for (int page = 0; page < 2; page++) {
            ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(page).performClick();
            View list = home.findViewById(page == 0 ? R.id.homeDealsRecyclerview : R.id.fragmentScrollView);
            seen.clear();
            Ui.drag(home, list, -(range + 60));
            // Collapse is gradual: the first offset lies within a quarter of the range (above -50
            // for a range of 200, say) and comes with an alpha under 63.
            assertTrue(seen.size() > 5 && seen.get(0)[0] > -range / 4 && seen.get(0)[1] < 255 / 4);
            for (int i = 1; i < seen.size(); i++) {
                // Each later offset is lower and the alpha never drops, so the strip fades in as
                // the bar closes.
                assertTrue(seen.get(i)[0] < seen.get(i - 1)[0] && seen.get(i)[1] >= seen.get(i - 1)[1]);
            }
            // Once collapsed the strip is opaque with white text, the leftover drag scrolls the
            // list itself, and the toolbar stays fully on screen.
            assertEquals(-range, seen.get(seen.size() - 1)[0]);
            assertEquals(255, seen.get(seen.size() - 1)[1]);
            assertEquals(Color.WHITE, firstTab.getCurrentTextColor());
            assertTrue(list.getScrollY() > 0);
            Rect toolbarOnScreen = new Rect();
            assertTrue(home.toolbar.getGlobalVisibleRect(toolbarOnScreen) && toolbarOnScreen.height() == home.toolbar.getHeight());

            seen.clear();
            // Dragging back 100 px more than the range returns the list to its top and the bar
            // fully open, with a transparent strip and black tab text.
            Ui.drag(home, list, range + 100);
            // the stores page jumps open as soon as its list reaches its top
            for (int i = 1; page == 0 && i < seen.size(); i++) {
                assertTrue(seen.get(i)[0] > seen.get(i - 1)[0] && seen.get(i)[1] <= seen.get(i - 1)[1]);
            }
            assertEquals(0, list.getScrollY());
            assertEquals(0, seen.get(seen.size() - 1)[0]);
            assertEquals(0, ((ColorDrawable) tabLayout.getBackground()).getAlpha());
            assertEquals(Color.BLACK, firstTab.getCurrentTextColor());
        }
    }

    @Test
    public void customFontTextViewTakesTheFontAttribute() {
        // In the deal details sheet dealTitle carries the font attribute and dealDescription does
        // not.
        HomeActivity home = AppStart.launch().get();
        TextView withFont = home.dealDetailsSheet.findViewById(R.id.dealTitle);
        TextView without = home.dealDetailsSheet.findViewById(R.id.dealDescription);
        assertNotEquals(without.getTypeface(), withFont.getTypeface());
        // Without the attribute the view keeps the default typeface that a plain TextView gets.
        assertEquals(new TextView(home).getTypeface(), without.getTypeface());
    }

    @Test
    public void ratingPromptComesEveryFifthLaunchUntilRated() {
        HomeActivity home = AppStart.launch().get();
        List<Boolean> prompts = new ArrayList<>();
        // Each call counts as one more launch, 2 through 11, so the true values at indexes 3 and 8
        // are launches 5 and 10.
        for (int i = 0; i < 10; i++) {
            home.checkRatingPrompt();
            prompts.add(home.showRatingPrompt);
        }
        // the launch above was the first
        assertEquals(Arrays.asList(false, false, false, true, false, false, false, false, true, false), prompts);
        // Once the app is rated, the flag keeps the prompt off however many launches follow.
        home.preferences.setDisplayRate(true);
        for (int i = 0; i < 5; i++) {
            home.checkRatingPrompt();
            assertFalse(home.showRatingPrompt);
        }
    }
}
