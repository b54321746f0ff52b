/*
 * RecyclerView adapter that binds each Store in a list shared with its caller to a row showing the
 * store's title. A tap builds a custom tabs intent, with the session if one was set, and opens the
 * store url through CustomTabsHelper. When no browser offers custom tabs, CustomTabsHelper falls
 * back to StoreWebViewActivity. The caller empties the list with clearResults, refills it, then
 * calls notifyResultsChanged.
 */
package in.bratelor.apptrials.module.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bratelor.apptrials.R;
import in.bratelor.apptrials.StoreWebViewActivity;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.customtabs.CustomTabsHelper;
import in.bratelor.apptrials.module.model.Store;

import java.util.List;

/**
 * Search results over the list that HomeActivity.searchStores fills; a tap opens the store's url.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ResultViewHolder> {
    private Context context;
    private Activity activity;
    /**
     * Held by reference, so the caller's changes to this list are what the adapter shows after a
     * notify.
     */
    private List<Store> results;
    private CustomTabsSession session;

    public SearchAdapter(Context context, Activity activity, List<Store> results) {
        this.context = context;
        this.activity = activity;
        this.results = results;
    }

    /**
     * Clears the shared list without notifying; until notifyResultsChanged runs, the adapter's
     * count and the shown rows can differ.
     */
    public void clearResults() {
        results.clear();
    }

    public void notifyResultsChanged() {
        notifyDataSetChanged();
    }

    /**
     * Until this is called, session stays null and each tap builds its intent without a session.
     */
    public void setSession(CustomTabsSession session) {
        this.session = session;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.template_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        // Final so the click listener below can capture the store at this position.
        final Store store = results.get(position);
        holder.titleText.setText(store.title);
        holder.titleText.setTypeface(BaseActivity.typeface);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                        .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .build();
                // The callback's activity parameter, not the adapter's field, starts the fallback
                // screen.
                CustomTabsHelper.openCustomTab(activity, customTabsIntent, Uri.parse(store.url), new CustomTabsHelper.CustomTabsNavigationCallback() {
                    @Override
                    public void onNavigated(Activity activity, Uri uri) {
                        Intent intent = new Intent(context, StoreWebViewActivity.class);
                        intent.putExtra("store", store);
                        activity.startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        ResultViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.searchResultTitle);
        }
    }
}
