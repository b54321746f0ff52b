/*
 * Common base for screens: onCreate starts Crashlytics through Fabric, loads preferences and a
 * font, and builds the API service before subclass code runs. typeface and apiService are static
 * and rebuilt by every onCreate, so readers such as DealsAdapter see the values from the most
 * recently created activity and need one to have been created first.
 */
package in.bratelor.apptrials.module.c;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import in.bratelor.apptrials.module.g.ApiClient;
import in.bratelor.apptrials.module.g.ApiService;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public Preferences preferences;
    public static Typeface typeface;
    public static ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        preferences = new Preferences(getApplicationContext()).getInstance();
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Gandhi_Sans_Regular.ttf");
        apiService = ApiClient.getInstance().create(ApiService.class);

        init();
    }

    private void init() {

    }

    @Override
    public void onClick(View view) {

    }

    public static Spanned toSpanned(String html) {
        Spanned result;

        // API 24 and above take the mode flag; older releases only have the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearMemory();
    }

    public void clearMemory() {
        System.gc();
        Runtime.getRuntime().gc();
    }
}
