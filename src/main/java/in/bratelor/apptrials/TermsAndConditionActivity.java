/*
 * Fetches the terms and conditions text for a country code from the API and shows it. onCreate
 * binds views, starts loadTerms and logs an analytics event. loadTerms keeps a "please wait"
 * snackbar up during the request, then sets the body text or replaces the snackbar with a retry
 * one whose action calls loadTerms again. The snackbar field keeps at most one snackbar on screen.
 */
package in.bratelor.apptrials;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import retrofit2.Callback;
import retrofit2.Response;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.c.Utils;
import in.bratelor.apptrials.module.f.TermsResponse;

public class TermsAndConditionActivity extends BaseActivity {

    Snackbar snackbar;
    CoordinatorLayout coordinatorLayout;
    TextView titleView, bodyView;

    /**
     * Static, so shared by all instances; initViews copies it into country.
     */
    public static String countryCode = "in";
    public String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);

        // initViews sets country and bodyView, which loadTerms and its callback use, so it must
        // run first.
        initViews();
        loadTerms();

        Answers.getInstance().logCustom(new CustomEvent("Terms & Conditions Viewed"));
    }

    private void initViews(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        country = countryCode;

        titleView = (TextView) findViewById(R.id.terms_textview0);
        bodyView = (TextView) findViewById(R.id.terms_textview1);

        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Dismisses any shown snackbar first so at most one is visible; the length argument is
     * overridden below, so every snackbar made here stays up until dismissed.
     */
    public void showSnackbar(CharSequence message, int length, boolean hasAction, CharSequence actionMessage, View.OnClickListener actionListener){

        if ( snackbar != null && snackbar.isShown() ) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(coordinatorLayout, message, length);
        // Kept up until it is dismissed.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

        if ( hasAction )
        {
            snackbar.setAction(actionMessage, actionListener);
        }

        snackbar.show();
    }

    public void dismissSnackbar(){
        if ( snackbar != null && snackbar.isShown() ) {
            snackbar.dismiss();
        }
    }

    /**
     * Each call shows the wait snackbar, then sends the request; a retry re-enters here and swaps
     * the error snackbar for the wait one.
     */
    public void loadTerms() {

        showSnackbar("Please wait, getting content...", Snackbar.LENGTH_INDEFINITE, false, null, null);

        // A fresh timestamp and a signature built from it go with each request.
        int time_now = Utils.currentTimestamp();
        apiService.getTerms(country, time_now, Utils.buildSignature(getApplicationContext(), time_now))

                .enqueue(new Callback<TermsResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<TermsResponse> call, Response<TermsResponse> response) {
                        // The wait snackbar goes in both outcomes; on failure onFailure puts up
                        // the retry snackbar.
                        dismissSnackbar();

                        // An answer without a body, as the server's error answers are, is a failed request.
                        TermsResponse termsResponse = response.body();
                        if (termsResponse == null) {
                            // onFailure does not read t, so passing null changes nothing in its
                            // behaviour.
                            onFailure(call, null);
                            return;
                        }
                        // toSpanned comes from BaseActivity; its result is what the body view
                        // shows.
                        bodyView.setText(toSpanned(termsResponse.content));
                    }

                    @Override
                    public void onFailure(retrofit2.Call<TermsResponse> call, Throwable t) {
                        // The retry snackbar stays up until RETRY is tapped, which calls loadTerms
                        // and replaces it with the wait message.
                        showSnackbar("Couldn't connect, please check your internet connection.", Snackbar.LENGTH_INDEFINITE, true, "RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadTerms();
                            }
                        });
                    }
                });
    }

}
