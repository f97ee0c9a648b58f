package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;

public class RegisterTest extends StandIn {

    private MemberRegisterActivity requestCode(String phone) {
        MainActivity main = startMain();
        main.findViewById(R.id.btnRegister).performClick();
        MemberRegisterActivity register = open(MemberRegisterActivity.class);
        type(register, R.id.inputPhoneNumber, phone);
        register.findViewById(R.id.btnRequestSecurityCode).performClick();
        waitFor(() -> register.findViewById(R.id.inputSecurityCode).getVisibility() == View.VISIBLE);
        return register;
    }

    @Test
    public void registerWithTheTextedCodeSignsTheNewMemberIn() {
        MemberRegisterActivity register = requestCode("0955666777");
        type(register, R.id.inputSecurityCode, server.lastCode("0955666777"));
        type(register, R.id.inputPersonalID, "D123456789");
        register.findViewById(R.id.btnRegister).performClick();
        waitFor(register::isFinishing);

        MemberLoginActivity login = open(MemberLoginActivity.class);
        waitClosed(login);
        assertEquals("0955666777", app.getMemberID());
        assertEquals("D123456789", app.getPersonalID());
        assertTrue(app.hasLogined());
    }

    @Test
    public void aWrongCodeIsRefused() {
        MemberRegisterActivity register = requestCode("0955666777");
        type(register, R.id.inputSecurityCode, "000000".equals(server.lastCode("0955666777")) ? "111111" : "000000");
        type(register, R.id.inputPersonalID, "D123456789");
        register.findViewById(R.id.btnRegister).performClick();
        assertTrue(alertMessage().contains("[錯誤代碼] -3"));
    }
}
