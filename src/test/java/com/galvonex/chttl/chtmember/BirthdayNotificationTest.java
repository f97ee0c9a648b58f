package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galvonex.chttl.chtmember.util.BirthdayCheckAlarmReceiver;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The birthday-month notification. This test's JVM runs on 2027-03-06 (libfaketime, see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class BirthdayNotificationTest {

    @Test
    public void notifiesOnTheSixthOfTheBirthdayMonthOnceAMonth() {
        assertEquals("the test JVM's date", 6, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.setBirthdayMonth(Calendar.getInstance().get(Calendar.MONTH) + 2);
        new BirthdayCheckAlarmReceiver().onReceive(app, new Intent());
        assertEquals(0, shadowOf(notifications).size());

        app.setBirthdayMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
        new BirthdayCheckAlarmReceiver().onReceive(app, new Intent());
        new BirthdayCheckAlarmReceiver().onReceive(app, new Intent());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("範例公司會員", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }
}
