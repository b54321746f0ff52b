package in.bratelor.apptrials;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

/** Looks at and taps what the screens show. */
final class Ui {

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets answers on their way arrive and runs what they post. */
    static void settle() throws InterruptedException {
        // Real time lets the server thread answer, then main-looper time runs what the answer
        // posts.
        Thread.sleep(300);
        idleFor(10);
    }

    /**
     * A finger drag through the activity's window from the middle of the view by dy, in steps of 20 px
     * a frame apart and too slow to fling.
     */
    static void drag(Activity activity, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts 10 px in from the view's left edge, at its vertical middle.
        float x = at[0] + 10, y = at[1] + view.getHeight() / 2f;
        // A remainder under 20 is dropped: dy -130 gives six steps, 120 px.
        int steps = Math.abs(dy) / 20;
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events 1 s apart keep the speed too low to fling, and the up lands where the last
            // move did.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000L, action, x, y + Math.signum(dy) * 20 * Math.min(i, steps), 0));
            idleFor(16);
        }
    }

    /** Taps the drawer item with the title and waits out the drawer's delay. */
    static void tapDrawerItem(HomeActivity home, String title) {
        ViewGroup navigation = home.findViewById(R.id.navigationView);
        for (int i = 0; i < navigation.getChildCount(); i++) {
            // Every drawer child must be a TextView, and every match is tapped.
            if (((TextView) navigation.getChildAt(i)).getText().toString().equals(title)) {
                navigation.getChildAt(i).performClick();
            }
        }
        // Runs what the drawer posts on closing.
        idleFor(300);
    }

    /** The snackbar shown in the coordinator, or null. */
    static ViewGroup snackbar(ViewGroup coordinator) {
        View last = coordinator.getChildAt(coordinator.getChildCount() - 1);
        // The snackbar is the last child, has no id, and only counts when the coordinator holds
        // other content.
        return coordinator.getChildCount() > 1 && last.getId() == View.NO_ID ? (ViewGroup) last : null;
    }

    static String snackbarText(ViewGroup coordinator) {
        ViewGroup bar = snackbar(coordinator);
        return bar == null ? null : ((TextView) bar.getChildAt(0)).getText().toString();
    }

    static Button snackbarAction(ViewGroup coordinator) {
        // Child 1 is the action button; this fails when no snackbar shows.
        return (Button) snackbar(coordinator).getChildAt(1);
    }
}
