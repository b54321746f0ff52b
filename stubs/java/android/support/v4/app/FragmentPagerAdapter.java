// Stand-in for the support library's fragment pager adapter: gives the pages' fragments and titles and
// puts each page's fragment into the pager's container for that page.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Adds the fragment of page position to its container. */
    public void instantiateItem(ViewGroup container, int position) {
        // Always adds a new fragment, where the library reuses a tagged one.
        fragmentManager.manager.beginTransaction().add(container.getId(), getItem(position)).commit();
    }
}
