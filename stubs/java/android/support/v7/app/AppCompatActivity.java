// Stand-in for the support library's AppCompatActivity: a framework Activity whose toolbar is the
// framework action bar, with the fragment manager of android.support.v4.app on top of the activity's.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** Sets the toolbar as the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar. */
    public Bar f() {
        return new Bar(getActionBar());
    }

    /** The fragment manager. */
    public FragmentManager e() {
        return new FragmentManager(getFragmentManager());
    }

    /** The action bar's display options. */
    public static class Bar {
        private final ActionBar actionBar;

        Bar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** Shows the up arrow. */
        public void a(boolean show) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }

        /** Shows home. */
        public void b(boolean show) {
            actionBar.setDisplayShowHomeEnabled(show);
        }

        /** Shows the title. */
        public void c(boolean show) {
            actionBar.setDisplayShowTitleEnabled(show);
        }
    }
}
