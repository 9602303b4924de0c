/*
 * Tests the first-run registration screen against a RadioServer started over a temporary library
 * folder, with the app's server URL pointed at it before the activity is built. next() taps
 * Continue and lets two seconds of looper time pass. register() walks steps 1 to 6 that way, taps
 * Register and polls until the server's answer has come back. The tests then check the stored key
 * and the activity started next, the error dialog and restored buttons, or the storage choice.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    /**
     * The folder is the server's library root; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private RadioServer server;
    private FirstRunActivity activity;
    /**
     * Read from the same application the activity uses, so whatever registration stores can be
     * checked here.
     */
    private final AppSettings settings = AppSettings.from(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The URL on the next line is built from getPort(), so it follows whichever port start(0,
        // ...) gave the server.
        server = RadioServer.start(0, library.getRoot());
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        // The screen starts at step 1; the first test checks this before register() moves on.
        activity = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private void next() {
        activity.findViewById(R.id.tvFirstRunContinue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    // Steps 1 to 6 and the tap on Register; waits for the server's answer.
    private void register() throws InterruptedException {
        // The loop counts the step reached after each tap: from step 1, five taps reach step 6.
        // Only there must the terms text be visible; at step 3, for example, it must be hidden.
        for (int step = 2; step <= 6; step++) {
            next();
            assertEquals(step == 6, activity.findViewById(R.id.tvFirstRunTerms).getVisibility() == View.VISIBLE);
        }
        assertEquals(activity.getString(R.string.firstrun_h6), text(R.id.tvFirstRun3));
        // This tap on the sixth step is Register; the answer arrives from another thread, so the
        // loop below waits in real time as well as looper time.
        next();
        // At most 50 rounds of 100 ms, about 5 s; it ends early once Continue shows again (the
        // failure path) or the activity is finishing (the success path).
        for (int i = 0; i < 50 && activity.findViewById(R.id.tvFirstRunContinue).getVisibility() != View.VISIBLE && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void registrationStoresTheKeyAndOpensTheMainScreen() throws Exception {
        assertEquals(activity.getString(R.string.firstrun_h1), text(R.id.tvFirstRun3));
        register();
        assertFalse(settings.getPublicKey().isEmpty());
        assertEquals(MainNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedRegistrationShowsTheErrorAndGivesTheButtonsBack() throws Exception {
        // Stopping the server first makes registration fail, which is the case under test.
        server.stop();
        register();
        assertFalse(settings.hasPublicKey());
        assertTrue(activity.findViewById(R.id.tvFirstRunQuit).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pbRegistration).getVisibility());
        // The error text is read from the message view of the most recent dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.c_ConnectionError), message.getText().toString());
        activity.findViewById(R.id.tvFirstRunQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(application = TwoRootsApp.class)
    public void withTwoStoragesTheChosenOneIsStored() throws Exception {
        register();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlStorage).getVisibility());
        activity.findViewById(R.id.rlExternalMemory).performClick();
        // The external choice must store root type 101 and a first folder under "sdcard1", then
        // open the main screen.
        assertEquals(101, settings.getRootType());
        assertTrue(settings.getFolder(0).getPath().contains("sdcard1"));
        assertEquals(MainNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
