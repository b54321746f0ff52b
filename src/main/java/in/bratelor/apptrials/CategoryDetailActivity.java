/*
 * Builds one row per store from the Category passed in its intent, using the image base url from
 * the same intent for each store's icon. Each row carries its own click handler, which starts
 * DealsListActivity with type "storeId" and the store under "data", the same extras the store
 * deals tests build.
 */
package in.bratelor.apptrials;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.model.Category;
import in.bratelor.apptrials.module.model.Store;

/**
 * Every store of one category; a store tap opens that store's deals.
 */
public class CategoryDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both extras are required: the category is read without a null check, and its name and
        // stores list are used at once.
        Category category = (Category) getIntent().getSerializableExtra("category");
        String imagesBaseUrl = getIntent().getStringExtra("imagesBaseUrl");

        TextView titleView = (TextView) findViewById(R.id.categoryTitle);
        titleView.setTypeface(typeface);
        titleView.setText(toSpanned(category.name));

        LinearLayout storesLayout = (LinearLayout) findViewById(R.id.categoryStores);
        // Rows are added in the order of the stores list; an empty list leaves the layout without
        // rows.
        for (final Store store : category.stores) {
            // Inflated with attachToRoot false so the row gets the parent's layout params but is
            // added only by the addView call below.
            View storeView = LayoutInflater.from(this).inflate(R.layout.template_home_stores, storesLayout, false);

            TextView storeName = (TextView) storeView.findViewById(R.id.storename);
            storeName.setTypeface(typeface);
            storeName.setText(toSpanned(store.name));

            ImageView storeIcon = (ImageView) storeView.findViewById(R.id.storeicon);
            // The url is plain concatenation, so a base "b/" and an icon "i.png" make Picasso load
            // "b/i.png"; the default app image shows while loading and on failure.
            Picasso.with(this).load(imagesBaseUrl + store.icon).placeholder(R.drawable.app_default).error(R.drawable.app_default).into(storeIcon);

            storeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DealsListActivity.class);
                    intent.putExtra("type", "storeId");
                    intent.putExtra("data", store);
                    startActivity(intent);
                }
            });
            storesLayout.addView(storeView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
