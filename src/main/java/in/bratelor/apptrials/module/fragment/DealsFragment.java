/*
 * Shows a paged, pull-to-refresh list of deals in a RecyclerView. The list starts from a JSON file
 * in app storage, or a bundled asset, and is then replaced by page 1 from the API. Scrolling to
 * the end, or tapping the trailing marker row, calls fetchPage, which appends the next page and
 * advances the page counter. fetchDeals reloads page 1, caches the raw JSON to a file and records
 * the fetch time, so later unforced calls within 100 seconds do nothing. dealList is the adapter's
 * backing list: the deals followed by a marker Deal typed "loadmore" or "reload", and each path
 * that rewrites it removes or re-adds that marker.
 */
package in.bratelor.apptrials.module.fragment;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import retrofit2.Response;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import in.bratelor.apptrials.R;
import in.bratelor.apptrials.module.b.DealsAdapter;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.c.Logger;
import in.bratelor.apptrials.module.c.Preferences;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.e.DealsItemListener;
import in.bratelor.apptrials.module.f.Deal;
import in.bratelor.apptrials.module.f.DealList;
import in.bratelor.apptrials.module.listener.OnFragmentInteractionListener;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Passed to DealsAdapter as its DealsItemListener, so a tap on the marker row reaches
 * onRetryRequested.
 */
public class DealsFragment extends Fragment implements DealsItemListener {

    private OnFragmentInteractionListener listener;
    // false while a page request is running or once the last page was loaded
    public boolean hasMorePages = true;
    /**
     * Reset to defaultCountry in bindViews, and whenever it is null or empty before a request; it
     * is sent with every deals request and names the cache file that fetchDeals writes.
     */
    public String countryCode;
    private Context context;
    private Activity activity;
    /**
     * Holds the most recently parsed DealList, from the arguments, the local file or a response;
     * each parse overwrites it, so after a page load it holds only that page.
     */
    private DealList deals;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private DealsAdapter adapter;
    /**
     * Shared with the adapter; each change here is followed by notifyDataSetChanged.
     */
    private List<Deal> dealList;
    /**
     * Next page for fetchPage; it starts at 2 because fetchDeals always requests page 1, grows by
     * one after each parsed page, and is set back to 2 whenever page 1 replaces the list.
     */
    int page = 2;
    /**
     * Stays null until setupList runs, so onResume treats it as the sign that the list exists.
     */
    LinearLayoutManager layoutManager;
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Sent unchanged with every request; they are empty by default and nothing in this class sets
     * them.
     */
    String filterType = "", filterValue = "", sortOrder = "";
    public static String defaultCountry = "in";

    public DealsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deals = (DealList) getArguments().getSerializable("deals");
            for (Deal deal : deals.items) {
                // The 1000L literal makes the seconds-to-milliseconds product a long even if
                // createdAt is an int; 1,500,000,000 s becomes 1,500,000,000,000 ms, which is
                // beyond the int range.
                deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before bindViews so that stored deals, when readable, replace the argument deals
        // before they are copied into dealList; if both reads fail, the argument deals stay.
        loadLocalDeals();
        bindViews(view);
        // Needs the views and dealList from bindViews.
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (layoutManager != null) {
            // showReload=true means a successful response replaces the list only while two or
            // fewer rows are laid out, and forceFetch=false keeps the 100-second limit.
            fetchDeals(true, false);
        }
    }

    private void bindViews(View view) {
        countryCode = defaultCountry;
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        recyclerView = (RecyclerView) view.findViewById(R.id.homeDealsRecyclerview);
        dealList = new ArrayList<>();
        if (deals != null) {
            dealList.addAll(deals.items);
        }
    }

