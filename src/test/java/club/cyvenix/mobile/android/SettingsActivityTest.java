/*
 * Tests the settings screen. The five toggles are stored and drawn on both an open screen and a
 * new one. The link rows start view intents, falling back to a browser page when no app handles
 * the link. Clear cache and storage switch run with the radio playing through RadioHost, and a
 * failed switch runs with no player bound. Each radio test closes its RadioHost with
 * try-with-resources, so the service is destroyed and the server stopped even when an assertion
 * fails.
 */
package club.cyvenix.mobile.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    /**
     * Instance fields, so every test reads the application and settings of its own Robolectric
     * run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.from(app);

    private static SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /**
     * A checkbox's state is read from the resource id of its background drawable.
     */
    private static boolean checked(SettingsActivity activity, int box) { return shadowOf(activity.findViewById(box).getBackground()).getCreatedFromResId() == R.drawable.style_checkbox_checked; }

    /**
     * Ordered like the rows and boxes arrays in theFiveTogglesAreStoredAndShown.
     */
    private boolean[] stored() { return new boolean[]{settings.isAutoUpdate(), settings.isDefaultPlayer(), settings.isUseWifiAndMobile(), settings.isRetryOnFail(), settings.isNotifyNextSong()}; }

    @Test
    public void theFiveTogglesAreStoredAndShown() {
        int[] rows = {R.id.flSAutoUpdate, R.id.flSHeadset, R.id.flSMobile, R.id.flSRetryOnFailed, R.id.flSNotifyOnNext};
        int[] boxes = {R.id.cbAutoUpdate, R.id.cbDefaultPlayer, R.id.cbWiFiAndMobile, R.id.cbContinueOnFail, R.id.cbNotifyOnNext};
        SettingsActivity activity = open();
        // By default only retry-on-fail is on.
        assertArrayEquals(new boolean[]{false, false, false, true, false}, stored());
        // Each row click flips one setting, so all five values invert.
        for (int row : rows) activity.findViewById(row).performClick();
        assertArrayEquals(new boolean[]{true, true, true, false, true}, stored());
        // A second screen reads the stored values when it is created; both screens must show them.
        SettingsActivity again = open();
        for (int i = 0; i < 5; i++) {
            assertEquals(stored()[i], checked(activity, boxes[i]));
            assertEquals(stored()[i], checked(again, boxes[i]));
        }
        // One storage here: nothing to switch to.
        assertEquals(View.GONE, again.findViewById(R.id.flSSwitchStorage).getVisibility());
    }

    @Test
    public void linksVersionAndAbout() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.flSFacebook).performClick();
        assertEquals("fb://page/EXAMPLE_PAGE_ID", shadowOf(app).getNextStartedActivity().getDataString());
        // No app for twitter://: the web page opens in the browser.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        // Registers a browser activity for https view intents, so the fallback link has something
        // to resolve to while activity checking is on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        activity.findViewById(R.id.flSTwitter).performClick();
        assertEquals("https://twitter.com/exampleuser", shadowOf(app).getNextStartedActivity().getDataString());
        // Turns activity checking back off, so the About intent below is recorded without needing
        // a resolver.
        shadowOf(app).checkActivities(false);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        activity.findViewById(R.id.flSAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The radio playing, the app bound to the service as the main screen leaves it.
    private RadioHost playing() throws Exception {
        // RadioHost starts the server and service; binding here sets CacheUtils.getPlayerService()
        // once the looper idles.
        RadioHost host = new RadioHost(library.getRoot());
        CacheUtils.controlPlayerService(app, CacheUtils.ServiceAction.Bind, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts playback through the bound service and waits until it reports Playing.
        CacheUtils.getPlayerService().play();
        host.waitFor(RadioStates.Playing);
        return host;
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearCacheStopsThePlayerAndRemovesBroadcastsAndFiles() throws Exception {
        try (RadioHost host = playing()) {
            // Broadcasts for the day must exist beforehand, or the null check after clearing would
            // prove nothing.
            assertNotNull(new BroadcastDatabase(app, null, true).getBroadcastsOfDay());
            SettingsActivity activity = open();
            activity.findViewById(R.id.flSClearCache).performClick();
            yes();
            // A progress dialog is shown while the clearing runs; the wait ends when it is
            // dismissed.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            RadioHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(RadioStates.Stopped, host.service.getState());
            assertNull(new BroadcastDatabase(app, null, true).getBroadcastsOfDay());
            // After clearing, only directories remain in the cache folder.
            for (File left : settings.getFolder(0).listFiles()) assertTrue(left.getName(), left.isDirectory());
        }
    }

    @Test
    @Config(application = TwoRootsApp.class)
    public void switchStorageMovesTheCacheToTheOtherRoot() throws Exception {
        // Root type 100 is the phone memory here, as the details text below confirms; the switch
        // moves to 101.
        settings.selectRoot(100);
        File phone = settings.getFolder(0);
        try (RadioHost host = playing()) {
            SettingsActivity activity = open();
            String details = ((TextView) activity.findViewById(R.id.tvSwitchStorageDetails)).getText().toString();
            assertEquals("Files are kept in Phone memory. Tap to move them to Memory card.", details);
            activity.findViewById(R.id.flSSwitchStorage).performClick();
            yes();
            // The screen finishes itself once the move is done.
            RadioHost.runUntil(activity::isFinishing);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(RadioStates.Stopped, host.service.getState());
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            // The progress popup left behind shows the move reaching 100.
            assertEquals(100, ((ProgressBar) popup.getContentView().findViewById(R.id.pbProgress)).getProgress());
            assertEquals(101, settings.getRootType());
            assertTrue(new File(settings.getFolder(0), "night.orcsf").isFile());
            // The old phone folder is left empty.
            assertEquals(0, phone.listFiles().length);
        }
    }

    // The app's process restarted into the settings, with no player bound; a file on the card is in
    // the way of the album art folder.
    @Test
    @Config(application = TwoRootsApp.class)
    public void switchStorageWithoutThePlayerAndAFailedMoveLetsTheUserLeave() throws Exception {
        RadioHost.forgetEarlierApp();
        // Selects 101 only to learn the card's folder, then returns to 100 as the current root.
        settings.selectRoot(101);
        File card = settings.getFolder(0);
        settings.selectRoot(100);
        settings.getFolder(1).mkdirs();
        card.mkdirs();
        // Puts a.jpg in folder 1 and a plain file named .albumArts on the card, so the move cannot
        // create that folder there.
        assertTrue(new File(settings.getFolder(1), "a.jpg").createNewFile() && new File(card, ".albumArts").createNewFile());
        SettingsActivity activity = open();
        activity.findViewById(R.id.flSSwitchStorage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.confirmswitchstorage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        yes();
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.errorswitchstorage).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // After the failed move, the root stays 100.
        assertEquals(100, settings.getRootType());
        // Back still closes the screen after the error.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
