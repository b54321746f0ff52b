// Stand-in for the design library's AppBarLayout: a vertical LinearLayout whose first child can
// collapse; its offset runs from 0 (expanded) to -getTotalScrollRange() (collapsed), it moves by it
// (the views below it in its parent follow) and tells its offset listeners each change.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();
    private int offset;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        listeners.add(listener);
    }

    /** The height the first child collapses by; never below 1. */
    public int getTotalScrollRange() {
        // Only the first child's height, and at least 1. The library sums the scrolling children's
        // ranges and can give 0.
        return Math.max(1, getChildAt(0).getHeight());
    }

    public void setExpanded(boolean expanded) {
        collapseBy(expanded ? offset : getTotalScrollRange());
    }

    /** Collapses the bar by dy (a negative dy expands it) as far as its range lets; gives how far it moved. */
    int collapseBy(int dy) {
        int old = offset;
        offset = Math.max(-getTotalScrollRange(), Math.min(0, offset - dy));
        if (offset != old) {
            // moved at once to where the next layout puts the bar and the views below it
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = parent.indexOfChild(this); i < parent.getChildCount(); i++) {
                parent.getChildAt(i).offsetTopAndBottom(offset - old);
            }
            ((MarginLayoutParams) getLayoutParams()).topMargin = offset;
            requestLayout();
            for (OnOffsetChangedListener listener : listeners) {
                listener.onOffsetChanged(this, offset);
            }
        }
        return old - offset;
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
