// Stand-in for the design library's TabLayout: child 0 is the strip holding one tab (a LinearLayout with
// its title and an indicator) a page of the pager; a tab tap selects its page.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView {
    private final LinearLayout strip;
    private ColorStateList textColors;
    private int indicatorColor;
    private int selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        strip.removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            TextView title = new TextView(getContext());
            title.setText(viewPager.getAdapter().getPageTitle(i));
            tab.addView(title);
            View indicator = new View(getContext());
            // Each tab has its own indicator bar, coloured only while that tab is selected. The
            // design library draws a single indicator under the strip that slides with the page
            // scroll.
            tab.addView(indicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 4));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            tab.setSelected(i == position);
            if (textColors != null) {
                ((TextView) tab.getChildAt(0)).setTextColor(textColors);
            }
            tab.getChildAt(1).setBackgroundColor(i == position ? indicatorColor : 0);
        }
    }

    public void setTabTextColors(ColorStateList textColors) {
        this.textColors = textColors;
        select(selected);
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorColor = color;
        select(selected);
    }
}
