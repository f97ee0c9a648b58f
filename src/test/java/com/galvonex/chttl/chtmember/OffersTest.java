package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cht.chttl.test.chtPoint.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

        // A link that no app on the device opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(0).performClick();
        assertEquals("無法找到開啟連結的APP", ShadowToast.getTextOfLatestToast());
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

        // An image of the page that fails to load is no connection error.
        WebView view = (WebView) web.findViewById(R.id.web_content);
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "Not found"; }
        });
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
