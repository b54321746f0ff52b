/*
 * Feeds a RecyclerView from a shared list of Deal objects, where each item's type string picks one
 * of three row kinds: a deal card, a loading spinner or a tap-to-retry row. getItemViewType maps
 * the type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills
 * deal cards and wires their clicks. A deal tap either hands the deal to the host's details view
 * or goes through openDeal, which sends a signed tracking call and then navigates. A share tap
 * shortens the URL and opens a share chooser. Only a HomeActivity or DealsListActivity host gets
 * snackbars, details and navigation, and a retry tap edits the list in place before calling the
 * listener.
 */
package in.bratelor.apptrials.module.b;

import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Response;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import in.bratelor.apptrials.CustomFontTextView;
import in.bratelor.apptrials.DealsListActivity;
import in.bratelor.apptrials.HomeActivity;
import in.bratelor.apptrials.R;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.e.DealsItemListener;
import in.bratelor.apptrials.module.f.Deal;

import java.util.List;

import pddstudio.urlshortener.URLShortener;

public class DealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the caller and this adapter work on the same list; the
     * retry click below removes and adds entries in it directly.
     */
    private List<Deal> deals;
    /**
     * Used for Picasso, the font assets, the signature's package name and starting the share
     * chooser.
     */
    private Context context;
    /**
     * The host screen; its runtime class decides which showSnackbar, showDealDetails and
     * navigation methods get called.
     */
    private Activity activity;
    /**
     * Told when a retry row is tapped, after the list already shows a loading row in its place.
     */
    private DealsItemListener callback;

    public DealsAdapter(Context context, Activity activity, DealsItemListener callback, List<Deal> deals) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
        this.deals = deals;
    }

    // 3 = reload row, 2 = loading row, 1 = deal row
    @Override
    public int getItemViewType(int position) {
        // A null type throws here; any type other than the two placeholder strings, including an
        // empty one, is treated as a deal row.
        return deals.get(position).type.equals("reload") ? 3 : deals.get(position).type.equals("loadmore") ? 2 : 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.template_progressbar, parent, false);

            holder = new ProgressViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.template_home_deals, parent, false);

            holder = new DealViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.template_reload_item, parent, false);

            holder = new ReloadViewHolder(v);
        } else {
            // Only reachable if getItemViewType returns a value outside 1 to 3.
            throw new RuntimeException("there is no type that matches the type" + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, int position) {
        if (holderView instanceof DealViewHolder) {
            final DealViewHolder holder = (DealViewHolder) holderView;

            // Each field is read from the list at getAdapterPosition, the holder's current place,
            // rather than the position argument; the title is HTML and goes through toSpanned so
            // its markup renders as styled text.
            holder.titleText.setText(BaseActivity.toSpanned(deals.get(holderView.getAdapterPosition()).title));

            String mrp = deals.get(holderView.getAdapterPosition()).mrp;

            // A price is shown, prefixed with "Rs. ", only when it is non-empty and not exactly
            // "0"; otherwise its view is removed from the layout with GONE.
            if ((mrp.length() > 0) && (!mrp.equals("0"))) {
                holder.mrpText.setVisibility(View.VISIBLE);
                holder.mrpText.setText("Rs. " + mrp);
            } else {
                holder.mrpText.setVisibility(View.GONE);
            }

            String offerPrice = deals.get(holderView.getAdapterPosition()).offerPrice;

            if ((offerPrice.length() > 0) && (!offerPrice.equals("0"))) {
                holder.offerPriceText.setVisibility(View.VISIBLE);
                holder.offerPriceText.setText("Rs. " + offerPrice);
            } else {
                holder.offerPriceText.setVisibility(View.GONE);
            }

            // Discount uses integer math and truncates: mrp "999" and offer "749" give (250 * 100)
            // / 999 = 25, shown as "25% off". Both strings must parse as plain integers, since a
            // value such as "1,299" makes parseInt throw during binding.
            if (offerPrice.length() > 0 && mrp.length() > 0 && !offerPrice.equals("0") && !mrp.equals("0")) {
                int discount = ((Integer.parseInt(mrp) - Integer.parseInt(offerPrice)) * 100) / Integer.parseInt(mrp);
                holder.discountText.setVisibility(View.VISIBLE);
                holder.discountText.setText(discount + "% off");
            } else {
                holder.discountText.setVisibility(View.GONE);
            }

            holder.storeNameText.setText(deals.get(holderView.getAdapterPosition()).storeName);
            holder.viewsText.setText(deals.get(holderView.getAdapterPosition()).views + " views");

            // The share values are stored as view tags at bind time, and the shortener callbacks
            // read them back from the view rather than from the list.
            holder.shareButton.setTag(R.string.share_title, deals.get(holderView.getAdapterPosition()).title);
            holder.shareButton.setTag(R.string.share_url, deals.get(holderView.getAdapterPosition()).url);
            holder.shareButton.setTag(R.string.share_store_name, deals.get(holderView.getAdapterPosition()).storeName);

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Logs the share with the store, the URL and the host's class name; store and
                    // URL are read from the list at the moment of the tap.
                    Answers.getInstance().logCustom(new CustomEvent("Deal Shared")
                            .putCustomAttribute("store", deals.get(holder.getAdapterPosition()).storeName)
                            .putCustomAttribute("url", deals.get(holder.getAdapterPosition()).url)
                            .putCustomAttribute("source", activity.getLocalClassName())
                    );

                    // Shortening runs asynchronously: startedLoading puts up an indefinite
                    // snackbar on the two known host types, and finishedLoading dismisses it
                    // before opening the chooser.
                    URLShortener.shortUrl((String) view.getTag(R.string.share_url), new URLShortener.LoadingCallback() {
                        @Override
                        public void startedLoading() {
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).showSnackbar("Generating share content.", Snackbar.LENGTH_INDEFINITE, false, null, null);
                            } else if (activity instanceof DealsListActivity) {
                                ((DealsListActivity) activity).showSnackbar("Generating share content.", Snackbar.LENGTH_INDEFINITE, false, null, null);
                            }
                        }

                        @Override
                        public void finishedLoading(String shortUrlResult) {
                            // A null result falls back to the full URL from the tag, so the share
                            // still goes out; the two branches differ only in that last part of
                            // the text.
                            if (shortUrlResult != null) {
                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).dismissSnackbar();
                                } else if (activity instanceof DealsListActivity) {
                                    ((DealsListActivity) activity).dismissSnackbar();
                                }

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, (String) view.getTag(R.string.share_title));
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Checkout this awesome deal! - " + view.getTag(R.string.share_title) + " @ " + view.getTag(R.string.share_store_name) + " - " + shortUrlResult);
                                sharingIntent.setType("text/plain");

                                Intent chooser = Intent.createChooser(sharingIntent, "Share using");
                                // Starting an activity from a Context that is not an Activity
                                // requires FLAG_ACTIVITY_NEW_TASK, and context here is whatever
                                // Context the constructor received.
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(chooser);
                            } else {
                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).dismissSnackbar();
                                } else if (activity instanceof DealsListActivity) {
                                    ((DealsListActivity) activity).dismissSnackbar();
                                }

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, (String) view.getTag(R.string.share_title));
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Checkout this awesome deal! - " + view.getTag(R.string.share_title) + " @ " + view.getTag(R.string.share_store_name) + " - " + view.getTag(R.string.share_url));
                                sharingIntent.setType("text/plain");

                                Intent chooser = Intent.createChooser(sharingIntent, "Share using");
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(chooser);
                            }
                        }
                    });
                }
            });

            final CharSequence relativeTime = deals.get(holderView.getAdapterPosition()).relativeTime;

            // The comparison is exact, so only that literal text becomes "Just Now"; any other
            // text is shown unchanged.
            if (relativeTime.toString().equals("0 minutes ago")) {
                holder.timestampText.setText("Just Now");
            } else {
                holder.timestampText.setText(relativeTime);
            }

            // The app default drawable fills the image both while loading and when the load fails.
            Picasso.with(context).load(deals.get(holderView.getAdapterPosition()).imageUrl).placeholder(R.drawable.app_default).error(R.drawable.app_default).into(holder.storeImage);

            holder.dealLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String deal_coupon = deals.get(holder.getAdapterPosition()).coupon;
                    String shortUrl = deals.get(holder.getAdapterPosition()).shortUrl;

                    // A deal with a non-empty short URL or coupon goes to the host's details view
                    // with title, short URL, coupon, URL, store id and store name; one with
                    // neither opens straight away through openDeal. Both fields are null-checked,
                    // so either may be missing.
                    if ((shortUrl != null && shortUrl.length() > 0) || (deal_coupon != null && deal_coupon.length() > 0)) {
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).showDealDetails(deals.get(holder.getAdapterPosition()).title, deals.get(holder.getAdapterPosition()).shortUrl, deals.get(holder.getAdapterPosition()).coupon, deals.get(holder.getAdapterPosition()).url, deals.get(holder.getAdapterPosition()).storeId, deals.get(holder.getAdapterPosition()).storeName);
                        } else if (activity instanceof DealsListActivity) {
                            ((DealsListActivity) activity).showDealDetails(deals.get(holder.getAdapterPosition()).title, deals.get(holder.getAdapterPosition()).shortUrl, deals.get(holder.getAdapterPosition()).coupon, deals.get(holder.getAdapterPosition()).url, deals.get(holder.getAdapterPosition()).storeId, deals.get(holder.getAdapterPosition()).storeName);
                        }
                    } else {
                        openDeal(view, holder.getAdapterPosition(), activity);
                    }
                }
            });
        } else if (holderView instanceof ProgressViewHolder) {
            final ProgressViewHolder holder = (ProgressViewHolder) holderView;
            // The loading row only spins; it shows nothing from its Deal.
            holder.progressBar.setIndeterminate(true);
        } else if (holderView instanceof ReloadViewHolder) {
            final ReloadViewHolder holder = (ReloadViewHolder) holderView;

            holder.reloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the last entry, taken here to be the tapped retry row, and appends a
                    // "loadmore" placeholder so the same slot now binds as a spinner.
                    deals.remove(deals.size() - 1);

                    Deal loadMore = new Deal();
                    loadMore.type = "loadmore";
                    deals.add(loadMore);
                    // A refresh is needed because the row's view type changes from 3 to 2.
                    notifyDataSetChanged();

                    // The listener gets the tapped view, an empty string and the holder's position
                    // as read after the refresh.
                    callback.onRetryRequested(view, "", holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Sends a click-tracking request and then opens the deal in the host. The request is fire and
     * forget: both callbacks are empty and any exception while building it is swallowed, so
     * tracking trouble never stops the navigation below.
     */
    private void openDeal(View v, int position, Activity activity) {
        try {
            // One timestamp feeds both the request and its signature, so the server receives a
            // value t together with the hash built from that same t.
            int timeStamp = Utils.currentTimestamp();
            BaseActivity.apiService.trackDealClick(deals.get(position).id, timeStamp, Utils.buildSignature(context, timeStamp)).enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                }
            });
        } catch (Exception ignored) {
        }

        // HomeActivity opens via openDealOrStore with a true flag and DealsListActivity via
        // openDealPage; both get URL, store id and store name plus two nulls, and any other host
        // does nothing.
        if (activity instanceof HomeActivity) {
            ((HomeActivity) this.activity).openDealOrStore(deals.get(position).url, deals.get(position).storeId, deals.get(position).storeName, null, null, true);
        } else if (activity instanceof DealsListActivity) {
            ((DealsListActivity) this.activity).openDealPage(deals.get(position).url, deals.get(position).storeId, deals.get(position).storeName, null, null);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the loading and retry placeholder entries too, since they live in the same list
        // as the deals.
        return deals.size();
    }

    /**
     * Holds a deal card's views; lookups and styling happen once per inflated view, so each rebind
     * only sets text, visibility, images and listeners.
     */
    private class DealViewHolder extends RecyclerView.ViewHolder {
        ImageView storeImage;
        TextView titleText;
        CustomFontTextView mrpText;
        CustomFontTextView offerPriceText;
        CustomFontTextView discountText;
        CustomFontTextView storeNameText;
        CustomFontTextView timestampText;
        ImageView shareButton;
        CustomFontTextView viewsText;
        LinearLayout dealLayout;

        DealViewHolder(View v) {
            super(v);

            // The font file is read from assets every time a card holder is created.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gandhi_Sans_Regular.ttf");

            dealLayout = (LinearLayout) v.findViewById(R.id.deall1);
            storeImage = (ImageView) v.findViewById(R.id.dealStoreImg);
            titleText = (TextView) v.findViewById(R.id.dealTitle);
            mrpText = (CustomFontTextView) v.findViewById(R.id.dealMrp);
            offerPriceText = (CustomFontTextView) v.findViewById(R.id.offerPrice);
            // The strike-through is added to the mrp paint flags once here and stays through every
            // rebind, marking mrp as the crossed-out price.
            mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            storeNameText = (CustomFontTextView) v.findViewById(R.id.storeName);
            timestampText = (CustomFontTextView) v.findViewById(R.id.timestamp);
            discountText = (CustomFontTextView) v.findViewById(R.id.percentageDiscount);
            viewsText = (CustomFontTextView) v.findViewById(R.id.viewsCount);
            shareButton = (ImageView) v.findViewById(R.id.dealShareImg);

            titleText.setTypeface(typeface);
        }
    }

    /**
     * Wraps the spinner layout used for "loadmore" entries.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);

            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Wraps the retry layout; its whole layout is the tap target set in onBindViewHolder.
     */
    private class ReloadViewHolder extends RecyclerView.ViewHolder {
        LinearLayout reloadLayout;
        TextView tryAgainText;

        ReloadViewHolder(View v) {
            super(v);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gandhi_Sans_Regular.ttf");

            reloadLayout = (LinearLayout) v.findViewById(R.id.reloadlist);
            tryAgainText = (TextView) v.findViewById(R.id.textviewtryagain);
            tryAgainText.setTypeface(typeface);
        }
    }
}
