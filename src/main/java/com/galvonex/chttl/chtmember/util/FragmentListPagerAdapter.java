package com.galvonex.chttl.chtmember.util;

import android.support.v4.b.k;
import android.support.v4.b.p;
import android.support.v4.b.t;

import java.util.List;

public class FragmentListPagerAdapter extends t {

    private List<k> fragments;
    private List<String> titles;

    /**
     * fragments and titles are matched by index, so titles needs an entry for every fragment. The
     * page count follows fragments alone.
     */
    public FragmentListPagerAdapter(p fm, List<k> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public k a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence b(int position) {
        return titles.get(position);
    }
}
