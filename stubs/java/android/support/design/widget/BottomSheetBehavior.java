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

    public static BottomSheetBehavior from(View sheet) {
        // This makes a new behavior on every call, unlike the library, which returns the view's
        // own.
        return new BottomSheetBehavior(sheet);
    }

    public void setState(int state) {
        this.state = state;
        sheet.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
    }

    public int getState() {
        return state;
    }
}
