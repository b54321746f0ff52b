// Stand-in for the design library's Snackbar: a bar with a message and an optional action, shown at the
// bottom of the nearest FrameLayout holding the given view, dismissed after its duration unless
// indefinite.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final FrameLayout parent;
    private final LinearLayout bar;
    private int duration;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(parent.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Makes a snackbar for the view. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        while (!(view instanceof FrameLayout)) {
            view = (View) view.getParent();
        }
        return new Snackbar((FrameLayout) view, text, duration);
    }

    /** Adds the action. */
    public Snackbar a(CharSequence text, final View.OnClickListener listener) {
        Button action = new Button(parent.getContext());
        action.setText(text);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                b();
            }
        });
        bar.addView(action);
        return this;
    }

    /** Sets the duration. */
    public Snackbar e(int duration) {
        this.duration = duration;
        return this;
    }

    /** Shows it. */
    public void a() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (duration != LENGTH_INDEFINITE) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    b();
                }
            }, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    /** Dismisses it. */
    public void b() {
        parent.removeView(bar);
    }

    /** Whether it is shown. */
    public boolean c() {
        return bar.getParent() != null;
    }
}
