/*
 * Drives the watch screen from the phone's radio state: a message path reaches the watch's
 * listener service, the listener starts the watch activity, and that intent is delivered to the
 * running activity, which swaps its main view. Each test works on a fresh listener and activity,
 * and the record of sent paths is cleared so that it holds only the test's own messages.
 */
package club.cyvenix.mobile.android;

import android.app.Application;
import android.support.wearable.view.GridViewPager;
import android.widget.RelativeLayout;

import club.cyvenix.mobile.android.services.HandHeldListenerService;

import com.google.android.gms.wearable.MessageApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static club.cyvenix.mobile.android.services.HandHeldListenerServiceTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HandHeldListenerService listener;
    private ActivityController<WearMainActivity> watch;

    @Before
    public void setUp() throws Exception {
        listener = Robolectric.buildService(HandHeldListenerService.class).create().get();
        watch = Robolectric.buildActivity(WearMainActivity.class).setup();
        // Lets the activity's start-up work finish before the record of sent paths is cleared, so
        // nothing it sends leaks into the assertions.
        run(300);
        MessageApi.sent.clear();
    }

    // The phone's radio state, as the wearable layer hands it to the watch's listener.
    private void radioState(String state) {
        // The message is a lambda that supplies only its path; the state is the last path segment.
        listener.onMessageReceived(() -> "/CyveNixCLUB/Wear/RadioState/" + state);
        // The listener answers by starting the watch activity; that started intent is taken from
        // the shadow application and given to the live activity as a new intent.
        watch.newIntent(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapOnStoppedScreenAsksPhoneToPlay() throws Exception {
        radioState("Stopped");
        watch.get().findViewById(R.id.rlMain).performClick();
        // Gives the tap time to turn into a message to the phone before the record is read.
        run(800);

        assertEquals(List.of("/CyveNixCLUB/HandHeld/StartStop"), MessageApi.sent);
        assertTrue(watch.get().findViewById(R.id.pbWearLoading) != null);
    }

    @Test
    public void radioStateChoosesTheScreen() {
        radioState("Playing");
        assertTrue(watch.get().findViewById(R.id.rlMain) instanceof GridViewPager);
        // Preparing and the other passing states keep the screen that is shown.
        radioState("Preparing");
        assertTrue(watch.get().findViewById(R.id.rlMain) instanceof GridViewPager);
        radioState("Stopped");
        // Stopped is the one state here that leaves the pager for the plain layout.
        assertTrue(watch.get().findViewById(R.id.rlMain) instanceof RelativeLayout);
        radioState("Playing");
        radioState("None");
        // None after Playing also falls back to the plain layout, unlike Preparing.
        assertTrue(watch.get().findViewById(R.id.rlMain) instanceof RelativeLayout);
    }
}
