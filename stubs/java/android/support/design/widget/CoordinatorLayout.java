// Stand-in for the design library's CoordinatorLayout: a FrameLayout that takes the vertical nested
// scrolls of the lists in it: a scroll down first collapses its AppBarLayout, and what a list at its
// top leaves of a scroll up expands it again.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {
    private AppBarLayout appBar;

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Takes the first AppBarLayout found depth-first, where the library asks each child's
        // behavior.
        appBar = appBar(this);
        return appBar != null && (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dy > 0) {
            consumed[1] = appBar.collapseBy(dy);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyUnconsumed < 0) {
            appBar.collapseBy(dyUnconsumed);
        }
    }

    private static AppBarLayout appBar(View view) {
        if (view instanceof AppBarLayout) {
            return (AppBarLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AppBarLayout appBar = appBar(((ViewGroup) view).getChildAt(i));
            if (appBar != null) {
                return appBar;
            }
        }
        return null;
    }
}
