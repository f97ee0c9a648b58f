/*
 * On its broadcast, reads the birthday month kept by the application object and starts the
 * birthday check alarm only when a month is set.
 */
package com.galvonex.chttl.chtmember.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvonex.chttl.chtmember.MyApplication;

/**
 * 確認我的生日月是否設定，若有設定則啟動生日月提醒鬧鐘
 */
public class SystemBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int myBirthdayMonth = ((MyApplication)context.getApplicationContext()).getBirthdayMonth();

        Log.i("ChtMember", String.format("[%s][%s]<myBirthdayMonth>%d",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), myBirthdayMonth));
        // 0 means no month is set; any other value starts the alarm.
        if (myBirthdayMonth != 0) { //若我的生日月已設定，則啟動生日月提醒鬧鐘
            ((MyApplication)context.getApplicationContext()).startBirthdayCheckAlarm();
            Log.i("ChtMember", String.format("[%s][%s]<startBirthdayCheckAlarm>",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        }
    }
}
