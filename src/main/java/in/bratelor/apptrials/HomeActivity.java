/*
 * Runs the app's home screen: it picks a country code from the SIM, loads that country's JSON
 * content, and builds the deals/stores tab pager, the image carousel and the store search from it.
 * Country content comes first from a cached file, then from bundled assets, with the default
 * country as a further fallback. A signed API request refreshes the content at most once every ten
 * minutes and caches it. The shared countryData field is read by the carousel, the pager, the
 * version check and the store de-duplication. Links open in Custom Tabs using customTabsSession,
 * which arrives later through onSessionCreated.
 */
package in.bratelor.apptrials;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Response;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.lapism.searchview.SearchView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import in.bratelor.apptrials.module.adapter.SearchAdapter;
import in.bratelor.apptrials.module.b.TabPagerAdapter;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.c.Constants;
import in.bratelor.apptrials.module.c.Logger;
import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.customtabs.CustomTabsConnection;
import in.bratelor.apptrials.module.customtabs.CustomTabsHelper;
import in.bratelor.apptrials.module.fragment.DealsFragment;
import in.bratelor.apptrials.module.fragment.StoreFragment;
import in.bratelor.apptrials.module.listener.OnFragmentInteractionListener;
import in.bratelor.apptrials.module.model.CountryContent;
import in.bratelor.apptrials.module.model.Store;

import io.techery.properratingbar.ProperRatingBar;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pddstudio.urlshortener.URLShortener;

/**
 * Acts as the Custom Tabs session listener and as the interaction target its fragments report to,
 * and overrides the inherited onClick to handle the drawer icon.
 */
public class HomeActivity extends BaseActivity implements CustomTabsHelper.CustomTabsListener, OnFragmentInteractionListener {

    /**
     * Public and not final. It is the code used when the SIM gives none, and the second-tier file
     * name in loadCountryData.
     */
    public static String DEFAULT_COUNTRY = "in";
    Context context;
    private DrawerLayout drawerLayout;
    NavigationView navigationView;
    ImageView searchImage, navigationImage;
    EditText searchEditText;
    SearchView searchView;
    /**
     * Lowercase country code chosen once in onCreate. It names the cached file, the asset and the
     * API request, so all three must use the same naming.
     */
    public String countryCode;
    private TabLayout tabLayout;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    CoordinatorLayout coordinatorLayout;
    ArrayList<TabEntry> tabEntries;
    SearchAdapter searchAdapter;
    TabPagerAdapter pagerAdapter;
    FrameLayout tabsHolder;
    ViewPager viewPager;
    AppBarLayout appBarLayout;
    CarouselView carouselView;
    /**
     * Stays null until one of loadCountryData's sources parses. It is replaced whenever
     * fetchCountryData accepts a newer version.
     */
    CountryContent countryData = null;

    /**
     * Assigned in initViews. The null checks elsewhere guard calls that could come before that.
     */
    BottomSheetBehavior bottomSheetBehavior;
    LinearLayout dealDetailsSheet;

    /**
     * uniqueStores holds countryData's stores de-duplicated by id. searchResults is the list
     * handed to SearchAdapter and refilled in place by searchStores, so it must stay the same
     * instance.
     */
    List<Store> uniqueStores, searchResults;

    /**
     * Only one snackbar is tracked; showSnackbar dismisses a visible one before making a new one.
     */
    Snackbar snackbar;

