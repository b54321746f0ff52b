/*
 * Shows a paged list of deals fetched from the API, narrowed by store, category and type IDs from
 * the launching intent. onCreate turns the extras into comma-separated filter strings, initViews
 * seeds the list with a "loadmore" placeholder row, and setupRecyclerView requests page 1 and asks
 * for the next page when a downward scroll reaches the end. Each response swaps the trailing
 * placeholder for the new deals plus, after a full page, a fresh placeholder; a failure leaves a
 * "reload" row instead. showDealDetails fills a bottom sheet, and openDealPage opens a deal's URL
 * in a Custom Tab.
 */
package in.bratelor.apptrials;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Callback;
import retrofit2.Response;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;

import in.bratelor.apptrials.module.customtabs.CustomTabsConnection;
import in.bratelor.apptrials.module.customtabs.CustomTabsHelper;
import in.bratelor.apptrials.module.b.DealsAdapter;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.e.DealsItemListener;
import in.bratelor.apptrials.module.f.Deal;
import in.bratelor.apptrials.module.f.DealList;
import in.bratelor.apptrials.module.model.Store;

import java.util.ArrayList;
import java.util.List;

public class DealsListActivity extends BaseActivity implements CustomTabsHelper.CustomTabsListener, DealsItemListener {

    Toolbar toolbar;

    private RecyclerView dealsRecyclerView;
    private DealsAdapter adapter;
    /**
     * Backing list handed to the adapter. While another page may come, its last element is a
     * placeholder Deal of type "loadmore"; after a failed load it is a "reload" Deal. Both
     * outcomes of a successful response begin by dropping the last element, so this trailing row
     * has to be in place whenever a request starts.
     */
    private List<Deal> deals;
    /**
     * Most recent parsed page; replaced by each successful response and read only inside
     * onResponse.
     */
    private DealList response;

    private TextView titleView;
    private TextView emptyView;

    CoordinatorLayout coordinatorLayout;
    Snackbar snackbar;

    BottomSheetBehavior bottomSheetBehavior;
    LinearLayout bottomSheet;

    CustomTabsHelper customTabsHelper;
    CustomTabsSession session;
    Context context;

    /**
     * Layout snapshots taken on each downward scroll and used only for the end-of-list test in the
     * scroll listener.
     */
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;

    /**
     * Static, so shared across instances; every deals request sends it as the country.
     */
    public static String countryCode = "in";

    /**
     * Static, so its value is shared by every instance of this activity in the process. It is
     * cleared before each scroll-triggered or retry request, which keeps a second request from
     * starting while one runs, and after a short page; a full page or any failure sets it back to
     * true.
     */
    public static boolean hasMorePages = true;

    /**
     * Next page to request. It starts at 1 and rises only after a page is parsed, so after a
     * failure a retry asks for the same number again.
     */
    int page = 1;
    public String country;

    /**
     * Comma-separated ID lists sent with every request and built by appendFilter; an empty string
     * adds no filter of that kind.
     */
    public String storeIds = "";
    public String categoryIds = "";

    public String typeFilter = "";

    public List<Store> stores;
    public List<String> typeList;
    public List<Store> categories;
    public Store selectedStore;

