package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends StandIn {

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensOnTheMemberPageWithFiveTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getChildCount());
        assertEquals("好康", ((TextView) tabs.getChildAt(4)).getText().toString());
        assertEquals(View.VISIBLE, shownPage(main).findViewById(R.id.logout_layout).getVisibility());
    }

    /** Status 1 signs in with the stored token, 2 by the SIM, 3 stays signed out. */
    @Test
    public void startSignsInAsTheLoginStatusSays() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextStarted());

        app.saveMemberInfo("TK1000001", "SN1000001", "", "galvonex01", "1", true, "", "", "", "", false, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, nextStarted().getIntExtra("login_type", 0));
        assertEquals(false, app.hasLogined());

        app.setAutoLogin(false);
        app.setSimBasedLogin(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, nextStarted().getIntExtra("login_type", 0));
    }

    @Test
    public void settingsItemOpensTheSettings() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        open(MemberSettingActivity.class);
    }

    @Test
    public void memberBroadcastsRefreshThePages() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        app.setPoint("99");
        waitFor(() -> text(shownPage(main), R.id.txtPoint).equals("歡樂點 99點"));

        app.logout();
        waitFor(() -> shownPage(main).findViewById(R.id.logout_layout).getVisibility() == View.VISIBLE);
        showTab(main, 1);
        assertEquals(R.id.deviceFragmentButton, shownPage(main).findViewById(R.id.deviceFragmentButton).getId());

        app.setPersonalID("A123456789");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcast_bind_pid_success"));
        waitFor(() -> shownPage(main).findViewById(R.id.showAllButton) != null);
    }

    @Test
    public void signingOutAfterTheListsHaveLoadedShowsTheUnboundPages() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        showTab(main, 1);
        waitFor(() -> ((ViewGroup) shownPage(main).findViewById(R.id.pointBookListFragment)).getChildCount() > 0);
        showTab(main, 3);
        waitFor(() -> ((ViewGroup) shownPage(main).findViewById(R.id.hinetFragment)).getChildCount() > 0);
        app.logout();
        waitFor(() -> shownPage(main).findViewById(R.id.deviceFragmentButton) != null);
        showTab(main, 1);
        assertEquals(R.id.deviceFragmentButton, shownPage(main).findViewById(R.id.deviceFragmentButton).getId());
    }

    private void pick(Activity main, int viewId, Uri image) {
        main.findViewById(viewId).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void pickedPictureAndBackgroundAreShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri image = Uri.parse("content://images/member.png");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(image,
                () -> main.getResources().openRawResource(R.drawable.mbr_gift_color));

        pick(main, R.id.imgDefaultLoginPicture, image);
        ImageView picture = (ImageView) main.findViewById(R.id.imgMemberLoginPicture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertSame(main.loginPicture, ((BitmapDrawable) picture.getDrawable()).getBitmap());

        pick(main, R.id.groupParent, image);
        assertSame(main.loginBackground, ((ImageView) main.findViewById(R.id.imgLoginBackground)).getDrawable());
    }
}
