// Stand-in for the design library's AppBarLayout: a vertical LinearLayout whose first child can
// collapse; it tells its offset listeners when it is expanded or collapsed.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<b_2> listeners = new ArrayList<>();

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds an offset listener. */
    public void a(b_2 listener) {
        listeners.add(listener);
    }

    /** The height the first child collapses by; never below 1. */
    public int getTotalScrollRange() {
        return Math.max(1, getChildAt(0).getHeight());
    }

    public void setExpanded(boolean expanded) {
        int offset = expanded ? 0 : -getTotalScrollRange();
        for (b_2 listener : listeners) {
            listener.a(this, offset);
        }
    }

    public interface b_2 {
        void a(AppBarLayout appBarLayout, int verticalOffset);
    }
}
