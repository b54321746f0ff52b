// Stand-in for the design library's BottomSheetBehavior: the sheet is gone while hidden and shown
// while expanded.
package android.support.design.widget;

import android.view.View;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    private final View sheet;
    private int state = STATE_EXPANDED;

    private BottomSheetBehavior(View sheet) {
        this.sheet = sheet;
    }

    /** The behaviour of the sheet. */
    public static BottomSheetBehavior a(View sheet) {
        return new BottomSheetBehavior(sheet);
    }

    /** Sets the state. */
    public void b(int state) {
        this.state = state;
        sheet.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
    }

    /** The state. */
    public int a() {
        return state;
    }
}
