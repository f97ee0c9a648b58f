package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import cht.chttl.test.chtPoint.R;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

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
        MainActivity main = startMain();
        MemberLoginActivity login = signIn(main, "galvonex01", "Pass1234");
        waitClosed(login);
        assertEquals("會員帳號：galvonex01", text(main.getWindow().getDecorView(), R.id.txtMemberID));
        assertEquals("白金會員", text(main.getWindow().getDecorView(), R.id.txtMemberType));
        assertEquals("歡樂點 1280點", text(main.getWindow().getDecorView(), R.id.txtPoint));
        assertEquals("SN1000001", app.getSN());
    }

    @Test
    public void wrongPasswordIsRefused() {
        MainActivity main = startMain();
        MemberLoginActivity login = signIn(main, "galvonex01", "wrong");
        assertTrue(alertMessage().contains("[錯誤代碼] -93"));
        assertTrue(!app.hasLogined());
    }

    @Test
    public void emptyPasswordIsNotSent() {
        MainActivity main = startMain();
        MemberLoginActivity login = signIn(main, "galvonex01", "");
        assertEquals("密碼不可空白", ((TextInputLayout) login.findViewById(R.id.inputMemberPW)).getError().toString());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void autoLoginUsesTheStoredToken() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        assertEquals("會員帳號：galvonex01", text(main.getWindow().getDecorView(), R.id.txtMemberID));
        assertEquals("A123456789", app.getPersonalID());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("TK1000001")));
    }

    @Test
    public void autoLoginWithAnUnknownTokenSignsOut() {
        MainActivity main = startSignedIn("TK-unknown", "galvonex01");
        assertEquals("", app.getMemberToken());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout_layout).getVisibility());
    }

    @Test
    public void simLoginFindsTheMemberRegisteredFromThisAddress() throws Exception {
        String ip = app.getLocalIpAddress(true);
        String token = new JSONObject(get("http://127.0.0.1:18080/member/register/code?mobile=0966000111")).getString("token");
        get("http://127.0.0.1:18080/member/register?vcode=" + server.lastCode("0966000111") + "&pid=E123456789&token=" + token + "&ip=" + ip);
        app.setAutoLogin(false);
        app.setSimBasedLogin(true);

        MainActivity main = startMain();
        MemberLoginActivity login = open(MemberLoginActivity.class);
        waitClosed(login);
        assertEquals("會員帳號：( 自動認證 )", text(main.getWindow().getDecorView(), R.id.txtMemberID));
        assertEquals("E123456789", app.getPersonalID());
    }

    @Test
    public void simLoginLeavesOutTheWifiAddress() throws Exception {
        String ip = app.getLocalIpAddress(false);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertNotEquals(ip, app.getLocalIpAddress(false));
    }

    @Test
    public void infoMenuOpensTheLoginDescription() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnLogin).performClick();
        MemberLoginActivity login = open(MemberLoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.point_info_item);
        MemberLoginDescActivity desc = open(MemberLoginDescActivity.class);
        shadowOf(desc).clickMenuItem(android.R.id.home);
        assertTrue(desc.isFinishing());
    }
}
