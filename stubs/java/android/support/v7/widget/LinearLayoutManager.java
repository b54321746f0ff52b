// Stand-in for the support library's LinearLayoutManager: tells which rows of its RecyclerView show.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    public static final int VERTICAL = 1;

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The rows always run vertically. */
    public void setOrientation(int orientation) {
    }

    public int findFirstVisibleItemPosition() {
        // Throws until setLayoutManager is called; the library's manager then gives -1.
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            if (recyclerView.rows.getChildAt(i).getBottom() > recyclerView.getScrollY()) {
                return i;
            }
        }
        return -1;
    }

    public int getItemCount() {
        return recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
    }

    /** The number of rows on screen. */
    public int getChildCount() {
        int top = recyclerView.getScrollY(), bottom = top + recyclerView.getHeight(), count = 0;
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getBottom() > top && row.getTop() < bottom) {
                count++;
            }
        }
        return count;
    }
}