    /**
     * Either "all", meaning filter lists came in the extras, or the kind of a single filter, taken
     * from the "type" extra.
     */
    public String dealType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_list);

        country = countryCode;
        context = this;
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        Bundle bundle = getIntent().getExtras();

        if ( bundle != null ){

            dealType = bundle.getString("type", null);

            // In "all" mode the three serialized lists are all expected in the extras; each
            // contributes its IDs to the matching filter string.
            if ( dealType.equals("all")){
                categories = (List<Store>) bundle.getSerializable("categoriesIdsList");
                stores = (List<Store>) bundle.getSerializable("storeIdsList");
                typeList = (List<String>) bundle.getSerializable("typesList");

                // Each list is flattened into a comma-separated string, e.g. categories with ids
                // "3" and "8" make categoryIds "3,8".
                appendFilters("categoryId", categories);
                appendFilters("storeId", stores);

                for ( String type: typeList )
                {
                    appendFilter("type", type);
                }
            }
            else
            {
                selectedStore = (Store) bundle.getSerializable("data");

                // The type string is used directly as the filter kind, so it takes effect only
                // when it is "storeId", "categoryId" or "type"; selectedStore also supplies the
                // screen title later.
                appendFilter(dealType, selectedStore.id);
            }
        }

        // The Custom Tabs session reaches this activity later through onSessionCreated; until then
        // session stays null and openDealPage passes null to its builder.
        customTabsHelper = new CustomTabsHelper();
        customTabsHelper.setup(this, new CustomTabsConnection(getApplicationContext()));
        customTabsHelper.setActivity(this);

        // initViews must run before setupRecyclerView, which uses the title view, the seeded deals
        // list and the RecyclerView that initViews finds.
        initViews();

        setupRecyclerView();
    }

    private void initViews()
    {

        toolbar = (Toolbar) findViewById(R.id.dealsListtoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        bottomSheet = (LinearLayout) findViewById(R.id.dealDetailsBottomSheet);

        // The close button hides the sheet; back does the same while the sheet is open.
        ImageView closeBtn = (ImageView) bottomSheet.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( bottomSheetBehavior != null ) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden; only showDealDetails expands it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        titleView = (TextView) findViewById(R.id.dealsListTitle);

        dealsRecyclerView = (RecyclerView) findViewById(R.id.dealListRecyclerview);
        emptyView = (TextView) findViewById(R.id.dealsListtextview1);

        // Seeded with one "loadmore" placeholder so a loading row shows until page 1 arrives; the
        // first response removes it before adding deals.
        deals = new ArrayList<>();

        Deal deal = new Deal();
        deal.type = "loadmore";
        deals.add(deal);

        // typeface comes from BaseActivity.
        titleView.setTypeface(typeface);
        emptyView.setTypeface(typeface);

    }

    private void setupRecyclerView() {

        // Outside "all" mode the title uses the store from the "data" extra, e.g. a store named
        // "Shoes" gives "Shoes Deals".
        if ( !dealType.equals("all") )
        {
            titleView.setText(selectedStore.name+" Deals");
        }
        else
        {
            titleView.setText("Deals");
        }

        // loadDeals edits deals in place and then calls notifyDataSetChanged on this adapter.
        adapter = new DealsAdapter(getApplicationContext(), this, this, deals);
        dealsRecyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dealsRecyclerView.setLayoutManager(layoutManager);

        // The first page is requested at once; later pages come only from the scroll listener or a
        // retry.
        loadDeals(page);

        dealsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int scrolledY = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolledY += dy;

                // Only downward scrolls can trigger loading; upward scrolls and a dy of 0 are
                // ignored.
                if(dy > 0) //check for scroll down
                {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if(hasMorePages)
                    {
                        // The end is reached when the rows up to the last visible one cover the
                        // whole count, placeholder included; e.g. first visible 26 with 5 visible
                        // rows against 31 items gives 31 >= 31, so the next page loads.
                        if ( (firstVisibleItem + visibleItemCount) >= totalItemCount)
                        {
                            // Cleared before requesting so the scroll events that follow cannot
                            // request the same page again while this request runs.
                            hasMorePages = false;
                            Log.v("LSTITEM","Last Item Wow !");

                            loadDeals(page);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (scrolledY == 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {

                }
            }
        });

    }

    private void loadDeals(final int pageNumber){

        // Each request carries a fresh timestamp and a signature that Utils builds from it.
        int timestamp = Utils.currentTimestamp();

        // The call is queued asynchronously; deals, page and hasMorePages change only inside the
        // callbacks below.
        apiService.getDeals(countryCode, pageNumber, timestamp, Utils.buildSignature(getApplicationContext(), timestamp), storeIds, categoryIds, typeFilter)

                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {

                            // If the body is null, as for an unsuccessful HTTP status, this line
                            // throws and the catch block handles it as a failed load; JSON parsing
                            // errors land there too.
                            String jsonresponse = response.body().string();

                            Gson gson = new Gson();
                            DealsListActivity.this.response = gson.fromJson(jsonresponse, DealList.class);

                            //Remove the trailing "loadmore" item
                            deals.remove(deals.size()-1);
                            adapter.notifyDataSetChanged();

                            //Add returned data
                            deals.addAll(DealsListActivity.this.response.items);

                            // The loop runs after addAll but still updates the listed deals, since
                            // both hold the same Deal objects. createdAt is in seconds, hence the
                            // multiplication by 1000; a deal created 3600 seconds ago gets a span
                            // like "1 hour ago".
                            for ( Deal deal: DealsListActivity.this.response.items ){
                                deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                            }

                            // The empty message shows only when no rows exist at all, e.g. when
                            // the first page returns no deals, since a short page adds no
                            // placeholder.
                            if ( deals.size() == 0 ){
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                emptyView.setVisibility(View.GONE);
                            }

                            // 30 is taken as the page size: fewer items ends paging with no
                            // trailing row, while exactly 30 re-adds the placeholder and allows
                            // one more request, which may then return 0 items and end paging.
                            if ( DealsListActivity.this.response.items.size() < 30 ){
                                hasMorePages = false;
                            }
                            else
                            {
                                hasMorePages = true;

                                //Add "loadmore" item
                                Deal deal = new Deal();
                                deal.type = "loadmore";
                                deals.add(deal);
                            }

                            adapter.notifyDataSetChanged();

                            // Reached only when nothing above threw, so a failed parse does not
                            // skip a page.
                            page++;

                        } catch (Exception e) {

                            // Set back so onRetryRequested's guard lets the reload row start a new
                            // request.
                            hasMorePages = true;

                            //Remove the trailing "loadmore" item, unless it went before the failure
                            if ( !deals.isEmpty() && adapter.getItemViewType(deals.size()-1) != 1 ) {
                                deals.remove(deals.size()-1);
                            }

                            //Add Reload Button
                            Deal deal = new Deal();
                            // The reload row becomes the last element; retries come back through
                            // onRetryRequested.
                            deal.type = "reload";
                            deals.add(deal);

                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

                        // Network-level failures arrive here; as in the catch above, the flag is
                        // reset so a retry is allowed.
                        hasMorePages = true;

                        //Remove the trailing "loadmore" item
                        deals.remove(deals.size()-1);

                        //Add Reload Button
                        Deal deal = new Deal();
                        deal.type = "reload";
                        deals.add(deal);

                        adapter.notifyDataSetChanged();

                    }
                });
    }

    /**
     * Appends one value to the comma-separated string for filterType, adding a comma only when
     * that string is non-empty; e.g. "7" then "12" under "categoryId" give "7,12". Other filter
     * kinds are ignored, and duplicate values are kept.
     */
    public void appendFilter(String filterType, String values){

        if ( filterType.equals("storeId")) {

            if (storeIds.equals("")) {
                storeIds = storeIds + values;
            } else {
                storeIds = storeIds + "," + values;
            }
        }
        else if ( filterType.equals("categoryId") )
        {

            if (categoryIds.equals("")) {
                categoryIds = categoryIds + values;
            } else {
                categoryIds = categoryIds + "," + values;
            }

        }
        else if ( filterType.equals("type") )
        {

            if (typeFilter.equals("")) {
                typeFilter = typeFilter + values;
            } else {
                typeFilter = typeFilter + "," + values;
            }

        }

    }

    /**
     * Appends each store's id under filterType; the list must not be null.
     */
    public void appendFilters(String filterType, List<Store> storesList){

        for ( Store store: storesList ){
            appendFilter(filterType, store.id);
        }
    }

    /**
     * Retries whatever page is current, which after a failure is the page that failed. Like a
     * scroll, it clears hasMorePages, so no second request starts while this one runs.
     */
    @Override
    public void onRetryRequested(View view, String source, int position) {
        if ( hasMorePages ) {
            hasMorePages = false;
            loadDeals(page);
        }
    }

    /**
     * Every menu item, including the toolbar's up arrow, goes through onBackPressed, so an open
     * bottom sheet is closed before the activity is left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    public void openDealPage(final String url, final String title, final String store, final String advertName, final String advertLogo){

        // Each opened deal is logged as an analytics event with its store, URL and this screen as
        // the source.
        Answers.getInstance().logCustom(new CustomEvent("Deal Opened").putCustomAttribute("store", store).putCustomAttribute("url", url).putCustomAttribute("source", "StoreDealsPage"));

        if ( bottomSheetBehavior != null ){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // session may still be null if onSessionCreated has not run yet.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        builder.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary) );
        builder.setSecondaryToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark) );
        builder.setShowTitle(true);
        builder.setInstantAppsEnabled(false);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share);

        // The share action broadcasts to ChromeTabReceiver with the advert name and logo as
        // extras; calls from showDealDetails pass null for both.
        Intent intent = new Intent(getApplicationContext(), ChromeTabReceiver.class);
        intent.putExtra("name", advertName);
        intent.putExtra("icon", advertLogo);

        // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the earlier PendingIntent
        // and replaces it, so the share button carries the latest deal's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setActionButton(icon, "Share Link", pendingIntent, true);

        // When CustomTabsHelper invokes this callback, the URL opens in StoreWebViewActivity
        // inside the app.
        CustomTabsHelper.openCustomTab(this, builder.build(), Uri.parse(url), new CustomTabsHelper.CustomTabsNavigationCallback(){
            @Override
            public void onNavigated(Activity caller, Uri uri) {

                // Only url is set, so StoreWebViewActivity keeps its layout title, since
                // store.title is null.
                Store storePage = new Store();
                storePage.url = url;

                Intent intent = new Intent(getApplicationContext(), StoreWebViewActivity.class);
                intent.putExtra("store", storePage);

                DealsListActivity.this.startActivity(intent);
            }
        });

    }

    /**
     * Fills the bottom sheet with one deal and expands it. A null or empty title, description or
     * coupon hides its view, and the button text and action depend on whether a coupon exists.
     */
    public void showDealDetails(String dealTitle, String dealDesc, final String couponCode, final String url, final String title, final String store) {

        CustomFontTextView titleView = (CustomFontTextView) bottomSheet.findViewById(R.id.dealTitle);
        CustomFontTextView descView = (CustomFontTextView) bottomSheet.findViewById(R.id.dealDescription);

        CustomFontTextView couponCodeView = (CustomFontTextView) bottomSheet.findViewById(R.id.dealCouponCode);
        CustomFontTextView actionButton = (CustomFontTextView) bottomSheet.findViewById(R.id.getDealButton);

            if (dealTitle != null && dealTitle.length() > 0) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(dealTitle);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (dealDesc != null && dealDesc.length() > 0) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(toSpanned(dealDesc));
            } else {
                descView.setVisibility(View.GONE);
            }

            if (couponCode != null && couponCode.length() > 0) {

                couponCodeView.setVisibility(View.VISIBLE);
                // Shown in upper case, while the clipboard below gets the code as given, e.g.
                // "save10" displays as "SAVE10" and copies as "save10".
                couponCodeView.setText(couponCode.toUpperCase());

                actionButton.setText("COPY CODE AND VISIT STORE");


            } else {
                couponCodeView.setVisibility(View.GONE);

                actionButton.setText("ACTIVATE DEAL AND VISIT STORE");
            }

            // A new listener replaces the previous one on each call, so the button acts on the
            // deal currently shown.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (couponCode != null && couponCode.length() > 0) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("COUPON CODE", couponCode);
                        clipboard.setPrimaryClip(clip);

                        Toast toast = Toast.makeText(context, "Coupon code copied successfully!", Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // The deal page opens with or without a coupon; advert name and logo go as
                    // null.
                    openDealPage(url, title, store, null, null);
                }
            });


        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Custom Tabs connection set up in onCreate.
        customTabsHelper.release(this);
    }

    @Override
    public void onSessionCreated(CustomTabsSession session) {
        // Kept for openDealPage's builder; until this runs, session is null.
        this.session = session;
    }

    public void init() {

    }

    @Override
    public void onBackPressed(){
        // While the sheet is open, back only hides it; a second back leaves the activity.
        if ( bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dismisses any visible snackbar first, so at most one shows at a time, and the field holds
     * the latest.
     */
    public void showSnackbar(CharSequence message, int length, boolean hasAction, CharSequence actionMessage, View.OnClickListener actionListener){

        if ( snackbar != null && snackbar.isShown() ) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(coordinatorLayout, message, length);

        if ( hasAction )
        {
            snackbar.setAction(actionMessage, actionListener);
        }

        snackbar.show();

    }

    public void dismissSnackbar(){
        // Does nothing when no snackbar has been made or it is already gone.
        if ( snackbar != null && snackbar.isShown() ) {
            snackbar.dismiss();
        }
    }

}
