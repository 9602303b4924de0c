/*
 * Tests the track menu on the player screen. Set-up launches the main activity from a launcher
 * intent, waits for the radio to play and for the menu button to get its click listener, then
 * opens the menu and keeps the popup's content view. Each test taps one menu item, answers any
 * confirming dialog through yes(), and checks the stored setting or the started activity. The
 * radio host is built over a temporary library and closed after each test.
 */
package club.cyvenix.mobile.android.menus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import club.cyvenix.mobile.android.MainNewActivity;
import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.database.FavoritesStore;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The track menu of the player screen, the radio playing "Night Song" (id "night").
@RunWith(RobolectricTestRunner.class)
public class MusicActionMenuTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioHost host;
    private MainNewActivity main;
    private View menu;

    @Before
    public void setUp() throws Exception {
        host = new RadioHost(library.getRoot());
        // Granted before the activity is built, so its set-up runs with both permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainNewActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        host.waitFor(RadioStates.Playing);
        // Polls until the button exists and has a listener, because a click any earlier would do
        // nothing.
        RadioHost.runUntil(() -> {
            View button = main.findViewById(R.id.rlMusicMenuButton);
            return button != null && button.hasOnClickListeners();
        });
        main.findViewById(R.id.rlMusicMenuButton).performClick();
        // The click opens a popup, and the items are looked up in its content view rather than in
        // the activity.
        menu = shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Confirms the newest dialog with its positive button and then idles the main looper, so work
     * posted by the answer runs before the test checks anything.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareSendsTheServersLinkToTheChooser() throws Exception {
        menu.findViewById(R.id.flShareMusic).performClick();
        yes();
        // Peeking does not take the intent off the queue, so the next call still returns the
        // chooser.
        RadioHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // "\S+" accepts any link with no spaces, and the whole text is the failure message.
        assertTrue(text, text.matches("I am listening to Night Song by The Testers: http://\\S+"));
    }

    @Test
    public void favouriteTogglesAndAsksOnceForNextSongNotification() {
        FavoritesStore favorites = new FavoritesStore(app);
        View marker = menu.findViewById(R.id.rlFavoritedMarked);
        menu.findViewById(R.id.flMarkAsFavorites).performClick();
        assertTrue(favorites.isFavorite("night"));
        assertEquals(View.VISIBLE, marker.getVisibility());
        // Kept so that the third tap can show that no new question was raised.
        Dialog question = ShadowDialog.getLatestDialog();
        yes();
        assertTrue(AppSettings.from(app).isNotifyNextSong());
        menu.findViewById(R.id.flMarkAsFavorites).performClick();
        assertFalse(favorites.isFavorite("night"));
        assertEquals(View.INVISIBLE, marker.getVisibility());
        menu.findViewById(R.id.flMarkAsFavorites).performClick();
        // Marking a favourite again leaves the same dialog as the latest one, so the question is
        // asked only once.
        assertSame(question, ShadowDialog.getLatestDialog());
        assertTrue(favorites.isFavorite("night"));
    }

    @Test
    public void deleteRatingClearsTheTracksRating() {
        // A rating of 4 is set first, so the reset to 0 after the menu action can be seen.
        AppSettings.from(app).setTrackRating("night", 4);
        menu.findViewById(R.id.flDeleteRating).performClick();
        yes();
        assertEquals(0, AppSettings.from(app).getTrackRating("night"));
        // Confirming the delete also closes the menu.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
