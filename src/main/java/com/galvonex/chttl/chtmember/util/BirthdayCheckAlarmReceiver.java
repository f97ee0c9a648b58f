/*
 * Runs on each alarm broadcast and posts a birthday notification at most once per calendar month.
 * It continues only on the 6th day of the month, only when the current month equals the birthday
 * month held by the application object, and only when the current "yyyyMM" string differs from the
 * last recorded one. After posting, it records the current month, so later triggers in the same
 * month stop at the third check. Tapping the notification opens a web address and dismisses it.
 */
package com.galvonex.chttl.chtmember.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 確認當前是否為我的生日月，以便適時顯示通知
 */
public class BirthdayCheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ChtMember", String.format("[%s][%s]",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        //確認今日是否為當前通知日，若為當前通知日，則進一步確認當前月份是否為我的生日月
        Calendar cal = Calendar.getInstance();

        // Every day except the 6th returns here. The month check that follows adds 1 because
        // Calendar.MONTH counts from 0, so March reads 2 and is compared as 3 with the stored
        // birthday month.
        if (cal.get(Calendar.DAY_OF_MONTH) != 6) {                //並非通知日，無反應
            Log.i("ChtMember", String.format("[%s][%s]today is not notification day",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
            return;
        }

        //至此為通知日，進一步確認當前月份是否為我的生日月
        if (cal.get(Calendar.MONTH) + 1 != ((MyApplication)context.getApplicationContext()).getBirthdayMonth()) {  //並非生日月，無反應
            Log.i("ChtMember", String.format("[%s][%s]today is not month of my birthday",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
            return;
        }

        //至此為我的生日月，確認本月是否已發通知
        String currentMonth = new SimpleDateFormat("yyyyMM").format(cal.getTime());   //當前月份
        // If the recorded value is null, equalsIgnoreCase returns false and the notice goes ahead.
        if (currentMonth.equalsIgnoreCase(((MyApplication)context.getApplicationContext()).getNotifyBirthdayMonth())) {
            Log.i("ChtMember", String.format("[%s][%s]has notify",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
            return;
        }

        //本月未發通知，開始設定通知
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://redirect.example/r/26325"));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates it,
        // instead of creating another one on each run.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mbr_gift_color);        //通知欄的大圖示
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.mbr_gift)
                .setLargeIcon(icon)
                .setWhen(System.currentTimeMillis())    //設置該通知發生的時間
                .setContentTitle("範例公司會員")
                .setContentText("範例公司祝您生日快樂！快來領取白金會員專屬生日禮！(名額有限、送完為止)")
                .setContentIntent(contentIntent)    //設置點擊通知時開啟的內容
                .setAutoCancel(true);

        // Because the notification id is fixed, a newer notice replaces one that is still showing
        // instead of adding a second.
        notificationManager.notify(0x1, builder.build());
        // The month is recorded only after notify, so if an earlier step fails, a later trigger on
        // the 6th of that month tries again.
        Log.i("ChtMember", String.format("[%s][%s]notify %s",this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), currentMonth));
        ((MyApplication)context.getApplicationContext()).setNotifyBirthdayMonth(currentMonth);   //紀錄本月已發通知
    }
}
