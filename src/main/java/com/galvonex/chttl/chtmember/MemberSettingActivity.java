/*
 * Runs the member settings screen, reading login state, the member ID and three preference flags
 * from the shared MyApplication object and writing each switch change straight back to it. When
 * logged in, the screen shows the member ID and hides the login button. When logged out, it hides
 * the ID, shows the button and disables the birthday switch. The login button checks network
 * availability first, then opens MemberLoginActivity and closes this screen. Back and the action
 * bar's up arrow both just finish the activity.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

public class MemberSettingActivity extends AppCompatActivity {

    /**
     * Turns on the action bar's up arrow behind an SDK check for level 11. A tap on that arrow
     * reaches onOptionsItemSelected as android.R.id.home.
     */
    @TargetApi(11)
    private void enableHomeAsUp(){
        if (Build.VERSION.SDK_INT >= 11) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back ends this activity with finish().
     */
    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the class simple name and the method name found at index 2 of the current thread's
        // stack trace.
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_setting);

        enableHomeAsUp();

        //set login functions
        boolean loginState = ((MyApplication)this.getApplication()).hasLogined();

        String birthdayText = ((MyApplication)this.getApplication()).getBirthday();
        if(birthdayText.isEmpty()){
        }
        String memberType = ((MyApplication)this.getApplication()).getMemberType();
        if(memberType.equalsIgnoreCase("1")) {
        }
        else {
        }

        //set birthday remind switch
        SwitchCompat birthdaySwitch = (SwitchCompat) findViewById(R.id.schBirthdayNotify);
        // The stored flag is applied before the listener is attached, so this initial setChecked
        // neither saves the flag nor touches the alarm.
        birthdaySwitch.setChecked(((MyApplication)this.getApplication()).isBirthdayNotify());
        // Each toggle saves the new flag first and then calls updateBirthdayCheckAlarm.
        birthdaySwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)MemberSettingActivity.this.getApplication()).setBirthdayNotify(isChecked);
                ((MyApplication)MemberSettingActivity.this.getApplication()).updateBirthdayCheckAlarm();
            }
        });
        // A logged-out user sees the stored reminder value but cannot change it.
        if(!loginState){
            birthdaySwitch.setEnabled(false);
        }

        // Login decides which of the two views is shown: the member ID text or the login button,
        // never both.
        if(loginState) {
            ((TextView)this.findViewById(R.id.txtMemberID)).setText(((MyApplication)this.getApplication()).getMemberID());
            ((TextView)this.findViewById(R.id.txtMemberID)).setVisibility(View.VISIBLE);
            ((Button)this.findViewById(R.id.btnLogin)).setVisibility(View.GONE);
        }
        else{
            ((TextView)this.findViewById(R.id.txtMemberID)).setText("");
            ((TextView)this.findViewById(R.id.txtMemberID)).setVisibility(View.GONE);
            ((Button)this.findViewById(R.id.btnLogin)).setVisibility(View.VISIBLE);
        }
        ((Button)this.findViewById(R.id.btnLogin)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, only a non-cancelable notice appears and the user stays on this
                // screen. Its button merely closes the dialog.
                if (!((MyApplication) MemberSettingActivity.this.getApplication()).isNetworkAvailable()) {
                    new AlertDialog.Builder(MemberSettingActivity.this)
                            .setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    // Opens the login screen with login_type 1 and close_after_fail false. This
                    // activity then finishes, so it is no longer in the back stack behind the
                    // login screen.
                    Intent intent = new Intent();
                    intent.setClass(MemberSettingActivity.this, MemberLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("login_type", 1);
                    bundle.putBoolean("close_after_fail", false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });
        //set auto login switch
        Log.d("ChtMember", String.format("[%s][%s]<isAutoLogin>%b",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName(), ((MyApplication)this.getApplication()).isAutoLogin()));

        // Same pattern as the birthday switch: the stored value is set before the listener, and
        // each toggle is saved through setAutoLogin, with no login check.
        SwitchCompat autoLoginSwitch = (SwitchCompat) findViewById(R.id.schAutoLogin);
        autoLoginSwitch.setChecked(((MyApplication)this.getApplication()).isAutoLogin());
        autoLoginSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)MemberSettingActivity.this.getApplication()).setAutoLogin(isChecked);
            }
        });
        //set SIM-based login switch
        SwitchCompat simLoginSwitch = (SwitchCompat) findViewById(R.id.schSIMbasedLogin);
        // SIM-based login follows the same pattern, saved through setSimBasedLogin.
        simLoginSwitch.setChecked(((MyApplication)this.getApplication()).isSimBasedLogin());
        simLoginSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)MemberSettingActivity.this.getApplication()).setSimBasedLogin(isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The up arrow finishes the activity just like Back. Any other item goes to the default
     * handling, and that result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
