package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensOnTheMemberPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_layout).getVisibility());
        assertEquals("會員", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getText().toString());
    }
}
