/*
 * Tests that the call listener stops a playing radio when a call is picked up and starts it again
 * once the call ends. One test runs a whole RadioHost and changes the call state through
 * Robolectric's telephony shadow. The other sends call states straight to a listener built around
 * a fake controller and compares the play and stop calls it records.
 */
package club.cyvenix.mobile.android.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.controller.RadioController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallListenerTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    @Test
    public void pickedUpCallStopsTheRadioAndItPlaysAgainAfter() throws Exception {
        // The try block closes the host when the test ends, whether or not an assertion fails.
        try (RadioHost host = new RadioHost(library.getRoot())) {
            host.service.play();
            host.waitFor(RadioStates.Playing);
            ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
            // Ringing alone leaves the radio playing. Only going off-hook, which is picking up,
            // stops it, as the two asserts around this line check.
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
            assertEquals(RadioStates.Playing, host.service.getState());
            phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
            assertEquals(RadioStates.Stopped, host.service.getState());
            // Back to idle after a picked-up call, the radio plays again. waitFor is used instead
            // of an immediate assert because the state reaches Playing only after some time.
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
            host.waitFor(RadioStates.Playing);
        }
    }

    /** Records what the listener asks of the player. */
    private static class Player implements RadioController {
        /**
         * getState and isPlaying report state, and isPersonalPlayer reports ready. calls records
         * each play() and stop() as a word followed by a space.
         */
        RadioStates state;
        boolean ready;
        String calls = "";

        Player(RadioStates state, boolean ready) { this.state = state; this.ready = ready; }
        public void play() { calls += "play "; }
        public void stop() { calls += "stop "; }
        public RadioStates getState() { return state; }
        public boolean isPersonalPlayer() { return ready; }
        public boolean isPlaying() { return state == RadioStates.Playing; }
    }

    /**
     * Sends each call state in order, with an empty number, to a new listener. Returns the
     * recorded calls with the trailing space trimmed, for example "stop play", or "" when none
     * were made.
     */
    private static String calls(Player player, int... callStates) {
        PhoneCallListener listener = new PhoneCallListener(player);
        for (int callState : callStates)
            listener.onCallStateChanged(callState, "");
        return player.calls.trim();
    }

    @Test
    public void onlyRadioPlayingAtPickUpIsResumedOnce() {
        int offhook = TelephonyManager.CALL_STATE_OFFHOOK, idle = TelephonyManager.CALL_STATE_IDLE;
        // Stopped at pick-up: nothing is stopped or resumed.
        assertEquals("", calls(new Player(RadioStates.Stopped, false), offhook, idle));
        // The personal player (ready) is left alone.
        assertEquals("", calls(new Player(RadioStates.Playing, true), offhook, idle));
        // A missed call later (ringing, then idle) does not start the radio again.
        assertEquals("stop play", calls(new Player(RadioStates.Playing, false), offhook, idle,
                TelephonyManager.CALL_STATE_RINGING, idle));
    }
}
