package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OffersTest extends StandIn {

    @Test
    public void offersPageShowsTheOffersWithTheirImages() {
        MainActivity main = startMain();
        showTab(main, 4);
        ViewGroup list = (ViewGroup) shownPage(main).findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.progressBar).getVisibility() == View.GONE
                && list.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("冬季會員獨享", text(list.getChildAt(0), R.id.title));
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        assertTrue(list.getChildAt(0).findViewById(R.id.btnLine).isClickable());

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/member/page/offer2", opened.getDataString());
    }

    @Test
    public void forgottenIdOpensTheStandInsPage() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnLogin).performClick();
        MemberLoginActivity login = open(MemberLoginActivity.class);
        login.findViewById(R.id.txtForgetMemberID).performClick();
        MemberWebActivity web = open(MemberWebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/member/page/forget_id", url);
        assertTrue(get(url).contains("忘記帳號"));
    }
}
