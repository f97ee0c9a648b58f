/*
 * Stand-in for the support library's FragmentPagerAdapter (obfuscated as
 * android.support.v4.b.t): each page is a fragment added to the ViewPager; only the page shown
 * adds its options menu.
 */
package android.support.v4.b;

import android.support.v4.view.ad;
import android.view.View;
import android.view.ViewGroup;

public abstract class t extends ad {
    private final p manager;
    private k primary;

    public t(p manager) {
        this.manager = manager;
    }

    /** getItem(int) */
    public abstract k a(int position);

    @Override
    public Object a(ViewGroup container, int position) {
        k fragment = a(position);
        fragment.setMenuVisibility(false);
        manager.a().a(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + position).a();
        return fragment;
    }

    @Override
    public boolean a(View view, Object object) {
        return ((k) object).getView() == view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            primary = (k) object;
            primary.setMenuVisibility(true);
        }
    }
}
