/*
 * Supplies a ViewPager's pages from two parallel lists, fragments and titles, which addFragment
 * and clear keep at matching indexes; getCount follows the fragment list, and getItem and
 * getPageTitle look up the same position in each.
 */
package in.bratelor.apptrials.module.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int initialPosition) {
        return fragments.get(initialPosition);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Call in the order the tabs should appear; appending to both lists keeps them the same
     * length.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public void clear() {
        fragments.clear();
        titles.clear();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