    private void setupList() {
        Deal loadmore = new Deal();
        loadmore.type = "loadmore";
        // The marker is added last so that the adapter draws it as the footer row after the deals.
        dealList.add(loadmore);
        adapter = new DealsAdapter(context, activity, this, dealList);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of dy since the listener was added, positive downward.
            int scrolled;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled += dy;
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    // With 30 deals plus the marker, first visible 25 and 6 visible gives 31 >=
                    // 31, so the next page is requested; the flag is cleared first so that later
                    // scroll events don't request it again.
                    if (hasMorePages && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        hasMorePages = false;
                        fetchPage(page);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // An idle list with a zero total reports to the host only when it rests at the top.
                if (scrolled == 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    listener.onFragmentInteraction(recyclerView);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh shows the cached deals at once, then forces a page-1 request that
                // skips the time limit; with showReload=false its response always replaces the
                // list.
                dealList.clear();
                loadLocalDeals();
                dealList.addAll(deals.items);
                Deal loadmore = new Deal();
                loadmore.type = "loadmore";
                dealList.add(loadmore);
                adapter.notifyDataSetChanged();
                fetchDeals(false, true);
                // Safe to set after the call because the request is asynchronous; a successful
                // page-1 response sets it to 2 again.
                page = 2;
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        // First load; this call is skipped if the last saved fetch was under 100 seconds ago.
        fetchDeals(false, false);
    }

    /**
     * Reads deals.in.json from private storage, joining its lines without separators, and parses
     * it. Any exception, whether opening or parsing, falls back to the asset with the same name;
     * if that also fails, deals keeps its previous value.
     */
    private void loadLocalDeals() {
        try {
            InputStream inputStream = context.openFileInput("deals.in.json");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                String ret = stringBuilder.toString();
                Gson gson = new Gson();
                deals = gson.fromJson(ret, DealList.class);
                for (Deal deal : deals.items) {
                    // Relative times such as "5 minutes ago" are computed against the current
                    // clock at load time and are not updated later.
                    deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                }
            }
        } catch (Exception e) {
            Logger.debug("exception local data : " + e.getMessage());
            try {
                InputStream inputStream = context.getAssets().open("deals.in.json");
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                    inputStream.close();
                    String ret = stringBuilder.toString();
                    Gson gson = new Gson();
                    deals = gson.fromJson(ret, DealList.class);
                    for (Deal deal : deals.items) {
                        deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    }
                }
            } catch (Exception e1) {
                Logger.logException(e1);
            }
        }
    }

