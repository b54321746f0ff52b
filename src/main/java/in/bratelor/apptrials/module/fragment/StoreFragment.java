/*
 * Builds a scrolling store directory from a CountryContent. For each category that has stores, it
 * adds a header with a "see all" link and a horizontal row of store tiles. The content comes from
 * the arguments or, when absent, from "<country>.json" in app storage or in the bundled assets.
 * "See all" opens CategoryDetailActivity with the category and the image base URL, and a tile tap
 * hands the store to HomeActivity.openDealOrStore. Each scroll change that ends at the top
 * notifies the host listener.
 */
package in.bratelor.apptrials.module.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import in.bratelor.apptrials.CategoryDetailActivity;
import in.bratelor.apptrials.HomeActivity;
import in.bratelor.apptrials.R;
import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.listener.OnFragmentInteractionListener;
import in.bratelor.apptrials.module.model.Category;
import in.bratelor.apptrials.module.model.CountryContent;
import in.bratelor.apptrials.module.model.Store;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StoreFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    private NestedScrollView scrollView;
    private Context context;
    private Activity activity;
    /**
     * Everything drawn in onViewCreated comes from this object; it is null only if neither the
     * arguments nor either file supplied it.
     */
    private CountryContent countryContent;
    private String currentCountry;

    /**
     * The content and country go into the arguments bundle, which Android delivers again when it
     * recreates the fragment.
     */
    public static StoreFragment newInstance(CountryContent content, String currentCountry) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putSerializable("countryContent", content);
        args.putString("currentCountry", currentCountry);
        fragment.setArguments(args);
        return fragment;
    }

    public StoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            countryContent = (CountryContent) getArguments().getSerializable("countryContent");
            currentCountry = getArguments().getString("currentCountry");
        }
        // context is already set here because onAttach runs before onCreate; the fallback always
        // uses the default country, even if an argument named another.
        if (countryContent == null) {
            currentCountry = HomeActivity.DEFAULT_COUNTRY;
            loadCountryData(context, currentCountry);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Typeface typeFaceRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/Gandhi_Sans_Regular.ttf");

        scrollView = (NestedScrollView) view.findViewById(R.id.fragmentScrollView);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.fragmentLinearLayout);

        // A category with no stores gets neither a header nor a row.
        for (final Category category : countryContent.categories) {
            if (category.stores.size() > 0) {
                // With a null parent, the template's root layout_* attributes are ignored and the
                // view gets the container's defaults.
                View v = LayoutInflater.from(context).inflate(R.layout.template_home_categories, null);

                TextView categoryName = (TextView) v.findViewById(R.id.categoryname);
                categoryName.setTypeface(typeFaceRegular);
                categoryName
                        .setText(BaseActivity.toSpanned(category.name));

                TextView seeAll = (TextView) v.findViewById(R.id.seeallTxtview);
                seeAll.setTypeface(typeFaceRegular);

                linearLayout.addView(v);

                // Each listener captures its own final category, so "see all" opens the category
                // it belongs to.
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CategoryDetailActivity.class);
                        intent.putExtra("category", category);
                        intent.putExtra("imagesBaseUrl", countryContent.imageBaseUrl);
                        startActivity(intent);
                    }
                });

                HorizontalScrollView storesScrollView = new HorizontalScrollView(
                        context);
                storesScrollView
                        .setHorizontalScrollBarEnabled(false);
                // A LinearLayout is horizontal by default, so the tiles line up side by side
                // inside the scroll view.
                LinearLayout storesRow = new LinearLayout(context);

                for (final Store store : category.stores) {

                    View storeView = LayoutInflater.from(context).inflate(
                            R.layout.template_home_stores, null);

                    TextView storenametxt = (TextView) storeView.findViewById(R.id.storename);
                    storenametxt.setTypeface(typeFaceRegular);
                    storenametxt.setText(BaseActivity.toSpanned(store.name));

                    ImageView storeicon = (ImageView) storeView
                            .findViewById(R.id.storeicon);
                    // The icon URL is the image base URL concatenated with store.icon; app_default
                    // is shown while loading and when loading fails.
                    Picasso
                            .with(context)
                            .load(countryContent.imageBaseUrl + store.icon)
                            .placeholder(R.drawable.app_default)
                            .error(R.drawable.app_default)
                            .into(storeicon);

                    storesRow.addView(storeView);

                    storeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((HomeActivity) context).openDealOrStore(store.url, store.id, store.name, store.name, store.icon, false);
                        }
                    });
                }

                storesScrollView.addView(storesRow);
                linearLayout.addView(storesScrollView);
            }
        }

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // This fires on every scroll change that ends at scrollY 0, not once per arrival
                // at the top.
                if (scrollY == 0) {
                    listener.onFragmentInteraction(scrollView);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context, activity and listener all refer to the same host object.
        if (context instanceof OnFragmentInteractionListener) {
            this.context = context;
            this.activity = (Activity) context;
            listener = (OnFragmentInteractionListener) context;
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tries "<countryCode>.json" in private storage first, so "in" reads in.json, and on any
     * exception tries the same name in the assets. If both fail, countryContent keeps its previous
     * value.
     */
    private void loadCountryData(Context context, String countryCode) {
        try {
            InputStream inputStream = context.openFileInput(countryCode + ".json");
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
                countryContent = gson.fromJson(ret, CountryContent.class);
            }
        } catch (Exception e) {
            try {
                InputStream inputStream = context.getAssets().open(countryCode + ".json");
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
                    countryContent = gson.fromJson(ret, CountryContent.class);
                }
            } catch (Exception e1) {
                // no stored or bundled content for this country
            }
        }
    }
}
