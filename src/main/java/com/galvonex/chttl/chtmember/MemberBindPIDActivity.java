/*
 * Runs the personal-ID binding flow inside one fragment container. On a fresh start, onCreate
 * shows a chooser with two options that map to ids 1 and 2. onPidSelected then adds the phone or
 * broadband binding fragment on the back stack. When either fragment reports a bound ID through
 * onPersonalIdBound, the ID is saved on the application, a local broadcast is sent and the
 * activity finishes. Back press is swallowed while either binding fragment reports it is busy.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.bind.BindHinetPidFragment;
import com.galvonex.chttl.chtmember.bind.BindPidFragment;
import com.galvonex.chttl.chtmember.bind.WhichPidFragment;

public class MemberBindPIDActivity extends AppCompatActivity implements BindPidFragment.OnBindPersonalIdListener, BindHinetPidFragment.OnBindPersonalIdListener, WhichPidFragment.OnPidSelectedListener {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Shows the up arrow only on Honeycomb and later; its tap arrives as android.R.id.home in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPidSelected(int selectedPid) {
        // Case 1 has no break and falls into case 2, so both ids share one path. Any other value
        // does nothing.
        switch (selectedPid) {
            case 1:
                // 進入手機客戶證號綁定流程
            case 2:
                // 進入寬頻客戶證號綁定流程
                // step 1 - 先把上一幕的 fragment 拿掉
                if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                    // With exactly two back stack entries, the newest is popped first, so a new
                    // binding fragment does not stack on top of it.
                    getSupportFragmentManager().popBackStack();
                }

                // step 2 - 將 fragment 放置到適當的 layout
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (selectedPid == 1) {
                    // Each fragment is tagged with its class name, the tag onBackPressed uses to
                    // find it; add keeps the chooser underneath.
                    ft.add(R.id.fragment, BindPidFragment.newInstance(), BindPidFragment.class.getName());
                } else {
                    ft.add(R.id.fragment, BindHinetPidFragment.newInstance(), BindHinetPidFragment.class.getName());
                }
                // Back then removes the binding fragment and returns to the chooser.
                ft.addToBackStack(null);
                ft.commit();
                break;
        }
    }

    @Override
    public void onPersonalIdBound(String pid) {
        // 把綁定好的證號存起來
        ((MyApplication) getApplication()).setPersonalID(pid);
        // 發送 broadcast
        final Intent intent = new Intent("broadcast_bind_pid_success");
        android.support.v4.content.LocalBroadcastManager.getInstance(MemberBindPIDActivity.this).sendBroadcast(intent);

        // 綁定成功 直接 finish
        finish();
    }

    @Override
    public void onBackPressed() {
        // 轉圈圈時不能 finish
        Fragment frg = getSupportFragmentManager().findFragmentByTag(BindPidFragment.class.getName());
        if (frg != null) {
            BindPidFragment bpf = (BindPidFragment) frg;
            if (bpf.isLoading()) {
                return;
            }
        }
        frg = getSupportFragmentManager().findFragmentByTag(BindHinetPidFragment.class.getName());
        if (frg != null) {
            BindHinetPidFragment bpf = (BindHinetPidFragment) frg;
            if (bpf.isBinding()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_bind_pid);
        setupActionBar();

        // 透過兩種選項讓使用者選擇身分證字號輸入方式
        int[] resIds = {R.drawable.phone, R.drawable.wifi};
        String[] resLabels = {"手機客戶設定證號", "寬頻客戶設定證號"};
        // Parallel to resIds and resLabels by index; these values are what onPidSelected switches
        // on.
        int[] resIntArray = {1, 2};
        WhichPidFragment fragment = WhichPidFragment.newInstance(resIds, resLabels, resIntArray);

        // 畫面重建時由 FragmentManager 還原原本的 fragment
        if (savedInstanceState == null) {
            // Runs only on a fresh start, because after recreation the FragmentManager restores
            // the existing fragments.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rlt = false;
        switch (item.getItemId()) {
            // Up finishes the whole activity instead of popping one fragment.
            case android.R.id.home:
                finish();
                rlt = true;
                break;
            default:
                rlt = super.onOptionsItemSelected(item);
                break;
        }
        return rlt;
    }

}
