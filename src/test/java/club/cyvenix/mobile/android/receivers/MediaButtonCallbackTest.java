/*
 * Tests media-button handling at two levels. The first goes through the running service's media
 * session, held by a RadioHost. The second calls MediaButtonCallback directly with a recording
 * RadioController. The session test reaches the framework callback stub by reflection and sends
 * key down then key up, as the system would. The direct test feeds key intents to a fresh callback
 * and compares the calls that Player recorded. Keys act only on release, and the controller's
 * state decides between play, stop and nothing.
 */
package club.cyvenix.mobile.android.receivers;

import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.services.controller.RadioController;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonCallbackTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    /**
     * Builds a media-button intent whose extra is a key event with the given action and key code.
     */
    private static Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void sessionMediaButtonsPlayAndStopTheRadio() throws Exception {
        // The user made the app the default player, so the service's media session is active.
        AppSettings.from(RuntimeEnvironment.getApplication()).setDefaultPlayer(true);
        try (RadioHost host = new RadioHost(library.getRoot())) {
            // Reads the service's private mediaSession field by reflection, so renaming that field
            // breaks this test.
            Field field = CyveNixPlayerService.class.getDeclaredField("mediaSession");
            field.setAccessible(true);
            MediaSession session = (MediaSession) field.get(host.service);
            assertTrue(session.isActive());
            // The system hands a media button to the session's callback stub, as from a controller.
            field = MediaSession.class.getDeclaredField("mCbStub");
            field.setAccessible(true);
            ISessionCallback system = (ISessionCallback) field.get(session);
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                system.onMediaButtonFromController("com.android.systemui", 1, 1000, key(action, KeyEvent.KEYCODE_HEADSETHOOK));
            // The hook press starts playback, which passes through preparing, so the test waits
            // for Playing instead of asserting at once.
            host.waitFor(RadioStates.Playing);
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                system.onMediaButtonFromController("com.android.systemui", 1, 1000, key(action, KeyEvent.KEYCODE_MEDIA_PAUSE));
            // Runs pending main-looper work so the stop has taken effect before the state is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(RadioStates.Stopped, host.service.getState());
        }
    }

    /** Records what the callback asks of the player, in a given state. */
    private static class Player implements RadioController {
        /**
         * The state and playing answers are fixed at construction. calls gains "play " or "stop "
         * per request, each with a trailing space that calls() trims.
         */
        RadioStates state;
        boolean playing;
        String calls = "";

        Player(RadioStates state, boolean playing) { this.state = state; this.playing = playing; }
        public void play() { calls += "play "; }
        public void stop() { calls += "stop "; }
        public RadioStates getState() { return state; }
        public boolean isPersonalPlayer() { return false; }
        public boolean isPlaying() { return playing; }
    }

    /**
     * Uses a new Player and callback for each case and sends every event in order. For example,
     * two stops give "stop stop" and no requests give "".
     */
    private static String calls(RadioStates state, boolean playing, Intent... events) {
        Player player = new Player(state, playing);
        MediaButtonCallback callback = new MediaButtonCallback(player);
        for (Intent event : events)
            callback.onMediaButtonEvent(event);
        return player.calls.trim();
    }

    @Test
    public void keysActOnReleaseByState() {
        int up = KeyEvent.ACTION_UP;
        // State None plays on any key, PAUSE included.
        assertEquals("play", calls(RadioStates.None, false, key(up, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // Playing: PLAY is ignored, the other keys stop.
        assertEquals("", calls(RadioStates.Playing, true, key(up, KeyEvent.KEYCODE_MEDIA_PLAY)));
        // While playing, PAUSE and PLAY_PAUSE both stop, so two releases record two stops.
        assertEquals("stop stop", calls(RadioStates.Playing, true, key(up, KeyEvent.KEYCODE_MEDIA_PAUSE),
                key(up, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Stopped: PAUSE is ignored, the other keys play.
        assertEquals("", calls(RadioStates.Stopped, false, key(up, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // While stopped, PLAY and the headset hook both play.
        assertEquals("play play", calls(RadioStates.Stopped, false, key(up, KeyEvent.KEYCODE_MEDIA_PLAY),
                key(up, KeyEvent.KEYCODE_HEADSETHOOK)));
        // Key down, other keys and other actions do nothing.
        assertEquals("", calls(RadioStates.Stopped, false, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY),
                key(up, KeyEvent.KEYCODE_MEDIA_NEXT), new Intent(Intent.ACTION_VIEW)));
    }
}
