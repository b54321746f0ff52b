/*
 * Shows a store page in an in-app WebView, with URL and optional title taken from the Store in the
 * "store" extra. onCreate binds views, then init loads the page once with JavaScript, DOM storage
 * and cookies enabled. StoreWebViewClient keeps navigation inside the WebView and, on a load
 * error, shows an error layout, handing the store URL to another app when the scheme is
 * unsupported. StoreChromeClient shows the progress bar while loading is under 100 and opens
 * new-window requests in a popup WebView over the main one. Back steps through WebView history
 * before leaving.
 */
package in.bratelor.apptrials;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.bratelor.apptrials.module.c.BaseActivity;
import in.bratelor.apptrials.module.model.Store;

public class StoreWebViewActivity extends BaseActivity {

    WebView webView, popupWebView;
    RelativeLayout webviewContainer;
    RelativeLayout errorLayout;
    ImageView closeButton;
    Store store;
    Toolbar toolbar;
    TextView titleView;
    ProgressBar progressBar;

    /**
     * initialized makes init load the page once per instance; initialLoad and redirected track
     * redirects so onPageFinished hides the progress bar only for a page not reached by a
     * redirect.
     */
    boolean initialized = false;
    boolean initialLoad = true;
    boolean redirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Without extras store stays null, while init reads it; the activity expects a "store"
        // extra.
        if ( this.getIntent().getExtras() != null ){
            store = (Store) this.getIntent().getExtras().getSerializable("store");
        }

        // initViews must come first, since init writes the title view and loadPage uses the
        // WebView and error layout.
        initViews();

        init();
    }

    private void initViews(){

        webView = (WebView) findViewById(R.id.webview);
        webviewContainer = (RelativeLayout) findViewById(R.id.webviewOuterLayout);
        errorLayout = (RelativeLayout) findViewById(R.id.webview_relativelayout1);
        titleView = (TextView) findViewById(R.id.webviewTitle);
        closeButton = (ImageView) findViewById(R.id.webviewCloseImg);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.webviewProgressbar);

        // Starts hidden; StoreChromeClient shows it once loading reports progress under 100.
        hideProgress(progressBar);

        titleView.setTypeface(typeface);

        // The activity handles the tap in onClick below.
        closeButton.setOnClickListener(this);
    }

    public void showProgress(ProgressBar pb){
        pb.setVisibility(View.VISIBLE);
    }

    public void hideProgress(ProgressBar pb){
        pb.setVisibility(View.GONE);
    }

    public void init()
    {
        // Later calls only set initialized again; the title keeps its layout text when store.title
        // is null.
        if ( !initialized )
        {

            if ( store.title != null )
            {
                titleView.setText(store.title);
            }

            loadPage(store.url, false);
        }

        initialized = true;
    }

    public void loadPage(String url, boolean loadHTML){

        // Any earlier error layout is hidden before the new load; onReceivedError shows it again.
        errorLayout.setVisibility(View.GONE);

        // CookieManager is a process-wide singleton, so this turns cookies on for every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // A new client pair is attached on every call, which also starts StoreChromeClient's
        // progressShown afresh.
        webView.setWebViewClient(new StoreWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        StoreChromeClient chromeClient = new StoreChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.loadUrl(url);

    }

    class StoreWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A link followed after the first navigation has begun is marked as a redirect.
            if (!initialLoad){
                redirected = true;
            }

            initialLoad = false;

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            errorLayout.setVisibility(View.VISIBLE);

            // An unsupported URL scheme hands the store URL to another app
            if ( errorCode == ERROR_UNSUPPORTED_SCHEME ){

                // It is the store's URL, not failingUrl, that is handed off.
                if ( store.url != null )
                {
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store.url));
                        // NEW_TASK is needed because view may be the popup WebView built with the
                        // application context, which is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);

                    } catch (Exception e){
                        // If no app can handle the URL, the exception is logged to Crashlytics
                        // rather than crashing.
                        Crashlytics.logException(e);
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                }

            }
            else
            {
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any page start ends the initial-load state until a page that was not redirected
            // finishes.
            initialLoad = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A normal load finishes with redirected false, so initialLoad becomes true and the
            // bar hides; a finish after a redirect only clears redirected, leaving the bar to
            // onProgressChanged or the next finish.
            if (!redirected){
                initialLoad = true;
            }

            if (initialLoad && !redirected){
                hideProgress(progressBar);
            } else {
                redirected = false;
            }
        }
    }

    class StoreChromeClient extends WebChromeClient {

        /**
         * Limits showProgress to once per load; reset when progress reaches 100.
         */
        private boolean progressShown = false;

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each new-window request makes a popup WebView stacked over the main one in
            // webviewContainer; popupWebView keeps only the latest.
            popupWebView = new WebView(getApplicationContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(new StoreWebViewClient());
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setDomStorageEnabled(true);
            popupWebView.getSettings().setSavePassword(true);
            popupWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webviewContainer.addView(popupWebView);
            // The WebViewTransport in resultMsg hands the popup to the page that asked for it;
            // sending the message and returning true complete the window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // E.g. reports of 10, 60 and 100 show the bar at 10, skip 60 and hide it at 100.
            if (newProgress < 100 && !progressShown) {
                // Show progress
                showProgress(progressBar);
                progressShown = true;
            } else if (newProgress >= 100) {
                // Hide progress
                hideProgress(progressBar);
                progressShown = false;
            }

        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

            Log.d("onCloseWindow", "called");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.webviewCloseImg:
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the main WebView's history first and leaves only from its first page.
        if (webView != null) {

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }

        }
    }

}
