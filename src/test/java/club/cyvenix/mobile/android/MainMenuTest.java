/*
 * Tests the main screen's popup menu with a RadioHost over a temporary library folder. setUp waits
 * until the menu button is visible and has a click listener. openMenu taps that button and returns
 * the latest popup window Robolectric recorded, so each test works on the menu it has just opened.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// The main screen's menu (MainNewActivity's menu button).
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private RadioHost host;
    private MainNewActivity main;

    @Before
    public void setUp() throws Exception {
        // The host is set up before the activity is built and closed after each test.
        host = new RadioHost(library.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainNewActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A visible button is not enough: it takes taps only once a click listener has been set,
        // so setUp waits for both.
        RadioHost.runUntil(() -> {
            View button = main.findViewById(R.id.rlMainMenuButton);
            return button != null && button.getVisibility() == View.VISIBLE && button.hasOnClickListeners();
        });
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private PopupWindow openMenu() {
        main.findViewById(R.id.rlMainMenuButton).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        // The two arrays pair by index: tapping the i-th item must start the i-th screen.
        int[] items = {R.id.flRequestSong, R.id.flMusicAlarm, R.id.flSettings, R.id.flPersonalPlayer};
        Class<?>[] screens = {RequestSongActivity.class, AlarmActivity.class, SettingsActivity.class, PersonalPlayerActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The menu is opened again each round because a tap on an item closes it, as the last
            // assertion checks.
            PopupWindow menu = openMenu();
            menu.getContentView().findViewById(items[i]).performClick();
            // The start may come from work posted after the tap, so this waits until a start is
            // recorded before it is taken.
            RadioHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertFalse(menu.isShowing());
        }
    }

    @Test
    public void alarmBadgeShowsWhileAnAlarmIsSet() {
        PopupWindow menu = openMenu();
        assertEquals(View.INVISIBLE, menu.getContentView().findViewById(R.id.rlAlarmSet).getVisibility());
        menu.dismiss();
        // An alarm one hour (3600000 ms) ahead. The badge is then read from a newly opened menu,
        // so the menu must pick up the alarm state each time it opens.
        AppSettings.from(main).setAlarmTime(System.currentTimeMillis() + 3600000);
        assertEquals(View.VISIBLE, openMenu().getContentView().findViewById(R.id.rlAlarmSet).getVisibility());
    }
}
