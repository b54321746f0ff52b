// Stand-in for the proper rating bar: five stars; tapping one sets the rating to its number.
package io.techery.properratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Five stars and a starting rating of zero whatever the attributes; the library reads both from
 * them.
 */
public class ProperRatingBar extends LinearLayout {
    private int rating;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 1; i <= 5; i++) {
            final int stars = i;
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(32);
            star.setTextColor(Color.LTGRAY);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rating = stars;
                    for (int j = 0; j < getChildCount(); j++) {
                        ((TextView) getChildAt(j)).setTextColor(j < stars ? Color.rgb(255, 160, 0) : Color.LTGRAY);
                    }
                }
            });
            addView(star);
        }
    }

    public int getRating() {
        return rating;
    }
}
