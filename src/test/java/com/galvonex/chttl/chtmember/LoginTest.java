package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends StandIn {

    private MemberLoginActivity signIn(MainActivity main, String id, String password) {
        main.findViewById(R.id.btnLogin).performClick();
        MemberLoginActivity login = open(MemberLoginActivity.class);
        type(login, R.id.inputMemberID, id);
        type(login, R.id.inputMemberPW, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void fullLoginShowsTheMember() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MemberLoginActivity login = signIn(main, "galvonex01", "Pass1234");
        waitFor(() -> login.isFinishing() && text(main.getWindow().getDecorView(), R.id.txtMemberID).contains("galvonex01"));
        assertEquals("白金會員", text(main.getWindow().getDecorView(), R.id.txtMemberType));
        assertEquals("歡樂點 1280點", text(main.getWindow().getDecorView(), R.id.txtPoint));
        assertEquals("SN1000001", app.getSN());
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MemberLoginActivity login = signIn(main, "galvonex01", "wrong");
        assertTrue(alertMessage().contains("[錯誤代碼] -93"));
        assertTrue(!app.hasLogined());
    }

    @Test
    public void emptyPasswordIsNotSent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MemberLoginActivity login = signIn(main, "galvonex01", "");
        assertEquals("密碼不可空白", ((TextInputLayout) login.findViewById(R.id.inputMemberPW)).getEditText().getError().toString());
        assertTrue(!login.isFinishing());
    }
}