    /**
     * Set by checkRatingPrompt during onCreate and cleared by every rating dialog button and by
     * dismissal.
     */
    public boolean showRatingPrompt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);
        Answers.getInstance().logCustom(new CustomEvent("App Launched"));
        context = this;
        // Keeps the soft keyboard hidden on entry even though the screen has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The session is delivered asynchronously to onSessionCreated. Until then
        // customTabsSession is null, and the tab builders below receive that null.
        customTabHelper = new CustomTabsHelper();
        customTabHelper.setup(this, new CustomTabsConnection(getApplicationContext()));
        customTabHelper.setActivity(this);

        // The order matters: countryCode must be set before loadCountryData picks the file, and
        // countryData must be loaded before filterUniqueStores, initViews (which builds the store
        // tab from it) and setupCarousel read it. If every fallback in loadCountryData fails,
        // countryData stays null and these later steps cannot run.
        detectCountry();
        loadCountryData();

        // uniqueStores must exist before initViews wires up search, because searchStores iterates it
        // on every query change.
        filterUniqueStores();
        initViews();
        setupCarousel();
        // onResume also calls fetchCountryData, so a fresh start reaches it twice. The stored
        // timestamp check decides whether each call sends a request.
        fetchCountryData();
        // Runs on every onCreate, so each creation of this activity, including recreation, counts
        // toward the rating prompt.
        checkRatingPrompt();
        if (showRatingPrompt)
            showRateDialog();
    }

    /**
     * Starts from the default and takes the lowercased SIM country ISO code. Trace: if the SIM
     * code is empty, countryCode becomes "" here, and loadCountryData then resets it to "in"
     * because its trimmed length is 0.
     */
    private void detectCountry() {
        countryCode = DEFAULT_COUNTRY;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyCountry = tm.getSimCountryIso().toLowerCase();
        if (isValidCountry(telephonyCountry))
            if (!countryCode.equals(telephonyCountry))
                countryCode = telephonyCountry;
    }

    private boolean isValidCountry(String telephonyCountry) {
        return true;
    }

    /**
     * Called by the carousel for each page. It loads imageBaseUrl plus the item's imageUrl with
     * Picasso, using app_default as both placeholder and error image. The click handler captures
     * only the position and reads countryData when tapped, so after a refresh it uses the new
     * list.
     */
    ImageListener carouselImageListener = new ImageListener() {
        @Override
        public void setImageForPosition(final int position, ImageView imageView) {
            Picasso.with(getApplicationContext()).load(countryData.imageBaseUrl + countryData.carouselItems.get(position).imageUrl).placeholder(R.drawable.app_default).error(R.drawable.app_default).fit().into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = countryData.carouselItems.get(position).url;
                    Answers.getInstance().logCustom(new CustomEvent("Carousel Clicked")
                            .putCustomAttribute("source", "home")
                            .putCustomAttribute("url", url)
                    );
                    // Market links go to whatever app handles the scheme, and success returns
                    // early. If startActivity throws because nothing handles it, the item's
                    // fallbackUrl replaces url and the flow continues into the Custom Tab path
                    // below.
                    if (url.contains("market://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return;
                        } catch (Exception ex) {
                            url = countryData.carouselItems.get(position).fallbackUrl;
                            Answers.getInstance().logCustom(new CustomEvent("Carousel Clicked")
                                    .putCustomAttribute("source", "home")
                                    .putCustomAttribute("fallback", "true")
                                    .putCustomAttribute("url", url)
                            );
                        }
                    }
                    // Uses the session current at click time, which is null if onSessionCreated
                    // has not run yet.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);
                    // set toolbar colour and/or close button colour
                    builder.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    builder.setSecondaryToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                    builder.setShowTitle(true);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share);

                    // The receiver gets the item's title and image URL when the share action is
                    // tapped. Request code 0 with FLAG_CANCEL_CURRENT means each newly opened tab
                    // replaces the previous pending intent, so the extras always belong to the
                    // latest link.
                    Intent receiverIntent = new Intent(getApplicationContext(), ChromeTabReceiver.class);
                    receiverIntent.putExtra("name", countryData.carouselItems.get(position).title);
                    receiverIntent.putExtra("icon", countryData.carouselItems.get(position).imageUrl);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    builder.setActionButton(icon, "Share Link", pendingIntent, true);

                    // build custom tabs intent
                    CustomTabsIntent customTabsIntent = builder.build();

                    // When the helper invokes the callback, the navigated uri is wrapped in a
                    // Store with only url set and shown in StoreWebViewActivity.
                    CustomTabsHelper.openCustomTab(HomeActivity.this, customTabsIntent, Uri.parse(url), new CustomTabsHelper.CustomTabsNavigationCallback() {
                        @Override
                        public void onNavigated(Activity activity, Uri uri) {
                            Store store = new Store();
                            store.url = uri.toString();
                            Intent i = new Intent(getApplicationContext(), StoreWebViewActivity.class);
                            i.putExtra("store", store);
                            startActivity(i);
                        }
                    });
                }
            });
        }
    };

    /**
     * Closes the drawer at once and handles the item 300 ms later, giving the close animation time
     * to run before another activity or the share chooser starts. Returning true marks the item as
     * handled.
     */
    NavigationView.OnNavigationItemSelectedListener navigationItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(final MenuItem item) {
            drawerLayout.closeDrawer(Gravity.START);
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleNavigationItem(item);
                }
            }, 300);
            return true;
        }
    };

    /**
     * Must run after loadCountryData, because setupPager passes countryData to StoreFragment. It
     * also wires search, the drawer toggles, the bottom sheet and the app bar listener.
     */
    void initViews() {
        searchView = (SearchView) findViewById(R.id.searchView);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.homeCoordinator);
        appBarLayout = (AppBarLayout) findViewById(R.id.homeAppbar);
        tabsHolder = (FrameLayout) findViewById(R.id.tabsHolder);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapseToolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        carouselView = (CarouselView) findViewById(R.id.homeCarouselView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationImage = (ImageView) findViewById(R.id.homeNavigationImg);
        searchEditText = (EditText) findViewById(R.id.searchEdtTxt);
        searchImage = (ImageView) findViewById(R.id.searchImgview);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 3 is above the two tabs built in setupPager, so both fragments stay alive
        // when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        dealDetailsSheet = (LinearLayout) findViewById(R.id.dealDetailsBottomSheet);
        // The sheet's own close button hides it; onBackPressed and openDealOrStore hide it too.
        dealDetailsSheet.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior != null)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // BottomSheetBehavior.from needs the sheet to be a CoordinatorLayout child with a bottom
        // sheet behavior. It starts hidden until showDealDetails expands it.
        bottomSheetBehavior = BottomSheetBehavior.from(dealDetailsSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyTabTypeface();
        searchEditText.setTypeface(BaseActivity.typeface);
        setupPager(viewPager);
        // Creates one tab per adapter page, titled with the adapter's titles. The tab typeface is
        // applied again by appBarOffsetListener whenever the bar reaches fully collapsed or fully
        // expanded.
        tabLayout.setupWithViewPager(viewPager);
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        // The activity itself is the click listener; see onClick below.
        navigationImage.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(navigationItemListener);

        // The search bar's menu button toggles the drawer the same way the navigation image does.
        searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                if (isDrawerOpen()) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });

        searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
            @Override
            public boolean onOpen() {
                return true;
            }

            @Override
            public boolean onClose() {
                return true;
            }
        });

        if (searchView != null) {
            searchView.setHint("Search..");
            searchView.setTextFont(BaseActivity.typeface);
            searchView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.secondaryText));
            searchView.setTextSize(20);
            searchView.setShouldClearOnClose(true);
            // Created here and passed to the adapter; searchStores later fills this same list.
            searchResults = new ArrayList<>();
            searchAdapter = new SearchAdapter(getApplicationContext(), this, searchResults);
            searchView.setAdapter(searchAdapter);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                // Every text change reruns the whole search over uniqueStores. Submitting does
                // nothing extra and returns false.
                @Override
                public boolean onQueryTextChange(String newText) {
                    searchStores(newText);
                    return false;
                }
            });
        }
    }

    /**
     * Anchored to coordinatorLayout. The action is attached only when setAction is true, so
     * callers may pass null actionText and listener otherwise, as the share flow does.
     */
    public void showSnackbar(CharSequence text, int duration, boolean setAction, CharSequence actionText, View.OnClickListener listener) {
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
        snackbar = Snackbar.make(coordinatorLayout, text, duration);
        if (setAction)
            snackbar.setAction(actionText, listener);
        snackbar.show();
    }

    /**
     * Does nothing when no snackbar exists or none is showing.
     */
    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
    }

    /**
     * Fills the bottom sheet and expands it. Title and subtitle are hidden when null or empty, and
     * the subtitle is rendered through toSpanned. With a coupon, the code is displayed upper-cased
     * but copied exactly as passed. Trace: "save10" shows as "SAVE10" while the clipboard gets
     * "save10". The button text tells the user which of the two flows applies.
     */
    public void showDealDetails(String dealTitle, String dealSubtitle, final String couponCode, final String url, String campaignName, String store) {
        CustomFontTextView txtTitle = (CustomFontTextView) dealDetailsSheet.findViewById(R.id.dealTitle);
        CustomFontTextView txtSubtitle = (CustomFontTextView) dealDetailsSheet.findViewById(R.id.dealDescription);
        CustomFontTextView txtCoupon = (CustomFontTextView) dealDetailsSheet.findViewById(R.id.dealCouponCode);
        CustomFontTextView txtButton = (CustomFontTextView) dealDetailsSheet.findViewById(R.id.getDealButton);

        if (dealTitle != null && dealTitle.length() > 0) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(dealTitle);
        } else {
            txtTitle.setVisibility(View.GONE);
        }
        if (dealSubtitle != null && dealSubtitle.length() > 0) {
            txtSubtitle.setVisibility(View.VISIBLE);
            txtSubtitle.setText(BaseActivity.toSpanned(dealSubtitle));
        } else {
            txtSubtitle.setVisibility(View.GONE);
        }

        if (couponCode != null && couponCode.length() > 0) {
            txtCoupon.setVisibility(View.VISIBLE);
            txtCoupon.setText(couponCode.toUpperCase());
            txtButton.setText("COPY CODE AND VISIT STORE");
        } else {
            txtButton.setText("ACTIVATE DEAL AND VISIT STORE");
            txtCoupon.setVisibility(View.GONE);
        }

        // setOnClickListener replaces the previous listener, so the button always acts on the deal
        // shown last.
        txtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (couponCode != null && couponCode.length() > 0) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("COUPON CODE", couponCode);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "Coupon code copied successfully!", Toast.LENGTH_LONG).show();
                }
                // Passes campaignName as name and store as storeID, with no title or icon, so the
                // share receiver gets null extras. openDealOrStore also hides this sheet.
                openDealOrStore(url, campaignName, store, null, null, true);
            }
        });

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Chooses one of three states from the offset. It is fully collapsed when the offset's
     * magnitude equals the total scroll range, fully expanded at 0, and otherwise somewhere in
     * between.
     */
    AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                // Collapsed
                tabLayout.getBackground().mutate().setAlpha(255);
                tabLayout.setTabTextColors(ContextCompat.getColorStateList(HomeActivity.this, R.color.white));
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(HomeActivity.this, R.color.white));
                applyTabTypeface();
            } else if (verticalOffset == 0) {
                // Expanded
                tabLayout.getBackground().mutate().setAlpha(0);
                tabLayout.setTabTextColors(ContextCompat.getColorStateList(HomeActivity.this, R.color.black));
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(HomeActivity.this, R.color.colorPrimaryDark));
                applyTabTypeface();
            } else {
                // Somewhere in between
                int toolbarHeight = toolbar.getMeasuredHeight();
                int appBarHeight = appBarLayout.getMeasuredHeight();

                // Gives the fraction of the scrollable height that is still visible. With appBar
                // 400, toolbar 100 and offset -150: (400-100-150)/(400-100) = 0.5, so the alpha
                // fades from 0 (expanded) to 255 (collapsed).
                float percentageScrolled = ((float) appBarHeight - toolbarHeight + verticalOffset) / ((float) appBarHeight - toolbarHeight);
                // Continuing the example: 0.5 × 255 = 127.5, which rounds to 128, so the alpha is
                // 255 − 128 = 127.
                tabLayout.getBackground().mutate().setAlpha(255 - Math.round(percentageScrolled * 255));
            }
        }
    };

    /**
     * Tries four sources in order: the cached file for countryCode, the asset for countryCode, the
     * cached default file, then the default asset. Any exception, whether a missing file, an I/O
     * error or a parse or null failure, moves on to the next source, and only the last failure is
     * logged. Cached files come first because fetchCountryData writes downloaded content there.
     */
    private void loadCountryData() {
        if (countryCode == null || countryCode.trim().length() <= 0)
            countryCode = DEFAULT_COUNTRY;

        try {
            InputStream inputStream = openFileInput(countryCode + ".json");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks and the lines are joined without separators. JSON
                // accepts this, since breaks between tokens are only whitespace.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                receiveString = stringBuilder.toString();

                Gson gson = new Gson();
                countryData = gson.fromJson(receiveString, CountryContent.class);
                // Gson returns null for empty input, and dereferencing that throws here. Control
                // then moves to the asset fallback instead of keeping an empty result.
                preferences.setImageBaseUrl(countryData.imageBaseUrl);

            }
        } catch (Exception fileError) {
            try {
                InputStream inputStream = getAssets().open(countryCode + ".json");
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                    inputStream.close();
                    receiveString = stringBuilder.toString();
                    Gson gson = new Gson();
                    countryData = gson.fromJson(receiveString, CountryContent.class);
                    preferences.setImageBaseUrl(countryData.imageBaseUrl);
                }
            } catch (Exception assetError) {
                try {
                    InputStream inputStream = openFileInput(DEFAULT_COUNTRY + ".json");
                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String receiveString = "";
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            stringBuilder.append(receiveString);
                        }
                        inputStream.close();
                        receiveString = stringBuilder.toString();
                        Gson gson = new Gson();
                        countryData = gson.fromJson(receiveString, CountryContent.class);
                        preferences.setImageBaseUrl(countryData.imageBaseUrl);
                    }
                } catch (Exception defaultFileError) {
                    try {
                        InputStream inputStream = getAssets().open(DEFAULT_COUNTRY + ".json");
                        if (inputStream != null) {
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String receiveString = "";
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((receiveString = bufferedReader.readLine()) != null) {
                                stringBuilder.append(receiveString);
                            }
                            inputStream.close();
                            receiveString = stringBuilder.toString();
                            Gson gson = new Gson();
                            countryData = gson.fromJson(receiveString, CountryContent.class);
                            preferences.setImageBaseUrl(countryData.imageBaseUrl);
                        }
                    } catch (Exception defaultAssetError) {
                        Crashlytics.logException(defaultAssetError);
                    }
                }
            }
        }
    }
    /**
     * Refreshes on every return to the screen, subject to the ten-minute throttle.
     */
    @Override
    public void onResume() {
        fetchCountryData();
        super.onResume();
    }

    /**
     * Throttles by comparing the current timestamp with the stored "countryDataLastFetch"; the log
     * reports the difference in seconds. Trace: last fetch at 1000 and now 1500 gives 500 < 600,
     * so it only logs; at 1700 the difference is 700, so a request is sent.
     */
    private void fetchCountryData() {
        int currentTimestamp = Utils.currentTimestamp();
        int lastFetch = new Preferences(context).getInstance().getIntValue("countryDataLastFetch");
        if (currentTimestamp - lastFetch < 10 * 60) {
            Logger.debug("Last fetch " + (currentTimestamp - lastFetch) + " secs ago - home");
        } else {
            // The request carries the country code, the same timestamp, and a signature built from
            // the context and that timestamp, so the timestamp and signature must match.
            retrofit2.Call<ResponseBody> apiCall = apiService.getCountryData(countryCode, currentTimestamp, Utils.buildSignature(getApplicationContext(), currentTimestamp));
            apiCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // An unsuccessful response has no body. The exception that follows is
                        // caught by the outer catch below and logged, and the in-memory data is
                        // left unchanged.
                        String jsonReponse = response.body().string();
                        CountryContent countryNewData = new Gson().fromJson(jsonReponse, CountryContent.class);

                        // Gson leaves an absent int field at 0, so a response without a version is
                        // ignored entirely.
                        if (countryNewData.version != 0) {
                            if (isVersionAllowed(countryNewData.version)) {
                                try {
                                    // Overwrites the cache so the next loadCountryData reads this
                                    // response first. The fetch timestamp is stored only after the
                                    // write succeeds, so a failed write lets the next call try
                                    // again while memory is still updated below.
                                    FileOutputStream outputStream = openFileOutput(countryCode + ".json", Context.MODE_PRIVATE);
                                    try {
                                        outputStream.write(jsonReponse.getBytes());
                                    } finally {
                                        outputStream.close();
                                    }
                                    new Preferences(context).getInstance().setIntValue("countryDataLastFetch", Utils.currentTimestamp());
                                } catch (Exception ex) {
                                    Crashlytics.logException(ex);
                                }
                                // The new data replaces the in-memory copy and the carousel is
                                // rebuilt. The tabs and uniqueStores built in onCreate keep the data
                                // they were made from.
                                countryData = countryNewData;
                                preferences.setImageBaseUrl(countryData.imageBaseUrl);
                                // Retrofit delivers callbacks on the Android main thread, which
                                // lets the carousel be rebuilt here directly.
                                setupCarousel();
                            } else {
                                Logger.debug("old file, not saved!");
                            }
                        }
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    Crashlytics.logException(t);
                }
            });
        }
    }

    /**
     * Accepts equal or higher versions. Trace: with current version 3, a new 3 or 4 is saved and
     * applied, while 2 is dropped.
     */
    private boolean isVersionAllowed(int version) {
        if (version >= countryData.version)
            return true;
        return false;
    }

    /**
     * Called at startup and after each accepted refresh, so the page count always follows the
     * current carouselItems size.
     */
    private void setupCarousel() {
        carouselView.setImageListener(carouselImageListener);
        carouselView.setPageCount(countryData.carouselItems.size());
        carouselView.setIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Builds two entries, DEALS at index 0 and STORES at index 1, then adds them in the order
     * getTabOrder gives. An index outside 0–1 throws, and the adapter is then cleared and refilled
     * in default order. Trace: an order of [1] adds only STORES, the count is 1, and the tab strip
     * is hidden; [1, 0] shows STORES first.
     */
    private void setupPager(ViewPager viewPager) {
        tabEntries = new ArrayList<>();

        tabEntries.add(new TabEntry(new DealsFragment(), "DEALS"));
        tabEntries.add(new TabEntry(StoreFragment.newInstance(countryData, countryCode), "STORES"));

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        List<Integer> order = getTabOrder();

        try {
            for (Integer i : order) {
                TabEntry tabEntry = tabEntries.get(i);
                pagerAdapter.addFragment(tabEntry.getFragment(), tabEntry.getTitle());
            }
        } catch (Exception ex) {
            pagerAdapter.clear();


            for (TabEntry tabEntry : tabEntries) {
                pagerAdapter.addFragment(tabEntry.getFragment(), tabEntry.getTitle());
            }
        }
        // A single page needs no tab strip, so its holder is removed from the layout.
        if (pagerAdapter.getCount() == 1)
            tabsHolder.setVisibility(View.GONE);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Pairs a fragment with its tab title so setupPager can pick entries by index in any order.
     */
    public class TabEntry {
        Fragment fragment;
        String title;

        TabEntry(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

        private Fragment getFragment() {
            return this.fragment;
        }

        private String getTitle() {
            return this.title;
        }
    }

    /**
     * Defaults to 0..n−1. The server's tabOrder is used only when its size is between 1 and the
     * number of entries. A null tabOrder throws inside the try and keeps the default. Index values
     * are not checked here; setupPager catches bad ones.
     */
    public List<Integer> getTabOrder() {
        List<Integer> tabOrder = new ArrayList<Integer>();
        int count = tabEntries.size();
        for (int i = 0; i < count; i++) {
            tabOrder.add(i);
        }

        try {
            if (countryData.tabOrder.size() <= tabEntries.size() && countryData.tabOrder.size() >= 1)
                tabOrder = countryData.tabOrder;
        } catch (Exception ex) {
        }

        return tabOrder;
    }

    /**
     * The helper is created in onCreate and released in onDestroy; the session is set by
     * onSessionCreated.
     */
    CustomTabsHelper customTabHelper;
    CustomTabsSession customTabsSession;

    /**
     * Logs a deal or store event depending on isDeal, hides the details sheet, then opens
     * campaignUrl in a Custom Tab styled like the carousel's, with instant apps disabled and a
     * share action whose receiver gets title and iconUrl.
     */
    public void openDealOrStore(final String campaignUrl, String name, String storeID, String title, String iconUrl, boolean isDeal) {
        if (isDeal)
            Answers.getInstance().logCustom(new CustomEvent("Deal Opened")
                    .putCustomAttribute("store", storeID)
                    .putCustomAttribute("url", campaignUrl)
                    .putCustomAttribute("source", "DealsTab")
            );
        else
            Answers.getInstance().logCustom(new CustomEvent("Store Opened")
                    .putCustomAttribute("store", storeID)
                    .putCustomAttribute("url", campaignUrl)
                    .putCustomAttribute("source", "StoresTab")
            );

        if (bottomSheetBehavior != null)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);
        // set toolbar colour and/or close button colour
        builder.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        builder.setShowTitle(true);
        builder.setInstantAppsEnabled(false);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share);

        Intent receiverIntent = new Intent(getApplicationContext(), ChromeTabReceiver.class);
        receiverIntent.putExtra("name", title);
        receiverIntent.putExtra("icon", iconUrl);

        // The same request code and flag as the carousel's, so opening either kind of link
        // replaces the other's pending share intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setActionButton(icon, "Share Link", pendingIntent, true);

        // build custom tabs intent
        CustomTabsIntent customTabsIntent = builder.build();

        CustomTabsHelper.openCustomTab(HomeActivity.this, customTabsIntent, Uri.parse(campaignUrl), new CustomTabsHelper.CustomTabsNavigationCallback() {
            @Override
            public void onNavigated(Activity activity, Uri uri) {
                Store deal = new Store();
                // The Store handed to the web view carries the original campaignUrl.
                deal.url = campaignUrl;
                Intent i = new Intent(getApplicationContext(), StoreWebViewActivity.class);
                i.putExtra("store", deal);
                startActivity(i);
            }
        });
    }

    /**
     * Handles three drawer items; any other id falls through and does nothing.
     */
    public void handleNavigationItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_item_4:
                Answers.getInstance().logCustom(new CustomEvent("App Share Initiated"));
                // Builds the app's store listing link with URL-encoded referrer parameters, then
                // tries to shorten it.
                final String appShareUrl = "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "&referrer=utm_source%3Dappshare%26utm_medium%3Dappshare%26utm_campaign%3Dappshare";
                URLShortener.shortUrl(appShareUrl, new URLShortener.LoadingCallback() {
                    @Override
                    public void startedLoading() {
                        // The indefinite snackbar stays until finishedLoading dismisses it.
                        showSnackbar("Generating share content.", Snackbar.LENGTH_INDEFINITE, false, null, null);
                    }

                    @Override
                    public void finishedLoading(String shortURL) {
                        dismissSnackbar();
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        String shareText = getResources().getString(R.string.app_share_text);
                        // A null short link falls back to the full listing link, so sharing still
                        // goes ahead.
                        if (shortURL != null) {
                            shareText += shortURL;
                        } else {
                            shareText += appShareUrl;
                        }
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(sendIntent, "Share Via"));
                    }
                });
                break;
            case R.id.navigation_item_6:
                Intent aboutIntent = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.navigation_item_7:
                Intent intent = new Intent(getApplicationContext(), TermsAndConditionActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Safe to call before initViews, since a null drawer counts as closed.
     */
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Only the navigation image is routed here; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeNavigationImg:
                if (isDrawerOpen()) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
        }
    }

    /**
     * Fragments report their scrolling view, and both the deals list and the scroll view expand
     * the app bar so the carousel comes back into view.
     */
    @Override
    public void onFragmentInteraction(View view) {
        switch (view.getId()) {
            case R.id.homeDealsRecyclerview:
                expandAppBar();
                break;
            case R.id.fragmentScrollView:
                expandAppBar();
                break;
        }
    }

    public void expandAppBar() {
        appBarLayout.setExpanded(true);
    }

    /**
     * Depends on the view tree TabLayout builds: child 0 holds one ViewGroup per tab. Each
     * TextView inside a tab gets the app typeface; other children are skipped.
     */
    private void applyTabTypeface() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(BaseActivity.typeface);
                }
            }
        }
    }

    public void init() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the Custom Tabs connection set up in onCreate.
        customTabHelper.release(this);
    }

    /**
     * Stores the session for later builders and passes it to the search adapter, so links opened
     * from search results use it as well.
     */
    @Override
    public void onSessionCreated(CustomTabsSession session) {
        customTabsSession = session;
        searchAdapter.setSession(session);
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open bottom sheet, whether expanded or collapsed; only when it is
        // already hidden does the activity handle back normally.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        else
            super.onBackPressed();
    }

    /**
     * Keeps the first store for each id and preserves the original order, comparing each store
     * against the kept list. Trace: ids [a, b, a, c] give [a, b, c].
     */
    public void filterUniqueStores() {
        boolean found;
        uniqueStores = new ArrayList<>();
        for (Store store : countryData.stores) {
            found = true;
            for (Store uniqueStore : uniqueStores) {
                if (uniqueStore.id.equals(store.id)) {
                    found = false;
                    break;
                }
            }
            if (found)
                uniqueStores.add(store);
        }
    }


    /**
     * Lowercases with the default locale and clears the adapter before refilling searchResults. An
     * empty query leaves the results empty. Title prefix matches are inserted at the front and
     * other substring matches appended. Trace with query "am" over Amazing, Camera, Amber:
     * [Amazing], then [Amazing, Camera], then [Amber, Amazing, Camera]. Because each prefix match
     * goes to index 0, prefix matches end up in reverse store order.
     */
    public void searchStores(String searchQuery) {
        searchQuery = searchQuery.toLowerCase(Locale.getDefault());
        searchAdapter.clearResults();
        if (searchQuery.length() > 0) {
            for (Store store : uniqueStores) {
                if (store.title.toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                    if (store.title.toLowerCase(Locale.getDefault()).startsWith(searchQuery))
                        searchResults.add(0, store);
                    else
                        searchResults.add(store);
                }
            }
        }
        searchAdapter.notifyResultsChanged();
    }

    /**
     * Increments and saves the launch counter on every call, and prompts when the new value is a
     * multiple of Constants.maxAttempts. With maxAttempts N, launches N, 2N, 3N and so on prompt.
     * A stored displayRate flag suppresses the prompt regardless of the counter.
     */
    public void checkRatingPrompt() {
        boolean displayRate = preferences.isDisplayRate();
        int counter = preferences.getDisplayRateCounter() + 1;
        preferences.setDisplayRateCounter(counter);
        if (counter % Constants.maxAttempts == 0) {
            showRatingPrompt = true;
        } else {
            showRatingPrompt = false;
        }
        if (displayRate) {
            showRatingPrompt = false;
        }
    }

    /**
     * Shows a full-width, untitled dialog with a star bar and three buttons. The layout parameters
     * are copied from the dialog window and applied after show, once the window is displayed, so
     * the full-width setting takes effect.
     */
    private void showRateDialog() {
        Answers.getInstance().logCustom(new CustomEvent("Rate Dialog Shown"));
        final Dialog dialog = new Dialog(HomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_add_review);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final ProperRatingBar ratingBar = (ProperRatingBar) dialog.findViewById(R.id.layout_add_review_rating_bar1);
        Button writeReview = (Button) dialog.findViewById(R.id.layout_add_review_button3);
        Button neverReview = (Button) dialog.findViewById(R.id.layout_add_review_button1);
        Button laterReview = (Button) dialog.findViewById(R.id.layout_add_review_button2);
        writeReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Rating Initiated")
                        .putCustomAttribute("stars", ratingBar.getRating())
                );
                // Only a rating stops future prompts; with no star selected the toast below shows.
                showRatingPrompt = false;
                if (ratingBar.getRating() > 0)
                    preferences.setDisplayRate(true);
                // Four or five stars open the store listing through the market scheme, falling
                // back to the web listing if no app handles it.
                if (ratingBar.getRating() == 5 || ratingBar.getRating() == 4) {
                    dialog.dismiss();
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException notFound) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                } else if (ratingBar.getRating() > 0) {
                    dialog.dismiss();

                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setType("plain/text");
                        // The feedback recipient depends on whether this build's package equals
                        // Constants.appPackage.
                        if (getPackageName().equals(Constants.appPackage)) {
                            sendIntent.setData(Uri.parse("mailto:support@store-one.example"));
                        } else {
                            sendIntent.setData(Uri.parse("mailto:support@store-two.example"));
                        }
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for ShopEasy - Rated " + ratingBar.getRating() + "/5");
                        sendIntent.setClassName("com.google.android.gm",
                                "com.google.android.gm.ComposeActivityGmail");
                        startActivity(sendIntent);
                    } catch (Exception exception) {
                        Crashlytics.logException(exception);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Rating not selected", Toast.LENGTH_SHORT).show();
                }
            }
        });
        neverReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Never Rate Clicked"));
                // Setting displayRate makes checkRatingPrompt suppress every later prompt.
                preferences.setDisplayRate(true);
                dialog.dismiss();
                showRatingPrompt = false;
            }
        });
        laterReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("Not Now Rate Clicked"));
                // Instead of stopping prompts, resets the stored rating state through Preferences
                // and lets the counter keep running.
                preferences.resetDisplayRate();
                dialog.dismiss();
                showRatingPrompt = false;
            }
        });
        // Covers dismissal by back press or outside touch too, so the flag is always cleared when
        // the dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showRatingPrompt = false;
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(wmlp);

    }
}
