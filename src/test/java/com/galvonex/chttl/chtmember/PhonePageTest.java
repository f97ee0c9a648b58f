package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;

public class PhonePageTest extends StandIn {

    /** The phone page, once its data has come. */
    private View showPhonePage(MainActivity main) {
        showTab(main, 2);
        waitFor(() -> shownPage(main).findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE
                || text(shownPage(main), R.id.descTextView).matches("非4G門號|伺服器.*"));
        return shownPage(main);
    }

    @Test
    public void phonePageShowsTheUsageOfThe4GPlan() {
        View page = showPhonePage(startSignedIn("TK1000001", "galvonex01"));
        assertEquals("0912345678", text(page, R.id.textView4));
        assertEquals("512MB", text(page, R.id.data_usage));
        assertEquals("MB", text(page, R.id.textView2));
        assertEquals("8則", text(page, R.id.sms_usage));
    }

    /** Plan 5 shows its data total; another plan, or a number that isn't the member's, a notice. */
    @Test
    public void phonePageFollowsThePlan() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        String[][] cases = {{"0922333444", "C123456789"}, {"0933555777", "A123456789"}, {"0922333444", "A123456789"}};
        String[] shown = new String[3];
        for (int i = 0; i < cases.length; i++) {
            app.setPhone(cases[i][0]);
            app.setPersonalID(cases[i][1]);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcast_bind_phone_success"));
            View page = showPhonePage(main);
            shown[i] = page.findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE
                    ? text(page, R.id.textView) : text(page, R.id.descTextView);
        }
        assertEquals("吃到飽", shown[0]);
        assertEquals("非4G門號", shown[1]);
        assertEquals("伺服器忙線中,請下拉重新整理！-5", shown[2]);
    }
}
