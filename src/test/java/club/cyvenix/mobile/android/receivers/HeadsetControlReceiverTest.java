package club.cyvenix.mobile.android.receivers;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.objects.RadioStates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadsetControlReceiverTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    // A press as the system broadcasts it: key down, then key up.
    private static void press(int keyCode) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaButtonBroadcastsPlayAndStopByState() throws Exception {
        try (RadioHost host = new RadioHost(library.getRoot())) {
            // Unbound at first: the receiver binds, then a state of None plays on any key.
            press(KeyEvent.KEYCODE_MEDIA_PAUSE);
            host.waitFor(RadioStates.Playing);
            // While playing, PLAY is ignored and PLAY_PAUSE stops.
            press(KeyEvent.KEYCODE_MEDIA_PLAY);
            assertEquals(RadioStates.Playing, host.service.getState());
            press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertEquals(RadioStates.Stopped, host.service.getState());
            // While stopped, PAUSE is ignored and the headset hook plays.
            press(KeyEvent.KEYCODE_MEDIA_PAUSE);
            assertEquals(RadioStates.Stopped, host.service.getState());
            press(KeyEvent.KEYCODE_HEADSETHOOK);
            host.waitFor(RadioStates.Playing);
        }
    }
}
