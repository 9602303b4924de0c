/*
 * Lets the user pick a wake-up time, then schedules or cancels a system alarm that opens
 * AlarmCalledActivity. onCreate reads the stored alarm time from AppSettings once into alarmTime
 * and presets the picker from it. Both button handlers use that captured value to decide whether
 * an earlier alarm must be cancelled first. Set and cancel build the same PendingIntent, so they
 * refer to one alarm. Each writes the new state back to AppSettings (the trigger time, or 0 for
 * none) before closing the screen.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import club.cyvenix.mobile.android.utils.AppSettings;

import java.util.Calendar;
import java.util.Date;

public class AlarmActivity extends Activity {
    private TimePicker timePicker;
    private ImageButton setAlarmButton;
    private ImageButton cancelAlarmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        timePicker = (TimePicker) findViewById(R.id.tpAlarmTime);
        // 24-hour mode lets the picker's hour be used directly as Calendar.HOUR_OF_DAY when the
        // alarm is set.
        timePicker.setIs24HourView(true);
        Calendar nowCalendar = Calendar.getInstance();
        int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);

        // Only the hour is preset to now; the minute keeps the picker's default unless a stored
        // alarm overrides both below.
        timePicker.setCurrentHour(hour);

        AppSettings appSettings = AppSettings.from(getApplicationContext());
        final long alarmTime = appSettings.getAlarmTime();

        // A stored 0 means no alarm is pending, as written by the cancel handler; a positive value
        // is the epoch-millisecond trigger time saved by the set handler.
        if (alarmTime > 0) {

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(new Date(alarmTime));

            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        setAlarmButton = (ImageButton)findViewById(R.id.ibSetAlarm);
        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmCalledActivity.class);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                alarmIntent.putExtra("alarmCall", true);
                // The same target class, request code 0 and flags give the same PendingIntent
                // identity as the one scheduled earlier, so cancel removes the previous alarm and
                // FLAG_UPDATE_CURRENT reuses it rather than adding another.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (alarmTime > 0) {
                    try {
                        alarmManager.cancel(pendingIntent);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }


                int hour = timePicker.getCurrentHour();
                int min = timePicker.getCurrentMinute();

                Calendar calendar = Calendar.getInstance();

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, 0);

                Date dateAlarm = calendar.getTime();

                // Seconds are zeroed so the alarm fires on the minute; if that moment today is now
                // or already past, the alarm moves to tomorrow. Example: at 22:30, picking 07:00
                // gives today 07:00, which is past, so the trigger becomes tomorrow 07:00.
                if (dateAlarm.compareTo(new Date()) <=0 ) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                long triggerTime = calendar.getTimeInMillis();

                // From Lollipop, setAlarmClock registers a user alarm clock with the same
                // PendingIntent as its show intent; older releases use a wake-up RTC alarm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, pendingIntent), pendingIntent);
                else alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                AppSettings.from(getApplicationContext()).setAlarmTime(triggerTime);

                Date dateNow = new Date();
                // Whole minutes remaining, rounded up by adding 1 after the truncating division.
                // Example: 8 h 29 min 30 s left is 509 after division, 510 with the +1, shown as 8
                // hours and 30 minutes.
                long minutesLeft = (calendar.getTime().getTime() - dateNow.getTime()) / 60000 + 1;

                int hoursLeft = (int)(minutesLeft / 60);
                minutesLeft = (minutesLeft % 60);

                String strMessage = String.format(getResources().getString(R.string.alarmmessagehm), hoursLeft, minutesLeft);
                // Hours-only text is used when the minutes are 0, and minutes-only text when less
                // than an hour is left.
                if (hoursLeft == 0)
                    strMessage = String.format(getResources().getString(R.string.alarmmessagem), minutesLeft);
                else if (minutesLeft == 0)
                    strMessage = String.format(getResources().getString(R.string.alarmmessageh), hoursLeft);

                Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_SHORT).show();

                finish();
            }
        });

        cancelAlarmButton = (ImageButton)findViewById(R.id.ibCancelAlarm);
        cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmCalledActivity.class);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                alarmIntent.putExtra("alarmCall", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (alarmTime > 0) {
                    try {
                        alarmManager.cancel(pendingIntent);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }

                AppSettings.from(getApplicationContext()).setAlarmTime(0);

                Toast.makeText(getApplicationContext(),R.string.alarmcancelled, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // With no stored alarm there is nothing to cancel, so the cancel button is removed from
        // the layout.
        if (alarmTime == 0)
            cancelAlarmButton.setVisibility(View.GONE);
    }
}
