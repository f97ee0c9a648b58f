package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DevicePageTest extends StandIn {

    private static ViewGroup list(View page, int frameId) {
        return (ViewGroup) ((ViewGroup) page.findViewById(frameId)).getChildAt(0);
    }

    @Test
    public void myDevicesListsTheBoundNumbersAndABroadbandNumberOpensItsDetail() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        main.findViewById(R.id.btnDevice).performClick();
        View page = shownPage(main);
        waitFor(() -> ((ViewGroup) page.findViewById(R.id.hinetFragment)).getChildCount() > 0);
        assertEquals(2, list(page, R.id.phoneFragment).getChildCount());
        assertEquals("72345678", ((android.widget.TextView) list(page, R.id.hinetFragment).getChildAt(0)).getText().toString());

        list(page, R.id.hinetFragment).getChildAt(0).performClick();
        HinetDetailActivity detail = open(HinetDetailActivity.class);
        assertEquals("寬頻 72345678", detail.getTitle().toString());
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.plan_name).equals("光世代 300M"));
        assertEquals("300M/100M", text(detail.getWindow().getDecorView(), R.id.network_bitrate));
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.paymentListFragment)).getChildCount() > 0);
        ViewGroup payments = list(detail.getWindow().getDecorView(), R.id.paymentListFragment);
        assertEquals(3, payments.getChildCount());
        assertEquals("未繳費", text(payments.getChildAt(2), R.id.payment_history_status));
    }

    @Test
    public void leavingTheDetailWhileItLoadsClosesItsProgress() {
        app.setPersonalID("A123456789");
        ActivityController<HinetDetailActivity> detail = Robolectric.buildActivity(HinetDetailActivity.class,
                new Intent(app, HinetDetailActivity.class).putExtra("device_num", "72345678")).create().start().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        detail.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
