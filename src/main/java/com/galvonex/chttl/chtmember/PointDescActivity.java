package com.galvonex.chttl.chtmember;

import cht.chttl.test.chtPoint.R;

/**
 * The point description, opened from the point page's info menu: the login description's screen
 * (its toolbar with a close icon; home and Back close it) with the point description's text.
 */
public class PointDescActivity extends MemberLoginDescActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_point_desc);
    }
}
