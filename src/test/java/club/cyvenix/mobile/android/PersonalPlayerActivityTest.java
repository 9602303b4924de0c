/*
 * Robolectric tests of the personal player screen, run against a local RadioServer whose cache
 * holds four tracks, two of them favourites, with the player service bound the way the app binds
 * it. Each test stores a trial end with trialEndsIn, opens the screen, and then drives it with
 * clicks and filter text. waitFor pumps the main looper and also sleeps in real time, so the app's
 * background threads can finish. Assertions read row tags, texts, drawable resource ids and the
 * service's RadioStates. The paywall tests also check the rlDoPayment banner, toasts and the
 * purchase round trip. trackMs is read through the media info lambda each time it is called, so
 * changing it between clicks changes the length a new source reports.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import club.cyvenix.mobile.android.database.FavoritesStore;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal player with a cache of four tracks made by the server replacement (t3 and t4 are
 * favourites), the player service started and bound as the app does, and a MediaPlayer that
 * plays each source for trackMs.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalPlayerActivityTest {

    /**
     * Gives the server a fresh library folder for each test; the rule deletes it afterwards.
     */
    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private Application app;
    private AppSettings settings;
    private RadioServer server;
    /**
     * The length in milliseconds that every fake media source reports.
     * endedTrackMovesToTheNextVisibleTrack drops it to 1000 around one click so that track ends
     * inside waitFor's window.
     */
    private int trackMs = 60000;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.from(app);
        // Granting these two permissions up front lets the screen's permission checks pass without
        // a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 makes the server pick a free port, and the stored URL uses whichever port it
        // chose.
        server = RadioServer.start(0, library.getRoot());
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        // Registers a device with the local server and stores the public key it returns, so the
        // app holds a key that this server issued.
        settings.setPublicKey(ServerApi.create(app).registerDevice("m", "p").getPublicKey());

        // Folder 0 is the track cache. The four .orcsf files made here make up the screen's whole
        // list, each with length 3, which the progress bar's maximum later matches.
        File cache = settings.getFolder(0);
        cache.mkdirs();
        RadioServer.make(new File(cache, "t1.orcsf"), "Blue Sky", "Anna Rock", 3);
        RadioServer.make(new File(cache, "t2.orcsf"), "Cold Rain", "Bob Stone", 3);
        RadioServer.make(new File(cache, "t3.orcsf"), "Amber Light", "Cara Rock", 3);
        RadioServer.make(new File(cache, "t4.orcsf"), "Dark Night", "Dan Folk", 3);
        // Marking t3 and t4 as favourites is what puts them ahead of t1 and t2 in the list.
        new FavoritesStore(app).addFavorite("t3");
        new FavoritesStore(app).addFavorite("t4");

        // Every source reports trackMs as its duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMs, 0));
        // Creates the service and starts it with startId 1 directly, and keeps the instance so its
        // binder can be handed out below.
        CyveNixPlayerService service = Robolectric.buildService(CyveNixPlayerService.class).create().startCommand(0, 1).get();
        // The service's crash handler ends the process; the test runner reports failures instead.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Intent bind = new Intent(app, CyveNixPlayerService.class);
        // Registers this instance's binder for the bind intent, so a bindService call with this
        // intent connects to the same service object the tests later query.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CyveNixPlayerService.class), service.onBind(bind));
        CacheUtils.controlPlayerService(app, CacheUtils.ServiceAction.Bind, null);
        // Idling the main looper delivers the queued service connection before any test opens the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Stops the server after each test.
        server.stop();
    }

    // The trial's end as the app stores it while the trial runs: the negated yyyyMMdd.
    private void trialEndsIn(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // Negative days give a trial that has already ended, as the paywall tests use with -1; ten
        // days gives a running trial.
        settings.setHolyPlayer(-new Date(cal.getTime()).toNumber(true));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds of 100 ms looper time plus 100 ms of real sleep, about 10 s. It
        // returns quietly on timeout, so the caller's assertions report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private PersonalPlayerActivity open() throws InterruptedException {
        // setup() runs create, start and resume, but the list fills asynchronously, so open waits
        // for four rows.
        PersonalPlayerActivity activity = Robolectric.buildActivity(PersonalPlayerActivity.class).setup().get();
        waitFor(() -> rows(activity).size() == 4);
        return activity;
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.lvContainer);
        List<String> ids = new ArrayList<>();
        // Counts only the child views the ListView has laid out, which for a short list are all of
        // its rows.
        for (int i = 0; i < list.getChildCount(); i++)
            ids.add((String) list.getChildAt(i).getTag(R.id.FileID));
        return ids;
    }

    private static View row(Activity activity, String id) {
        ListView list = activity.findViewById(R.id.lvContainer);
        // For an absent id, indexOf gives -1 and getChildAt(-1) returns null, so a track hidden by
        // the filter yields null.
        return list.getChildAt(rows(activity).indexOf(id));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsPause(View row) {
        ImageView button = row.findViewById(R.id.ivMediaButton);
        // Compares the resource id the shadow recorded for the drawable. The pause icon marks the
        // row that is playing.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    private static RadioStates state() throws Exception {
        // Asks the bound service directly, independent of what the screen shows.
        return CacheUtils.getPlayerService().getRadioStates();
    }

    @Test
    public void trialListsCachedTracksFavouritesFirst() throws Exception {
        // Ten days left means the trial is running, so no paywall is shown.
        trialEndsIn(10);
        PersonalPlayerActivity activity = open();

        assertEquals(View.GONE, activity.findViewById(R.id.rlDoPayment).getVisibility());
        // Favourites t3 and t4 come first, then t1 and t2.
        assertEquals(Arrays.asList("t3", "t4", "t1", "t2"), rows(activity));
        assertEquals("4", text(activity, R.id.tvTotalTrack));
    }

    @Test
    public void typedTextFiltersByTitleOrArtistWithCount() throws Exception {
        trialEndsIn(10);
        PersonalPlayerActivity activity = open();

        ((EditText) activity.findViewById(R.id.etFilter)).setText("Rock");
        // "Rock" matches the artists Anna Rock and Cara Rock and no title, so only t1 and t3
        // remain.
        waitFor(() -> rows(activity).size() == 2);

        // The favourite t3 stays ahead of t1 after filtering.
        assertEquals(Arrays.asList("t3", "t1"), rows(activity));
        assertEquals("2", text(activity, R.id.tvTotalTrack));
    }

    @Test
    public void tappedTrackPlaysThroughServiceWithTitleArtistProgressAndStars() throws Exception {
        trialEndsIn(10);
        // A rating of 3 should light the first three stars: child 2 yellow, child 3 an empty gray
        // star.
        settings.setTrackRating("t1", 3);
        PersonalPlayerActivity activity = open();

        row(activity, "t1").performClick();
        ProgressBar progress = activity.findViewById(R.id.pbLogoProgress);
        ViewGroup stars = activity.findViewById(R.id.llRate);
        // Progress and stars update asynchronously, so the wait covers both before anything is
        // asserted.
        waitFor(() -> progress.getProgress() > 0 && shadowOf(stars.getChildAt(2).getBackground()).getCreatedFromResId() == R.drawable.ic_star_yellow);

        assertEquals(RadioStates.Playing, state());
        assertEquals("Blue Sky", text(activity, R.id.tvTitleName));
        assertEquals("Anna Rock", text(activity, R.id.tvArtistName));
        // The maximum of 3 matches the length passed when t1 was made, not the player's 60000 ms.
        assertEquals(3, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        assertEquals(R.drawable.ic_star_yellow, shadowOf(stars.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_gray_empty, shadowOf(stars.getChildAt(3).getBackground()).getCreatedFromResId());
        assertTrue(showsPause(row(activity, "t1")));
    }

    @Test
    public void tappingThePlayingTrackOrTheHeaderStops() throws Exception {
        trialEndsIn(10);
        PersonalPlayerActivity activity = open();

        // Two passes, each starting t2 again: first stopping by tapping the playing row, then by
        // tapping the header.
        for (View stopper : new View[]{row(activity, "t2"), activity.findViewById(R.id.rlPPHeader)}) {
            row(activity, "t2").performClick();
            waitFor(() -> text(activity, R.id.tvTitleName).equals("Cold Rain"));
            assertEquals(RadioStates.Playing, state());

            stopper.performClick();
            // Stopping clears the title, which is what the wait watches for.
            waitFor(() -> text(activity, R.id.tvTitleName).isEmpty());

            assertEquals(RadioStates.Stopped, state());
            assertEquals("", text(activity, R.id.tvArtistName));
            assertFalse(showsPause(row(activity, "t2")));
        }
    }

    @Test
    public void endedTrackMovesToTheNextVisibleTrack() throws Exception {
        trialEndsIn(10);
        PersonalPlayerActivity activity = open();
        ((EditText) activity.findViewById(R.id.etFilter)).setText("rock");
        waitFor(() -> rows(activity).size() == 2);
        // Only the source set up around this click should report 1000 ms, so t3 ends after a
        // second while the next track gets 60000 ms and keeps playing through the checks.
        trackMs = 1000;
        row(activity, "t3").performClick();
        trackMs = 60000;
        waitFor(() -> text(activity, R.id.tvTitleName).equals("Blue Sky"));

        // t4 is next in the whole list, but the filter hides it
        assertEquals("Blue Sky", text(activity, R.id.tvTitleName));
        assertTrue(showsPause(row(activity, "t1")));
        assertFalse(showsPause(row(activity, "t3")));
    }

    @Test
    public void firstOpeningStartsTheFreeMonth() throws Exception {
        // Without trialEndsIn, no trial end is stored, so this counts as the first opening.
        PersonalPlayerActivity activity = Robolectric.buildActivity(PersonalPlayerActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlDoPayment).getVisibility());
        assertEquals(app.getString(R.string.c_pp_firsttime), text(activity, R.id.tvPPMessage));
        assertEquals(app.getString(R.string.c_pp_firsttime_button), text(activity, R.id.butPPAction));
        Calendar monthOn = Calendar.getInstance();
        monthOn.add(Calendar.MONTH, 1);
        // The first opening stores a trial end one month ahead, in the same negated form that
        // trialEndsIn writes.
        assertEquals(-new Date(monthOn.getTime()).toNumber(true), settings.getHolyPlayer());

        // Accepting the offer hides the banner and loads the four tracks.
        activity.findViewById(R.id.butPPAction).performClick();
        waitFor(() -> rows(activity).size() == 4);

        assertEquals(View.GONE, activity.findViewById(R.id.rlDoPayment).getVisibility());
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void endedTrialOrFutureSuccessDateShowsThePaywallAndNoPlayStoreToast() throws Exception {
        // The trial ended yesterday.
        trialEndsIn(-1);
        PersonalPlayerActivity ended = Robolectric.buildActivity(PersonalPlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No billing bind is registered in this test, so tapping the buy button can only end in
        // the c_noplaystore toast.
        ended.findViewById(R.id.butPPAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.c_noplaystore), ShadowToast.getTextOfLatestToast());

        // A last-success timestamp later than now puts the screen behind the paywall, even though
        // the next line gives the trial ten more days.
        settings.setValue("latestSuccessDate", 20991231000000L);
        trialEndsIn(10);
        PersonalPlayerActivity future = Robolectric.buildActivity(PersonalPlayerActivity.class).setup().get();
        // One second of looper time lets the screen finish its checks before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        for (PersonalPlayerActivity activity : new PersonalPlayerActivity[]{ended, future}) {
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rlDoPayment).getVisibility());
            assertEquals(app.getString(R.string.c_pp_notfirsttime), text(activity, R.id.tvPPMessage));
            assertEquals(app.getString(R.string.c_pp_nofirsttime_button), text(activity, R.id.butPPAction));
            // A screen behind the paywall lists no tracks.
            assertEquals(0, rows(activity).size());
        }
    }

    @Test
    public void purchaseGoesThroughPlayBillingAndTheServerRefusesThePayment() throws Exception {
        Intent play = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registering a bare Binder for the billing bind intent lets the screen connect to
        // billing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, new ComponentName("com.android.vending", "Billing"), new Binder());
        trialEndsIn(-1);
        // Keeps the stored trial end, to prove the refused payment leaves it unchanged.
        long stored = settings.getHolyPlayer();
        PersonalPlayerActivity activity = Robolectric.buildActivity(PersonalPlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.butPPAction).performClick();
        // Reflection reads the private purchasePayload, which is non-null once the screen has
        // started a purchase, so waiting on it shows the flow reached billing.
        Field payload = PersonalPlayerActivity.class.getDeclaredField("purchasePayload");
        payload.setAccessible(true);
        waitFor(() -> {
            try {
                return payload.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Billing answers unpaid: no purchase screen
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Were Play to report a purchase, it goes to the server, which refuses it
        String purchase = "{\"purchaseState\": 0, \"developerPayload\": \"" + payload.get(activity) + "\", \"orderId\": \"o\", "
                + "\"productId\": \"orc_subscription\", \"purchaseTime\": " + System.currentTimeMillis() + ", \"purchaseToken\": \"t\"}";
        // Feeds the screen a billing result under request code 1001, with INAPP_PURCHASE_DATA
        // carrying the screen's own developer payload.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
        // The server's refusal surfaces as an alert dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.c_paymenterror), shadowOf(dialog).getMessage().toString());
        // The refusal leaves the trial end and the paywall as they were.
        assertEquals(stored, settings.getHolyPlayer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlDoPayment).getVisibility());
    }

    @Test
    public void withoutThePlayerServiceTheScreenSaysSoAndCloses() throws Exception {
        trialEndsIn(10);
        // Clearing the static binding left by setUp means the screen finds no player service.
        RadioHost.forgetEarlierApp();
        ActivityController<PersonalPlayerActivity> screen = Robolectric.buildActivity(PersonalPlayerActivity.class).setup();

        assertEquals(app.getString(R.string.c_pp_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        // Runs the rest of the lifecycle so the finishing activity is torn down.
        screen.pause().stop().destroy();
    }

    @Test
    public void theScreenEndedByTheSystemIsDestroyedAndNoLongerFollowsThePlayer() throws Exception {
        List<Activity> destroyed = new ArrayList<>();
        // Records every destroyed activity, to prove that ending the screen ran onDestroy.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { destroyed.add(activity); }
        });
        trialEndsIn(-1);
        ActivityController<PersonalPlayerActivity> screen = Robolectric.buildActivity(PersonalPlayerActivity.class).setup();
        screen.get().finish();
        screen.pause().stop().destroy();
        // Exactly this one screen was destroyed.
        assertEquals(Arrays.asList(screen.get()), destroyed);

        // A track the personal player would play (from the widget, say) reaches the ended screen no more
        CacheUtils.getPlayerService().setSourcePath("t1");
        // waitFor's roughly 10 s lapse gives any late update time to arrive; the tag must still be
        // null afterwards.
        View art = screen.get().findViewById(R.id.ivAlbumArt);
        waitFor(() -> art.getTag() != null);
        assertNull(art.getTag());
    }
}
