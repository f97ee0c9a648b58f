package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cht.chttl.test.chtPoint.R;

import org.junit.Test;

public class PointPageTest extends StandIn {

    private static int rows(View root) {
        return ((RecyclerView) ((ViewGroup) root.findViewById(R.id.pointBookListFragment)).getChildAt(0)).getChildCount();
    }

    @Test
    public void pointsPageShowsBalanceAndHistoryAndTheDetailListsAll() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        showTab(main, 1);
        View page = shownPage(main);
        waitFor(() -> text(page, R.id.mempnt).equals("1280 點"));
        assertEquals("120 點", text(page, R.id.exprpnt));
        waitFor(() -> ((ViewGroup) page.findViewById(R.id.pointBookListFragment)).getChildCount() > 0);
        assertEquals(5, rows(page));

        page.findViewById(R.id.showAllButton).performClick();
        PointDetailActivity detail = open(PointDetailActivity.class);
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.pointBookListFragment)).getChildCount() > 0);
        View list = ((ViewGroup) detail.findViewById(R.id.pointBookListFragment)).getChildAt(0);
        assertEquals(6, ((ViewGroup) list).getChildCount());
        assertEquals("-50", text(((ViewGroup) list).getChildAt(1), R.id.point_book_list_point));
        assertEquals("範例電信", text(((ViewGroup) list).getChildAt(5), R.id.point_book_list_source));
    }

    @Test
    public void memberPageQueriesThePointWhenItHasNone() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        app.setPoint("");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcast_refresh_member_info"));
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.txtPoint).equals("歡樂點 1280點"));
        assertEquals("1280", app.getPoint());
    }

    @Test
    public void infoMenuOpensThePointDescription() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        showTab(main, 1);
        shadowOf(main).clickMenuItem(R.id.point_info_item);
        PointDescActivity desc = open(PointDescActivity.class);
        shadowOf(desc).clickMenuItem(android.R.id.home);
        assertTrue(desc.isFinishing());
    }
}
