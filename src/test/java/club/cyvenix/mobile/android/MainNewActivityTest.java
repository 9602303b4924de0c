/*
 * Tests MainNewActivity's start-up paths. Without a stored key it shows the first-run message and
 * then hands over to FirstRunActivity. With a RadioHost over a temporary library,
 * RadioHost.waitFor and runUntil drive it until the radio stops or plays. launch() grants
 * permissions and restores the default uncaught-exception handler the activity replaces. The last
 * two tests check that the loader stays tappable after an early stop, and that two quick taps do
 * not block the UI thread.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.CacheUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    @Test
    public void launchWithoutKeyShowsFirstRunOverlayThenOpensFirstRun() {
        // No host and no permissions are set up here, so the activity takes the first-run path.
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The message is checked after 500 ms, and the handover after a further 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        TextView message = activity.findViewById(R.id.tvUpdaterMessage);
        assertEquals(activity.getString(R.string.preparingforfirstrun), message.getText().toString());
        // The overlay is the message's parent view, and it must be visible.
        assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        // The activity finishes itself once FirstRunActivity is started.
        assertEquals(true, activity.isFinishing());
    }

    private static MainNewActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saved before the activity is built, because building it replaces the handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Its crash handler ends the process: the test runner reports instead.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return activity;
    }

    // The day's track is gone from the cache, so the radio stops before it plays: the loader still
    // takes a tap to try again, and its menu shows.
    @Test
    public void radioStoppingBeforeItPlaysLeavesTheLoaderUsable() throws Exception {
        try (RadioHost host = new RadioHost(library.getRoot())) {
            // The delete must succeed, so the host has cached the track named "night" before
            // launch.
            assertTrue(CacheUtils.getTrackFile(RuntimeEnvironment.getApplication(), "night").delete());
            MainNewActivity activity = launch();
            host.waitFor(RadioStates.Stopped);
            View menu = activity.findViewById(R.id.rlMainMenuButton);
            // Both the menu button and the loader must take taps again, not just be visible.
            RadioHost.runUntil(() -> menu.getVisibility() == View.VISIBLE && menu.hasOnClickListeners()
                    && activity.findViewById(R.id.rlMain).hasOnClickListeners());
        }
    }

    // A second tap on the loader while the first one's overlay still fades in: the UI thread goes
    // on, and the radio starts.
    @Test
    public void twoQuickTapsOnTheLoaderStartTheRadio() throws Exception {
        try (RadioHost host = new RadioHost(library.getRoot())) {
            MainNewActivity activity = launch();
            host.waitFor(RadioStates.Playing);
            // Waits until the album art is in the layout and takes taps.
            RadioHost.runUntil(() -> activity.findViewById(R.id.ivAlbumArt) != null && activity.findViewById(R.id.ivAlbumArt).hasOnClickListeners());
            activity.findViewById(R.id.ivAlbumArt).performClick();
            // After the tap the art is gone and the loader must take taps.
            RadioHost.runUntil(() -> activity.findViewById(R.id.ivAlbumArt) == null && activity.findViewById(R.id.rlMain).hasOnClickListeners());
            View loader = activity.findViewById(R.id.rlMain);
            AtomicBoolean stuck = new AtomicBoolean();
            // If the taps have not returned within 5 s, the watchdog marks the test stuck and
            // interrupts this thread.
            Thread ui = Thread.currentThread();
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    stuck.set(true);
                    ui.interrupt();
                } catch (InterruptedException tapsReturned) {
                }
            });
            watchdog.start();
            // Two taps back to back: the second comes while the first one's overlay still fades
            // in.
            loader.performClick();
            loader.performClick();
            // Ends the watchdog's sleep; its catch block lets the thread finish without marking
            // anything.
            watchdog.interrupt();
            watchdog.join();
            // False means both taps returned within 5 s.
            assertFalse(stuck.get());
            // After the two taps the radio must still reach Playing.
            host.waitFor(RadioStates.Playing);
        }
    }
}
