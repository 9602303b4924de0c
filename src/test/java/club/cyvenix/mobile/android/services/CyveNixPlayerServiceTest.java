package club.cyvenix.mobile.android.services;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.RadioPlayer;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the service hands over from the track on air to the next one: the next track's transition decides. */
@RunWith(RobolectricTestRunner.class)
public class CyveNixPlayerServiceTest {

    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ShadowMediaPlayer player(List<?> queue, int index) throws Exception {
        Field field = RadioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(queue.get(index)));
    }

    /** "now" ends 4 s from the start of the run; "next" starts 2 s from it, so both overlap for 2 s. */
    private List<?> handOver(String transition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.from(app).ensureRoot();
        AppSettings.from(app).getFolder(0).mkdirs();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Offline, with today's trash list already asked for: this day needs no server.
        AppSettings.from(app).setValue("LastTrashRequest", System.currentTimeMillis());
        Field manager = CacheUtils.class.getDeclaredField("connectivityManager");
        manager.setAccessible(true);
        manager.set(null, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Date day = new Date().convertToIstanbul();
        int second = (int) ((day.getValue().getTime() - new Date(day).truncateToDay().getValue().getTime()) / 1000);
        while (second > 86400 - 60 || second < 60) {
            Thread.sleep(1000);
            second++;
        }
        File now = CacheUtils.getTrackFile(app, "now"), next = CacheUtils.getTrackFile(app, "next");
        RadioServer.make(now, "Now", "Artist", 10);
        RadioServer.make(next, "Next", "Artist", 30);
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.deleteForDate();
        db.saveBroadcasts(new TrackInfo[]{
                new TrackInfo("now", "Music", new Date(day), second - 6, 10, "Cut", now.length(), 0, 0, "", 0),
                new TrackInfo("next", "Music", new Date(day), second + 2, 30, transition, next.length(), 0, 0, "", 0)});

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<CyveNixPlayerService> controller = Robolectric.buildService(CyveNixPlayerService.class).create();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        CyveNixPlayerService service = controller.startCommand(0, 1).get();
        // The day is cached whole, so the service is ready at once; a tap then plays it.
        runUntil(() -> {
            service.play();
            return service.getState() == RadioStates.Playing;
        });
        Field field = CyveNixPlayerService.class.getDeclaredField("queue");
        field.setAccessible(true);
        List<?> queue = (List<?>) field.get(service);
        runUntil(() -> queue.size() == 2 && ((RadioPlayer) queue.get(1)).isPlaying());
        Thread.sleep(500);
        return queue;
    }

    @Test
    public void cutStopsTheTrackOnAir() throws Exception {
        List<?> queue = handOver("Cut");
        assertEquals(ShadowMediaPlayer.State.END, player(queue, 0).getState());
    }

    @Test
    public void noneLetsTheTrackOnAirPlayOn() throws Exception {
        List<?> queue = handOver("None");
        assertEquals(ShadowMediaPlayer.State.STARTED, player(queue, 0).getState());
        assertEquals(1f, player(queue, 0).getLeftVolume(), 0.01f);
    }

    @Test
    public void fadeLowersTheTrackOnAirAndRaisesTheNext() throws Exception {
        List<?> queue = handOver("Fade");
        float out = player(queue, 0).getLeftVolume(), in = player(queue, 1).getLeftVolume();
        assertTrue(out + " fading out", out > 0.1f && out < 0.9f);
        assertTrue(in + " fading in", in > 0.1f && in < 0.9f);
        Thread.sleep(500);
        assertTrue(player(queue, 0).getLeftVolume() < out && player(queue, 1).getLeftVolume() > in);
    }
}