    /**
     * The parameter hides the page field, so the callback refers to the field as
     * DealsFragment.this.page.
     */
    private void fetchPage(int page) {
        if (countryCode == null || countryCode.length() <= 0) {
            countryCode = defaultCountry;
        }
        int timestamp = Utils.currentTimestamp();
        // The signature is built from the same timestamp that is sent as a parameter.
        BaseActivity.apiService.getDeals(countryCode, page, timestamp, Utils.buildSignature(context, timestamp), filterType, filterValue, sortOrder).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for an unsuccessful HTTP status, so such a
                    // response throws here and takes the catch path.
                    String json = response.body().string();
                    Gson gson = new Gson();
                    deals = gson.fromJson(json, DealList.class);
                    // Drops the trailing marker before the new deals are appended, so that a
                    // marker added below stays last.
                    dealList.remove(dealList.size() - 1);
                    adapter.notifyDataSetChanged();
                    dealList.addAll(deals.items);
                    for (Deal deal : deals.items) {
                        deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                    }

                    // A page with fewer than 30 deals is treated as the last one: no marker is
                    // added and hasMorePages stays false, so scrolling stops requesting. With
                    // exactly 30, one more request is made even if it returns none.
                    if (deals.items.size() < 30) {
                        hasMorePages = false;
                    } else {
                        hasMorePages = true;
                        Deal loadmore = new Deal();
                        loadmore.type = "loadmore";
                        dealList.add(loadmore);
                    }
                    adapter.notifyDataSetChanged();
                    DealsFragment.this.page++;
                } catch (Exception e) {
                    // On a bad response, the placeholder becomes a "reload" row and paging is
                    // re-enabled, so tapping it calls onRetryRequested and retries the same page.
                    // The placeholder is removed unless that happened before the failure.
                    swipeRefreshLayout.setRefreshing(false);
                    hasMorePages = true;
                    if (!dealList.isEmpty() && adapter.getItemViewType(dealList.size() - 1) != 1) {
                        dealList.remove(dealList.size() - 1);
                    }
                    Deal reload = new Deal();
                    reload.type = "reload";
                    dealList.add(reload);
                    adapter.notifyDataSetChanged();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                hasMorePages = true;
                // Replaces the last row, normally the "loadmore" marker, with a "reload" row; page
                // is not advanced and hasMorePages is true, so a retry asks for the same page.
                dealList.remove(dealList.size() - 1);
                Deal reload = new Deal();
                reload.type = "reload";
                dealList.add(reload);
                adapter.notifyDataSetChanged();
                Crashlytics.logException(t);
            }
        });
    }

    /**
     * Requests page 1. forceFetch skips the time limit, and showReload limits replacement to a
     * list with two or fewer laid-out rows.
     */
    private void fetchDeals(final boolean showReload, boolean forceFetch) {
        if (countryCode == null || countryCode.length() <= 0) {
            countryCode = defaultCountry;
        }
        int timestamp = Utils.currentTimestamp();
        if (!forceFetch) {
            Preferences pref = new Preferences(context).getInstance();
            int fetchTime = pref.getIntValue("dealsLastFetch");
            int secondsSinceFetch = timestamp - fetchTime;
            // Example: a fetch saved at 1000 with now at 1060 gives 60, so the call returns; at
            // 1100 the difference is 100 and the request goes ahead.
            if (secondsSinceFetch < 100) {
                Logger.debug("Last fetch " + secondsSinceFetch + " secs ago - deals");
                return;
            }
        }
        BaseActivity.apiService.getDeals(countryCode, 1, timestamp, Utils.buildSignature(context, timestamp), filterType, filterValue, sortOrder)
                .enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String json = response.body().string();
                            Logger.debug(json);
                            Gson gson = new Gson();
                            deals = gson.fromJson(json, DealList.class);
                            for (Deal deal : deals.items) {
                                deal.relativeTime = DateUtils.getRelativeTimeSpanString(deal.createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                            }
                            try {
                                // For countryCode "in" this is the same deals.in.json that
                                // loadLocalDeals reads.
                                FileOutputStream fileOutputStream = context.openFileOutput("deals." + countryCode + ".json", Context.MODE_PRIVATE);
                                try {
                                    fileOutputStream.write(json.getBytes());
                                } finally {
                                    fileOutputStream.close();
                                }
                                Logger.debug("saved file" + deals.items.size());
                                // The fetch time is stored only after the file is written, so a
                                // failed request or save doesn't start the 100-second limit; a
                                // save failure is logged and the list still updates.
                                new Preferences(context).getInstance()
                                        .setIntValue("dealsLastFetch", Utils.currentTimestamp());
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                            if (showReload) {
                                // When more than two rows are laid out, the response is cached but
                                // the list, spinner and paging state are left as they are.
                                if (layoutManager != null && layoutManager.getChildCount() <= 2) {
                                    dealList.clear();
                                    dealList.addAll(deals.items);
                                    Deal loadmore = new Deal();
                                    loadmore.type = "loadmore";
                                    dealList.add(loadmore);
                                    adapter.notifyDataSetChanged();
                                    swipeRefreshLayout.setRefreshing(false);
                                    hasMorePages = true;
                                    page = 2;
                                }
                            } else {
                                dealList.clear();
                                dealList.addAll(deals.items);
                                Deal loadmore = new Deal();
                                loadmore.type = "loadmore";
                                dealList.add(loadmore);
                                adapter.notifyDataSetChanged();
                                swipeRefreshLayout.setRefreshing(false);
                                hasMorePages = true;
                                page = 2;
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            // A parse failure keeps the current list and only stops the refresh
                            // spinner.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                        Crashlytics.logException(t);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener and is also cast to Activity, so context and
        // activity are the same object.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            this.context = context;
            this.activity = (Activity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRetryRequested(View view, String type, int position) {
        // Like a scroll, clears the flag, so no second request starts while this one runs.
        if (hasMorePages) {
            hasMorePages = false;
            fetchPage(page);
        }
    }
}
