/*
 * Robolectric tests of the alarm picker. Each test picks a time on the TimePicker, taps set, and
 * then checks the shadow AlarmManager's scheduled alarm, the alarm time stored in AppSettings, the
 * intent the alarm fires and the toast text. setIn is the shared pick-and-tap step. Times are
 * compared to the whole second, because the picker works in minutes.
 */
package club.cyvenix.mobile.android;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * The shadow records every alarm set through the application's AlarmManager, so the tests can
     * read what the activity scheduled without any alarm going off.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

    // Picks now plus the given minutes and taps set; returns the picked time (seconds zeroed).
    private Calendar setIn(int minutes) throws InterruptedException {
        // The message counts from the tap: keep the pick and the tap within one minute.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) Thread.sleep(6000);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.MINUTE, minutes);
        // The picker holds only hours and minutes, so the expected time is the start of the picked
        // minute.
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        TimePicker picker = activity.findViewById(R.id.tpAlarmTime);
        // HOUR_OF_DAY gives the 24-hour value the picker takes. A pick that crosses midnight wraps
        // here, and the activity decides which day it falls on.
        picker.setHour(picked.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(picked.get(Calendar.MINUTE));
        activity.findViewById(R.id.ibSetAlarm).performClick();
        // A successful set closes the picker screen.
        assertTrue(activity.isFinishing());
        return picked;
    }

    @Test
    public void alarmIsSetForThePickedTimeAndOpensTheAlarmScreen() throws Exception {
        Calendar picked = setIn(65);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Dividing and multiplying by 1000 drops any milliseconds from the trigger; for example,
        // 12345 becomes 12000 and then equals the zeroed pick.
        assertEquals(picked.getTimeInMillis(), alarm.getTriggerAtMs() / 1000 * 1000);
        assertEquals(picked.getTimeInMillis(), AppSettings.from(RuntimeEnvironment.getApplication()).getAlarmTime() / 1000 * 1000);
        // The PendingIntent's saved intent is what the alarm will start when it fires.
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmCalledActivity.class.getName(), fires.getComponent().getClassName());
        assertEquals("The alarm will go off in 1 hours and 5 minutes.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastTimeMovesToTheNextDayAndTheMessageDropsAZeroPart() throws Exception {
        // One hour ago today is already past, so the activity moves the alarm to tomorrow. The
        // expected time gets the same extra day, and the gap becomes 23 hours with zero minutes.
        Calendar picked = setIn(-60);
        picked.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(picked.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000 * 1000);
        assertEquals("The alarm will go off in 23 hours.", ShadowToast.getTextOfLatestToast());
        // A second set replaces the first: only one alarm stays scheduled, and a zero hours part
        // is left out of the message.
        setIn(1);
        assertEquals("The alarm will go off in 1 minutes.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesTheAlarmAndIsShownOnlyWhenOneIsSet() throws Exception {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ibCancelAlarm).getVisibility());
        setIn(30);
        // A fresh activity reads the stored alarm and shows its cancel button.
        activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        activity.findViewById(R.id.ibCancelAlarm).performClick();
        // Cancelling stores 0 as the alarm time.
        assertEquals(0, AppSettings.from(activity).getAlarmTime());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(activity.getString(R.string.alarmcancelled), ShadowToast.getTextOfLatestToast());
    }
}
