package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The member page's bind buttons, for a member with nothing bound yet. */
public class BindTest extends StandIn {

    private MainActivity main;

    private <T extends android.app.Activity> T openFromMemberPage(int buttonId, Class<T> screen) {
        main = startSignedIn("TK1000002", "galvonex02");
        main.findViewById(buttonId).performClick();
        return open(screen);
    }

    private String memberPage(int textViewId) {
        return text(main.getWindow().getDecorView(), textViewId);
    }

    private void requestCode(android.app.Activity screen, View form, String phone) {
        type(screen, R.id.inputPhoneNumber, phone);
        form.findViewById(R.id.btnRequestSecurityCode).performClick();
        waitFor(() -> form.findViewById(R.id.inputSecurityCode).getVisibility() == View.VISIBLE);
        type(screen, R.id.inputSecurityCode, server.lastCode(phone));
    }

    @Test
    public void bindAnotherCarriersPhone() throws Exception {
        MemberBindPhoneActivity bind = openFromMemberPage(R.id.btnBindPhone, MemberBindPhoneActivity.class);
        requestCode(bind, bind.getWindow().getDecorView(), "0955111222");
        assertEquals(View.INVISIBLE, bind.findViewById(R.id.inputMemberPW).getVisibility());
        bind.findViewById(R.id.btnBindPhone).performClick();
        waitClosed(bind);
        waitFor(() -> memberPage(R.id.txtPhone).equals("手機號碼：0955111222"));
        assertTrue(get("http://127.0.0.1:18080/member/login/auto?token=TK1000002").contains("\"mobile\":\"0955111222\""));
    }

    @Test
    public void bindingTheOperatorsPhoneNeedsTheMembersPassword() {
        MemberBindPhoneActivity bind = openFromMemberPage(R.id.btnBindPhone, MemberBindPhoneActivity.class);
        requestCode(bind, bind.getWindow().getDecorView(), "0922333444");
        assertEquals(View.VISIBLE, bind.findViewById(R.id.inputMemberPW).getVisibility());
        type(bind, R.id.inputPersonalID, "C123456789");
        type(bind, R.id.inputMemberPW, "wrong");
        bind.findViewById(R.id.btnBindPhone).performClick();
        assertTrue(alertMessage().contains("[錯誤代碼] -4"));
        ShadowDialog.getLatestDialog().dismiss();

        type(bind, R.id.inputMemberPW, "Pass5678");
        bind.findViewById(R.id.btnBindPhone).performClick();
        waitClosed(bind);
        waitFor(() -> memberPage(R.id.txtPhone).equals("手機號碼：0922333444"));
        // The member's password and personal ID go in the request's body, not its address.
        String query = server.lastQuery("/member/bind/phone/cht");
        assertFalse(query.contains("snpd") || query.contains("pid="));
    }

    private View choosePid(MemberBindPIDActivity bind, int row) {
        ViewGroup choices = (ViewGroup) ((ViewGroup) bind.findViewById(R.id.fragment)).getChildAt(0);
        choices.getChildAt(row).performClick();
        waitFor(() -> ((ViewGroup) bind.findViewById(R.id.fragment)).getChildCount() == 2);
        return ((ViewGroup) bind.findViewById(R.id.fragment)).getChildAt(1);
    }

    @Test
    public void bindPersonalIdByMobile() {
        MemberBindPIDActivity bind = openFromMemberPage(R.id.btnBindPersonalID, MemberBindPIDActivity.class);
        View form = choosePid(bind, 0);
        requestCode(bind, form, "0922333444");
        type(bind, R.id.inputPersonalID, "C123456789");
        form.findViewById(R.id.btnBindEmomePersonalID).performClick();
        waitClosed(bind);
        waitFor(() -> memberPage(R.id.txtPersonalID).equals("您的身分證證號：C12345****"));
        // The pages that need a personal ID are made again in their bound layout.
        assertTrue(main.findViewById(R.id.showAllButton) != null);
    }

    @Test
    public void bindPersonalIdByBroadbandAccount() {
        MemberBindPIDActivity bind = openFromMemberPage(R.id.btnBindPersonalID, MemberBindPIDActivity.class);
        View form = choosePid(bind, 1);
        type(bind, R.id.inputHinetHN, "88776655");
        type(bind, R.id.inputHinetPW, "hinet5678");
        type(bind, R.id.inputPersonalID, "A123456789");
        form.findViewById(R.id.btnBindHinetPersonalID).performClick();
        assertTrue(alertMessage().contains("[錯誤代碼] -5"));
        ShadowDialog.getLatestDialog().dismiss();

        type(bind, R.id.inputPersonalID, "C123456789");
        form.findViewById(R.id.btnBindHinetPersonalID).performClick();
        waitClosed(bind);
        waitFor(() -> "C123456789".equals(app.getPersonalID()));
        String query = server.lastQuery("/member/bind/pid/hinet");
        assertFalse(query.contains("hnpd") || query.contains("pid="));
    }

    @Test
    public void theChosenBindFormOutlivesTheScreenBeingMadeAgain() {
        ActivityController<MemberBindPIDActivity> bind = Robolectric.buildActivity(MemberBindPIDActivity.class).setup();
        choosePid(bind.get(), 1);
        bind.recreate();
        waitFor(() -> true);
        assertTrue(bind.get().findViewById(R.id.inputHinetHN) != null);
    }

    @Test
    public void bindBirthdayFromThePicker() throws Exception {
        MemberBindBirthdayActivity bind = openFromMemberPage(R.id.btnBindBirthday, MemberBindBirthdayActivity.class);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitClosed(bind);
        waitFor(() -> memberPage(R.id.txtBirthday).equals("03月份 會員壽星"));
        assertTrue(get("http://127.0.0.1:18080/member/login/auto?token=TK1000002").contains("\"birthday\":\"1990/03/05\""));
    }

    @Test
    public void cancellingThePickerBindsNothing() {
        MemberBindBirthdayActivity bind = openFromMemberPage(R.id.btnBindBirthday, MemberBindBirthdayActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        waitClosed(bind);
        assertEquals("", app.getBirthday());
    }
}
