package club.cyvenix.mobile.android;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.listeners.StateChangeListener;
import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for runs that need the radio: the server replacement with one 850-second track
 * ("Night Song" by "The Testers", already in the app's cache), a stored key, free space, a MediaPlayer
 * that takes any source, and the player service created, registered for binding as AppStart.startService
 * does, started, and done with the day's list. The app process is fresh: nothing is bound yet.
 */
public class RadioHost implements AutoCloseable {

    public final CyveNixPlayerService service;
    private final ServiceController<CyveNixPlayerService> controller;
    private final RadioServer server;

    public RadioHost(File library) throws Exception {
        // The server plays the track back to back from midnight in Istanbul: keep clear of a track's end.
        int second = LocalTime.now(ZoneId.of("Europe/Istanbul")).toSecondOfDay() % 850;
        if (second > 850 - 30)
            Thread.sleep((851 - second) * 1000L);
        Application app = RuntimeEnvironment.getApplication();
        File track = new File(library, "night.orcsf");
        RadioServer.make(track, "Night Song", "The Testers", 850);
        Files.writeString(new File(library, "keys.txt").toPath(), "hostkey\n");
        server = RadioServer.start(0, library);
        AppSettings settings = AppSettings.from(app);
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        settings.setPublicKey("hostkey");
        settings.setUseWifiAndMobile(true);
        // The day's trash list was fetched already.
        settings.setValue("LastTrashRequest", System.currentTimeMillis());
        ShadowStatFs.registerStats(settings.getFolder(0), 100000, 100000, 100000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        forgetEarlierApp();

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        controller = AppStart.startService(app);
        // The service makes its crash handler (which ends the process) the JVM's: the test runner reports instead.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        service = controller.get();
        Files.copy(track.toPath(), CacheUtils.getTrackFile(app, "night").toPath());
        CountDownLatch ready = new CountDownLatch(1);
        service.setStateListener(new StateChangeListener() {
            public void onStateChanged(RadioStates newState, RadioStates prevState) { }
            public void onReset() { ready.countDown(); }
        });
        controller.startCommand(0, 1);
        runUntil(() -> ready.getCount() == 0);
    }

    /** Statics outlive a test in this JVM: drops the binding and the network that an earlier app left behind. */
    static void forgetEarlierApp() throws ReflectiveOperationException {
        for (String name : new String[]{"playerService", "connectivityManager"}) {
            Field field = CacheUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper while the app's threads go on, until the condition holds (at most 30 s). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public void waitFor(RadioStates state) throws InterruptedException {
        runUntil(() -> service.getState() == state);
    }

    @Override
    public void close() throws InterruptedException {
        // A track that has just started queues the next one on the app's threads: let that end first.
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end);
        controller.destroy();
        server.stop();
    }
}
