/*
 * Stand-in for the support library's ViewPager: shows one page of its adapter at a time and
 * tells its listeners when another page is chosen.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private ad adapter;
    private Object[] pages = new Object[0];
    private int current = 0;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ad adapter) {
        this.adapter = adapter;
        pages = new Object[adapter.b()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = adapter.a(this, i);
        }
        current = 0;
        showCurrent();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int position) {
        if (position == current || position < 0 || position >= pages.length) {
            return;
        }
        current = position;
        showCurrent();
        for (OnPageChangeListener listener : listeners) {
            listener.onPageSelected(position);
        }
    }

    // A page's view may arrive after setAdapter (a fragment's view is made later), so each view
    // added is shown or hidden as it comes.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(isCurrent(child) ? VISIBLE : GONE);
    }

    private boolean isCurrent(View child) {
        return adapter != null && current < pages.length && adapter.a(child, pages[current]);
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(isCurrent(child) ? VISIBLE : GONE);
        }
        if (current < pages.length) {
            adapter.setPrimaryItem(this, current, pages[current]);
        }
    }
}
