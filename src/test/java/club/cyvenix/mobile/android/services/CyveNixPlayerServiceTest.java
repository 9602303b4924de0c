/*
 * Runs CyveNixPlayerService under Robolectric with real threads. handOver builds a fully cached
 * day of two overlapping tracks offline, starts the radio, and returns the service's play queue
 * once the second track plays, so the transition tests can read each RadioPlayer's MediaPlayer
 * shadow. Other tests cover a screen that binds after a failed download, a screen that binds
 * during prepare, notification bookkeeping, a track download that is stopped, and unbinding before
 * stop. Private members are reached by reflection. runUntil alternates main-looper time with
 * wall-clock sleeps because the service also works off the main thread.
 */
package club.cyvenix.mobile.android.services;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.RadioPlayer;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.objects.listeners.CacheListener;
import club.cyvenix.mobile.android.objects.listeners.PositionListener;
import club.cyvenix.mobile.android.objects.listeners.StateChangeListener;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.utils.NotificationHelper;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player service: how it hands over from the track on air to the next one (the next track's transition
 * decides), and how it serves the screens that bind to it, its notifications and its downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class CyveNixPlayerServiceTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    /**
     * Polls for up to 20 s. Each round advances the main looper 50 ms, then sleeps 50 ms of real
     * time so background threads progress. The final assert fails if the condition never held.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the shadow of the MediaPlayer held in the private player field of the RadioPlayer at
     * that index of the queue.
     */
    private static ShadowMediaPlayer player(List<?> queue, int index) throws Exception {
        Field field = RadioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(queue.get(index)));
    }

    /** The app's folders and free space, offline, with today's trash list already asked for. */
    private static Application offline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.from(app).ensureRoot();
        AppSettings.from(app).getFolder(0).mkdirs();
        // Registers 100000 total, free and available blocks for "/", so free-space checks find
        // room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        AppSettings.from(app).setValue("LastTrashRequest", System.currentTimeMillis());
        // Sets the static connectivityManager in CacheUtils to null. The next line gives the
        // system manager no active network, and together these make the app see itself offline.
        Field manager = CacheUtils.class.getDeclaredField("connectivityManager");
        manager.setAccessible(true);
        manager.set(null, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return app;
    }

    /** Creates the service; its crash handler (which ends the process) is not left as the JVM's. */
    private static ServiceController<CyveNixPlayerService> create() {
        // The service installs its own default handler during create(). The previous one is saved
        // here and restored right after.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<CyveNixPlayerService> controller = Robolectric.buildService(CyveNixPlayerService.class).create();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return controller;
    }

    /** "now" ends 4 s from the start of the run; "next" starts 2 s from it, so both overlap for 2 s. */
    private List<?> handOver(String transition) throws Exception {
        // Offline: this day needs no server.
        Application app = offline();
        // Every source reports 60 s, longer than either track, so no player finishes on its own
        // during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Date day = new Date().convertToIstanbul();
        // Seconds since midnight of the Istanbul day. For example, at 10:00:30 this is 36030, so
        // "now" starts at 36024, ends at 36034, and "next" starts at 36032.
        int second = (int) ((day.getValue().getTime() - new Date(day).truncateToDay().getValue().getTime()) / 1000);
        // While second lies within 60 s of either end of the day, this sleeps one second at a time
        // and advances second to match.
        while (second > 86400 - 60 || second < 60) {
            Thread.sleep(1000);
            second++;
        }
        File now = CacheUtils.getTrackFile(app, "now"), next = CacheUtils.getTrackFile(app, "next");
        // The durations passed here, 10 and 30, match the durations given to the TrackInfo entries
        // below.
        RadioServer.make(now, "Now", "Artist", 10);
        RadioServer.make(next, "Next", "Artist", 30);
        // Clears the stored broadcasts first, so the day consists only of the two tracks saved
        // next.
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.deleteForDate();
        db.saveBroadcasts(new TrackInfo[]{
                new TrackInfo("now", "Music", new Date(day), second - 6, 10, "Cut", now.length(), 0, 0, "", 0),
                new TrackInfo("next", "Music", new Date(day), second + 2, 30, transition, next.length(), 0, 0, "", 0)});

        // Delivers a start command with flags 0 and start id 1, then takes the service instance.
        CyveNixPlayerService service = create().startCommand(0, 1).get();
        // The day is cached whole, so the service is ready at once; a tap then plays it.
        runUntil(() -> {
            service.play();
            return service.getState() == RadioStates.Playing;
        });
        // queue is the service's private list of RadioPlayers, in play order.
        Field field = CyveNixPlayerService.class.getDeclaredField("queue");
        field.setAccessible(true);
        List<?> queue = (List<?>) field.get(service);
        // Two entries with the second playing marks the handover point, about 2 s after the start
        // of the run.
        runUntil(() -> queue.size() == 2 && ((RadioPlayer) queue.get(1)).isPlaying());
        // Half a second into the overlap gives the transition time to act before the caller
        // inspects the players.
        Thread.sleep(500);
        return queue;
    }

    @Test
    public void cutStopsTheTrackOnAir() throws Exception {
        List<?> queue = handOver("Cut");
        // With "Cut", the first player is no longer playing once the next one has started.
        assertFalse(((RadioPlayer) queue.get(0)).isPlaying());
    }

    @Test
    public void noneLetsTheTrackOnAirPlayOn() throws Exception {
        List<?> queue = handOver("None");
        assertEquals(ShadowMediaPlayer.State.STARTED, player(queue, 0).getState());
        // With "None", the first player is still STARTED and its left volume is untouched at 1.
        assertEquals(1f, player(queue, 0).getLeftVolume(), 0.01f);
    }

    @Test
    public void fadeLowersTheTrackOnAirAndRaisesTheNext() throws Exception {
        List<?> queue = handOver("Fade");
        float out = player(queue, 0).getLeftVolume(), in = player(queue, 1).getLeftVolume();
        // Mid-fade, both volumes lie strictly between 0.1 and 0.9.
        assertTrue(out + " fading out", out > 0.1f && out < 0.9f);
        assertTrue(in + " fading in", in > 0.1f && in < 0.9f);
        Thread.sleep(500);
        // Half a second later, the outgoing volume has fallen further and the incoming one has
        // risen.
        assertTrue(player(queue, 0).getLeftVolume() < out && player(queue, 1).getLeftVolume() > in);
    }

    @Test
    public void screenBoundAfterAFailedDownloadMakesTheServiceDownloadAgain() throws Exception {
        Application app = offline();
        // An empty stored day plus no network means the service has nothing to play and must
        // download.
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.deleteForDate();
        CyveNixPlayerService service = create().startCommand(0, 1).get();
        // No network and no day stored: the first download fails and shows its error.
        runUntil(() -> shadowOf(service).getLastForegroundNotificationId() == 3);
        File track = CacheUtils.getTrackFile(app, "t");
        RadioServer.make(track, "T", "Artist", 10);
        // Stores the track file and its day only after the failure, so a renewed download can
        // succeed.
        db.saveBroadcasts(new TrackInfo[]{new TrackInfo("t", "Music", new Date().convertToIstanbul(), 0, 10, "Cut", track.length(), 0, 0, "", 0)});
        // The service is busy with its notifications for a moment when the screen binds.
        Thread busy = new Thread(() -> {
            synchronized (service) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        });
        busy.start();
        Thread.sleep(100);
        CountDownLatch ready = new CountDownLatch(1);
        service.setStateListener(new StateChangeListener() {
            public void onStateChanged(RadioStates oldState, RadioStates newState) { }
            // The test waits on onReset alone, as the sign that the bound screen made the service
            // start over.
            public void onReset() { ready.countDown(); }
        });
        runUntil(() -> ready.getCount() == 0);
    }

    @Test
    public void radioScreenBoundWhileTheRadioPreparesGetsTheTrackOnceItPlays() throws Exception {
        try (RadioHost host = new RadioHost(library.getRoot())) {
            host.service.play();
            // play() returns with the state still Preparing, so the listener below is attached
            // during the prepare.
            assertEquals(RadioStates.Preparing, host.service.getState());
            List<String> titles = new CopyOnWriteArrayList<>();
            host.service.setRadioListener(new PositionListener() {
                public void onProgress(short duration, int secondsLeft) { }
                public void onTrackChanged(CyveNixFileInfo fileInfo, Date startTime) { titles.add(fileInfo.getTitle()); }
            });
            host.waitFor(RadioStates.Playing);
            // Passes once onTrackChanged reports the title "Night Song" after playback has begun.
            RadioHost.runUntil(() -> titles.contains("Night Song"));
        }
    }

    @Test
    public void cancellingAKindLeftAtTheHeadKeepsTheOthers() throws Exception {
        // The service is only created, not started, so the notification methods run on a bare
        // instance.
        CyveNixPlayerService service = create().get();
        Method add = CyveNixPlayerService.class.getDeclaredMethod("addNotification", NotificationHelper.NotificationResult.class, CyveNixFileInfo.class);
        Method cancel = CyveNixPlayerService.class.getDeclaredMethod("cancelNotifications", NotificationHelper.NotificationType.class);
        add.setAccessible(true);
        cancel.setAccessible(true);
        Notification shown = new Notification();
        // A first download run in the foreground: cancelling its last progress keeps the earlier one.
        add.invoke(service, new NotificationHelper.NotificationResult(2, NotificationHelper.NotificationType.Download, shown), null);
        add.invoke(service, new NotificationHelper.NotificationResult(2, NotificationHelper.NotificationType.Download, shown), null);
        cancel.invoke(service, NotificationHelper.NotificationType.Download);
        // The radio plays, then a later run ends.
        add.invoke(service, new NotificationHelper.NotificationResult(1, NotificationHelper.NotificationType.Broadcast, shown), null);
        add.invoke(service, new NotificationHelper.NotificationResult(2, NotificationHelper.NotificationType.Download, shown), null);
        // The second cancel runs on a daemon thread with a 5 s join, so a cancel that blocks fails
        // at isAlive instead of hanging.
        Thread end = new Thread(() -> {
            try {
                cancel.invoke(service, NotificationHelper.NotificationType.Download);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        end.setDaemon(true);
        end.start();
        end.join(5000);
        assertFalse("still cancelling", end.isAlive());
        Field kept = CyveNixPlayerService.class.getDeclaredField("notifications");
        kept.setAccessible(true);
        // Before this cancel the list held Download, Broadcast and Download. One entry is expected
        // to remain.
        assertEquals(1, ((List<?>) kept.get(service)).size());
    }

    @Test
    public void aDownloadStoppedMidwayLeavesNoTrackFile() throws Exception {
        Application app = offline();
        CacheListener stopped = new CacheListener() {
            // Returning false from onBytesWritten is how this listener stops the write after the
            // first bytes.
            public boolean onBytesWritten(long size) { return false; }
            public void onDownloaded(long size) { }
        };
        // The stopped write returns null, and the partly written file must not remain.
        assertNull(CacheUtils.writeTrackFile(app, "cut", new ByteArrayInputStream(new byte[20000]), stopped));
        assertFalse(CacheUtils.getTrackFile(app, "cut").exists());
    }

    @Test
    public void screenLeftThenServiceStoppedUnbindsOnceAndStops() throws Exception {
        Application app = offline();
        AppSettings.from(app).setPublicKey("key");
        CyveNixPlayerService service = create().get();
        // Routes bindService for the service's component to the binder returned by onBind, so the
        // Bind action connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CyveNixPlayerService.class), service.onBind(null));
        CacheUtils.controlPlayerService(app, CacheUtils.ServiceAction.Bind, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The radio screen goes to the background, then the storage switch stops the service.
        CacheUtils.unbindPlayerService(app, false);
        CacheUtils.unbindPlayerService(app, true);
        // Android refuses a connection that is no longer bound, which would skip the stop.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(CyveNixPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
