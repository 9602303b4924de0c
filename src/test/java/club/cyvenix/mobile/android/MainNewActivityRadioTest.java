/*
 * Drives the radio end to end. setUp lays out a library whose schedule has "Alpha" on air now,
 * starts a RadioServer on it, registers a device so a key is stored, and selects wifi and ample
 * disk space. The fake MediaPlayer opens each data-source URL to size the track. launch()
 * registers the player service for binding and builds MainNewActivity. runUntil then runs the main
 * looper in real time and passes each start of the player service to that service, since the host
 * does not start services on its own. foreground() reads the title of the service's foreground
 * notification.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import club.cyvenix.mobile.android.database.DjMessageStore;
import club.cyvenix.mobile.android.database.FavoritesStore;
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
 * The radio as a user meets it: MainNewActivity launched with a stored key, the player service
 * downloading the day from the server replacement and playing what is on air. The library is
 * made so that "Alpha" is on air now and ends in about 20 s, then "Beta" follows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNewActivityRadioTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private Application app;
    private RadioServer server;
    private ServiceController<CyveNixPlayerService> service;
    private MainNewActivity activity;
    /**
     * Every URL the player is given, in order, as recorded by the media info provider; one test
     * opens the first of them itself.
     */
    private final List<String> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int now;
        // The schedule is built on the Istanbul clock. Within the last 300 s of the day it could
        // cross midnight, so setUp sleeps until the new day begins.
        while ((now = LocalTime.now(ZoneId.of("Europe/Istanbul")).toSecondOfDay()) > 86400 - 300)
            Thread.sleep(1000);
        // The server plays a.orcsf and b.orcsf back to back from midnight: cycle length c, and
        // "Alpha" lasts until 20 s from now.
        int c = 100, alpha;
        // With now = 1000: c = 100 gives alpha = 20 (too short); 125 gives 20; 150 gives 120 but
        // leaves Beta 30; 175 gives 145 and 30; 200 gives 20; 225 gives 120 and 105, accepted. Now
        // sits at 1000 % 225 = 100 in the cycle, so Alpha ends 20 s later.
        while ((alpha = (now + 20) % c) < 40 || c - alpha < 60)
            c += 25;
        // Track a gets alpha and track b the rest of the cycle, c - alpha, so the two fill each
        // cycle from midnight.
        RadioServer.make(library.newFile("a.orcsf"), "Alpha", "First", alpha);
        RadioServer.make(library.newFile("b.orcsf"), "Beta", "Second", c - alpha);
        // One DJ comment for track a, tab-separated, stamped two hours before now in Istanbul time
        // in yyyyMMddHHmmss form.
        Files.writeString(library.newFile("comments.txt").toPath(), "a\t" + LocalDateTime.now(ZoneId.of("Europe/Istanbul")).minusHours(2)
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "\tHello\n");
        // The trash list names "old" and a path leading out of the cache. The download test checks
        // that only the first file is removed.
        Files.writeString(library.newFile("trash.txt").toPath(), "old\n../outside\n");
        server = RadioServer.start(0, library.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings settings = AppSettings.from(app);
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        // Registering through the app's own API against this server stores a key the server
        // issued, so launch does not go to first run.
        settings.setPublicKey(new club.cyvenix.mobile.android.network.ServerApi(app).registerDevice("maker", "phone").getPublicKey());
        // Enough free space for the downloads; downloadErrorsAreShown lowers it later to get the
        // space error.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        RadioHost.forgetEarlierApp();
        AppStart.network(app, ConnectivityManager.TYPE_WIFI);
        // The host's MediaPlayer plays nothing: it lasts as long as the stream it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = source.toString();
            try {
                // The URL is read from Robolectric's DataSource through its private "dataSource"
                // field.
                Field field = source.getClass().getDeclaredField("dataSource");
                field.setAccessible(true);
                url = (String) field.get(source);
                sources.add(url);
                try (InputStream in = new URL(url).openStream()) {
                    // Duration in ms is the stream's byte count divided by 16, at least 1: 160000
                    // bytes play for 10000 ms.
                    return new ShadowMediaPlayer.MediaInfo(Math.max(1, in.readAllBytes().length / 16), 0);
                }
            } catch (Exception ex) {
                // Any failure carries the URL as its message, so a bad source names itself.
                throw new RuntimeException(url, ex);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        // The destroyed flag keeps tearDown from destroying a service a test has already ended.
        if (service != null && !destroyed)
            service.destroy();
    }

    private boolean destroyed;

    private void destroy() {
        service.destroy();
        destroyed = true;
    }

    /** Launches the app as AppStart does: the service registered for binding, started when asked. */
    private void launch() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        destroyed = false;
        // A new service for each launch; downloadErrorsAreShown launches three times and destroys
        // the previous service between launches.
        service = AppStart.startService(app);
        activity = Robolectric.buildActivity(MainNewActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Both install a crash handler that ends the process: the test runner reports instead.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void runUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Stops once the condition holds or the time is up. Each round gives 50 ms of looper time
        // and 50 ms of real sleep, so background threads move on too.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent started = shadowOf(app).getNextStartedService();
            // Only starts of the player service are passed on, each delivered with start id 1.
            if (started != null && started.getComponent().getClassName().equals(CyveNixPlayerService.class.getName()))
                service.withIntent(started).startCommand(0, 1);
        }
        // Checked once more after the loop, so a timeout fails here.
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Null once the view has left the layout, for example after the loader replaces the
        // player.
        return view == null ? null : view.getText().toString();
    }

    private String foreground() {
        // Null when the service has no foreground notification, as after a stop.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startUpDownloadsTheDayWithProgress() throws Exception {
        // Puts "old.orcsf" in the cache and "outside.orcsf" in its parent, matching the two
        // trash-list entries.
        AppSettings.from(app).ensureRoot();
        File cache = AppSettings.from(app).getFolder(0);
        cache.mkdirs();
        Files.write(new File(cache, "old.orcsf").toPath(), new byte[10]);
        Files.write(new File(cache.getParentFile(), "outside.orcsf").toPath(), new byte[10]);
        launch();
        List<String> messages = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tvUpdaterMessage)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { messages.add(s.toString()); }
        });

        runUntil(30, () -> service.get().getState() == RadioStates.Playing);
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.contentdownloading)));
        assertTrue(messages.toString(), messages.contains(activity.getString(R.string.downloadcomplete)));
        // Each cached track must have the same byte length as its library file.
        for (String id : new String[]{"a", "b"})
            assertEquals(new File(library.getRoot(), id + ".orcsf").length(), CacheUtils.getTrackFile(app, id).length());
        // The day's upkeep: the trash list and the DJ's comments.
        assertTrue(!new File(cache, "old.orcsf").exists() && new File(cache.getParentFile(), "outside.orcsf").exists());
        assertEquals("Hello", new DjMessageStore(app).getDjMessage("a").getComment());
        // Posted two hours ago in Istanbul, whatever the phone's own zone.
        assertEquals("2h", new DjMessageStore(app).getDjMessage("a").getDateTime().getElapsedText(app));
    }

    @Test
    public void playsTheBroadcastOnAirNowAndTheNextFollows() throws Exception {
        launch();
        runUntil(30, () -> "Alpha".equals(text(R.id.tvTitleName)));
        assertEquals(activity.getString(R.string.l_playingtodays), text(R.id.tvPlayingBroadcast));
        assertEquals("Alpha", foreground());
        // The player reads the track from the stream server, from the play position on.
        String alpha = sources.get(0);
        // The request for track a carries "sf=a&".
        assertTrue(alpha, alpha.contains("sf=a&"));
        byte[] stream;
        try (InputStream in = new URL(alpha).openStream()) {
            stream = in.readAllBytes();
        }
        // Alpha is at least 40 s long and ends 20 s from now, so at least 20 s of it have passed.
        // At 16000 bytes per second the stream must be shorter than the file by more than 20 ×
        // 16000 bytes.
        assertTrue(stream.length > 0 && stream.length < new File(library.getRoot(), "a.orcsf").length() - 20 * 16000);
        assertEquals(0xFF, stream[0] & 0xFF);
        assertEquals(0xFB, stream[1] & 0xFF);

        // Alpha ends about 20 s after setUp, so 40 s leaves room for Beta to take over.
        runUntil(40, () -> "Beta".equals(text(R.id.tvTitleName)));
        assertEquals("Beta", foreground());
    }

    @Test
    public void tappingTheArtStopsAndShowsTheLoader() throws Exception {
        // Next-song notices plus "a" as a favourite give the "upcoming" notification waited for
        // below.
        AppSettings.from(app).setNotifyNextSong(true);
        new FavoritesStore(app).addFavorite("a");
        launch();
        runUntil(30, () -> "Alpha".equals(text(R.id.tvTitleName)));
        activity.findViewById(R.id.ivAlbumArt).performClick();
        // After the tap the album art leaves the layout and the loader takes its place.
        runUntil(10, () -> service.get().getState() == RadioStates.Stopped && activity.findViewById(R.id.ivAlbumArt) == null);
        assertTrue(shadowOf((android.view.View) activity.findViewById(R.id.rlMain)).innerText().contains(activity.getString(R.string.l_taptoplay)));
        assertNull(foreground());
        // Stopped, the radio tells when a favourite comes up next: "Alpha" again, after "Beta".
        runUntil(40, () -> activity.getString(R.string.upcomingmusic).equals(foreground()));
        // Its notifications, of the downloads and of the favourite, are all let go when it ends
        // (on a thread of its own here, so that a hang fails).
        Thread ending = new Thread(service.get()::onDestroy);
        // A daemon thread cannot keep the JVM running if onDestroy hangs; the 20 s join bounds the
        // wait.
        ending.setDaemon(true);
        ending.start();
        ending.join(20000);
        // Set before the assertion so that tearDown does not call onDestroy a second time.
        destroyed = true;
        assertFalse(ending.isAlive());
        // No notification may remain with the notification manager.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void downloadErrorsAreShown() throws Exception {
        // With no network at all, the first launch must show the connection error.
        AppStart.network(app, -1);
        launch();
        runUntil(20, () -> activity.getString(R.string.c_ConnectionError).equals(text(R.id.tvUpdaterMessage)));
        // Ended before each relaunch, so every case gets a new service.
        destroy();

        // On mobile data the app asks before downloading; accepting must open the settings screen.
        AppStart.network(app, ConnectivityManager.TYPE_MOBILE);
        launch();
        runUntil(20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(question).getMessage().toString().endsWith(activity.getString(R.string.confirmdownloadonmobilenetwork)));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button's click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        destroy();

        AppStart.network(app, ConnectivityManager.TYPE_WIFI);
        // Ten free blocks, too few for the day, so the space error must show.
        ShadowStatFs.registerStats("/", 100, 10, 10);
        launch();
        runUntil(30, () -> activity.getString(R.string.c_NotEnoughSpace).equals(text(R.id.tvUpdaterMessage)));
    }
}
