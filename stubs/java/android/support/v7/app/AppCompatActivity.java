// Stand-in for the support library's AppCompatActivity: a framework Activity whose toolbar is the
// framework action bar, with the fragment manager of android.support.v4.app on top of the activity's.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Each getSupportActionBar call builds a new wrapper, unlike AppCompat, which returns one action
 * bar.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
