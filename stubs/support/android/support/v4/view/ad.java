/*
 * Stand-in for the support library's PagerAdapter (obfuscated as android.support.v4.view.ad):
 * the pages that ViewPager shows.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class ad {

    /** instantiateItem(ViewGroup, int): adds the page to the container and returns its key. */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem(ViewGroup, int, Object) */
    public void a(ViewGroup container, int position, Object object) {
    }

    /** isViewFromObject(View, Object) */
    public abstract boolean a(View view, Object object);

    /** getCount() */
    public abstract int b();

    /** getPageTitle(int) */
    public CharSequence b(int position) {
        return null;
    }

    /** Called by ViewPager with the page now shown. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }
}
