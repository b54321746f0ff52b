// Stand-in for the support library's colour look-ups, over the framework's.
package android.support.v4.b;

import android.content.Context;
import android.content.res.ColorStateList;

public class a_2 {
    /** The colour. */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }

    /** The colour as a state list. */
    public static ColorStateList b(Context context, int id) {
        return context.getColorStateList(id);
    }
}
