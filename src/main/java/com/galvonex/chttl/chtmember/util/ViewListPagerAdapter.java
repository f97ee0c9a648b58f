package com.galvonex.chttl.chtmember.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * 建立一個檢視
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is returned as the key, which is why isViewFromObject can compare by
        // identity. A view added here must not already have a parent.
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    /**
     * 移除一個檢視
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    /**
     * 判斷檢視是否就是該物件
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

}
