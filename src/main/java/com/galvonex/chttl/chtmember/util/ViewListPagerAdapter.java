package com.galvonex.chttl.chtmember.util;

import android.support.v4.view.ad;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends ad {

    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * 建立一個檢視
     */
    @Override
    public Object a(ViewGroup container, int position) {
        // The view itself is returned as the key, which is why a(View, Object) can compare by
        // identity. A view added here must not already have a parent.
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    /**
     * 移除一個檢視
     */
    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    /**
     * 判斷檢視是否就是該物件
     */
    @Override
    public boolean a(View view, Object object) {
        return (view == object);
    }

    @Override
    public int b() {
        return views.size();
    }

}
