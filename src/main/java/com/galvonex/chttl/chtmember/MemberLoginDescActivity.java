/*
 * Shows a static description screen whose toolbar close icon, like the back key, finishes the
 * activity.
 */
package com.galvonex.chttl.chtmember;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cht.chttl.test.chtPoint.R;

public class MemberLoginDescActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Finishes directly instead of deferring to the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login_desc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Taps on this navigation icon arrive as android.R.id.home in onOptionsItemSelected, which
        // finishes the screen.
        toolbar.setNavigationIcon(R.drawable.ic_close_blackpx);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rlt = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                rlt = true;
                break;
            default:
                // Unhandled items fall to the default handling, which returns false unless a base
                // class consumes them.
                rlt = super.onOptionsItemSelected(item);
                break;
        }
        return rlt;
    }

}
