package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import memberserver.MemberServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Tests of screens against the member stand-in, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {
    protected MemberServer server;
    protected MyApplication app;
    private ActivityController<MainActivity> main;
    private boolean mainInBackground;

    @Before
    public void startStandIn() throws Exception {
        server = new MemberServer(Paths.get("stubs/server"));
        server.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setSimBasedLogin(false);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main thread's work, with the clock going on, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** MainActivity, opened as the launcher. */
    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /**
     * Opens the screen started last, as the host would: MainActivity, when it is in front, goes to
     * the background (paused, stopped, its state saved).
     */
    protected <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (main != null && !mainInBackground) {
            main.pause().stop().saveInstanceState(new Bundle());
            mainInBackground = true;
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen to close; MainActivity comes back to the front. */
    protected void waitClosed(Activity screen) {
        waitFor(screen::isFinishing);
        if (mainInBackground) {
            main.restart().resume();
            mainInBackground = false;
        }
        waitFor(() -> true);
    }

    /** MainActivity after the automatic sign-in it starts with the member's stored token. */
    protected MainActivity startSignedIn(String token, String memberId) {
        app.saveMemberInfo(token, "", "", memberId, "", false, "", "", "", "", false, null);
        startMain();
        waitClosed(open(MemberLoginActivity.class));
        return main.get();
    }

    /** The message of the app's alert shown last, once one is shown. */
    protected static String alertMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a tab of MainActivity. */
    protected static void showTab(MainActivity main, int tab) {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(tab).performClick();
    }

    /** The view of the page MainActivity shows: that of the pager's fragment for its current item. */
    protected static View shownPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }

    /** A call to the stand-in; the answer's body. */
    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static void type(Activity screen, int inputLayoutId, String text) {
        ((TextInputLayout) screen.findViewById(inputLayoutId)).getEditText().setText(text);
    }

    protected static String text(View root, int textViewId) {
        return ((TextView) root.findViewById(textViewId)).getText().toString();
    }
}
