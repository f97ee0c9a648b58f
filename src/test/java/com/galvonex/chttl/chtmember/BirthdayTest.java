package com.galvonex.chttl.chtmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import android.support.v7.widget.SwitchCompat;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.util.SystemBootReceiver;

import org.junit.Test;

/** The birthday-month alarm. */
public class BirthdayTest extends StandIn {

    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void bootStartsTheAlarmWhenABirthdayMonthIsStored() {
        new SystemBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, alarms());
        app.setBirthdayMonth(7);
        new SystemBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms());
    }

    @Test
    public void settingsSwitchStartsAndStopsTheAlarmForAPlatinumMember() {
        MainActivity main = startSignedIn("TK1000001", "galvonex01");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        MemberSettingActivity settings = open(MemberSettingActivity.class);
        SwitchCompat notify = (SwitchCompat) settings.findViewById(R.id.schBirthdayNotify);
        notify.performClick();
        assertTrue(app.isBirthdayNotify());
        assertEquals(7, app.getBirthdayMonth());
        assertEquals(1, alarms());
        notify.performClick();
        assertEquals(0, app.getBirthdayMonth());
        assertEquals(0, alarms());
    }
}
