/*
 * Robolectric tests of the screen that opens when the alarm fires. Before each test, setUp stores
 * an alarm time of now, sets the music volume to 8 and starts AlarmCalledActivity with the
 * alarmCall extra. The tests then cover the greeting and clock, snoozing, and stopping. The
 * service's private restoreTimer and the activity's clockThread are read by reflection to check
 * that leaving the screen ends both.
 */
package club.cyvenix.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmCalledActivityTest {

    /**
     * Each test gets a new directory, which is deleted afterwards; its root is handed to
     * RadioHost.
     */
    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private RadioHost host;
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private ActivityController<AlarmCalledActivity> alarm;

    @Before
    public void setUp() throws Exception {
        host = new RadioHost(library.getRoot());
        AppSettings.from(RuntimeEnvironment.getApplication()).setAlarmTime(System.currentTimeMillis());
        // A nonzero start volume lets the tests tell that the activity changed it, whether down to
        // 0 for the fade-in or to 1 after snoozing.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // As the alarm's PendingIntent starts it.
        Intent fired = new Intent(RuntimeEnvironment.getApplication(), AlarmCalledActivity.class).putExtra("alarmCall", true);
        alarm = Robolectric.buildActivity(AlarmCalledActivity.class, fired).setup();
        // The tests assume the radio has reached Playing before they start.
        host.waitFor(RadioStates.Playing);
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so the host is closed every time.
        host.close();
    }

    /**
     * The tests take a null field to mean that no volume restore is pending.
     */
    private Object restoreTimer() throws Exception {
        Field field = host.service.getClass().getDeclaredField("restoreTimer");
        field.setAccessible(true);
        return field.get(host.service);
    }

    @Test
    public void firedAlarmGreetsShowsTheClockAndFadesTheRadioIn() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The greeting is chosen by hour: 3 to 11 gives morning, 12 to 17 gives afternoon, and any
        // other hour gives night; for example, 12 gives goodafternoon and 2 gives goodnight.
        int greeting = hour >= 3 && hour <= 11 ? R.string.goodmorning : hour <= 17 && hour > 11 ? R.string.goodafternoon : R.string.goodnight;
        AlarmCalledActivity activity = alarm.get();
        assertEquals(activity.getString(greeting), ((TextView) activity.findViewById(R.id.tvPPMessage)).getText().toString());
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // Zero-padded 24-hour text sorts like the time itself, for example "09:05" before "09:06",
        // so this waits until the clock shows a time no earlier than the moment taken above.
        RadioHost.runUntil(() -> now.compareTo(((TextView) activity.findViewById(R.id.tvAlarmTime)).getText().toString()) <= 0);
        // Firing the alarm clears the stored alarm time.
        assertEquals(0, AppSettings.from(activity).getAlarmTime());
        // The fade-in starts from silence.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void snoozeFadesOutForFiveMinutesAndLeavingCancelsTheRestore() throws Exception {
        alarm.get().findViewById(R.id.ibSnooze).performClick();
        RadioHost.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 1);
        // Reflection errors count as not yet, so runUntil keeps polling instead of failing.
        RadioHost.runUntil(() -> { try { return restoreTimer() != null; } catch (Exception e) { return false; } });
        // Snoozing only lowers the volume; the radio keeps playing.
        assertEquals(RadioStates.Playing, host.service.getState());
        // Running the lifecycle to the end must clear the pending restore.
        alarm.pause().stop().destroy();
        assertNull(restoreTimer());
    }

    @Test
    public void stopStopsTheRadioAndClosesTheScreen() throws Exception {
        alarm.get().findViewById(R.id.ibStop).performClick();
        assertEquals(RadioStates.Stopped, host.service.getState());
        assertTrue(alarm.get().isFinishing());
        // The closed screen's clock ends with it.
        Field field = AlarmCalledActivity.class.getDeclaredField("clockThread");
        field.setAccessible(true);
        // The thread is read before destroy, so the test holds the thread object itself and not
        // whatever the field holds later.
        Thread clock = (Thread) field.get(alarm.get());
        alarm.pause().stop().destroy();
        // The join gives the clock up to three seconds to end; isAlive then shows the thread
        // really stopped.
        clock.join(3000);
        assertFalse(clock.isAlive());
    }
}
