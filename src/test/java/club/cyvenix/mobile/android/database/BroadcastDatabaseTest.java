package club.cyvenix.mobile.android.database;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The day's broadcasts as the service reads them: what is on air now, what comes next, the cache check. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDatabaseTest {

    private Application app;
    private int now;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The schedule runs on the Istanbul clock; keep the day's rows inside the day.
        while ((now = LocalTime.now(ISTANBUL).toSecondOfDay()) > 86400 - 600 || now < 600)
            Thread.sleep(1000);
    }

    private static final ZoneId ISTANBUL = ZoneId.of("Europe/Istanbul");

    static TrackInfo track(String id, int start, int seconds, String transition, long size, int dayOffset) {
        Date day = new Date(Long.parseLong(LocalDate.now(ISTANBUL).plusDays(dayOffset).format(DateTimeFormatter.BASIC_ISO_DATE)));
        return new TrackInfo(id, "Music", day, start, seconds, transition, size, 3, 0, "", 0);
    }

    @Test
    public void currentAndNextBroadcastFollowTheClock() {
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        assertTrue(db.saveBroadcasts(new TrackInfo[]{
                track("past", now - 300, 200, "Cut", 1, 0),
                track("first", now - 60, 90, "None", 1, 0),
                // fades in over the last 30 s of "first"
                track("second", now - 10, 120, "Fade", 1, 0),
                track("later", now + 110, 60, "Cut", 1, 0)}));

        TrackInfo[] onAir = db.getBroadcastsOfDay();
        assertEquals(2, onAir.length);
        assertEquals("first", onAir[0].getId());
        assertEquals("second", onAir[1].getId());
        assertEquals(TrackInfo.TransitionType.Fade, onAir[1].getTransition());
        assertEquals("later", db.getNextBroadcast().getId());

        // Between two broadcasts nothing is on air; after today's last one, tomorrow's first is next.
        db.deleteForDate();
        db.saveBroadcasts(new TrackInfo[]{track("gone", now - 100, 50, "Cut", 1, 0), track("tomorrow", 0, 60, "Cut", 1, 1)});
        assertNull(db.getBroadcastsOfDay());
        assertEquals("tomorrow", db.getNextBroadcast().getId());
    }

    @Test
    public void aTracksLatestPlayKeepsItsOwnDay() {
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.saveBroadcasts(new TrackInfo[]{track("old", now, 60, "Cut", 1, -2), track("old", now - 120, 60, "Cut", 1, -1)});
        TrackInfo latest = db.findByTrackId("old");
        assertEquals(Long.parseLong(LocalDate.now(ISTANBUL).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)), latest.getDate().toNumber(true));
        assertEquals(now - 120, latest.getStartOffset());
    }

    @Test
    public void readersOnSeveralThreadsKeepTheirConnection() throws Exception {
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.saveBroadcasts(new TrackInfo[]{track("current", now - 60, 300, "Cut", 1, 0), track("next", now + 240, 60, "Cut", 1, 0)});
        // The service asks from its upcoming thread while play() and a starting track ask too.
        AtomicInteger misses = new AtomicInteger();
        Runnable reader = () -> {
            for (int i = 0; i < 60; i++)
                if (db.getBroadcastsOfDay() == null || db.getNextBroadcast() == null)
                    misses.incrementAndGet();
        };
        Thread other = new Thread(reader);
        other.start();
        reader.run();
        other.join();
        assertEquals(0, misses.get());
    }

    @Test
    public void aDayIsImportedOnlyWhenEveryFileIsCachedWhole() throws Exception {
        AppSettings.from(app).ensureRoot();
        AppSettings.from(app).getFolder(0).mkdirs();
        File a = CacheUtils.getTrackFile(app, "a");
        RadioServer.make(a, "A", "Artist", 5);
        BroadcastDatabase db = new BroadcastDatabase(app, null, true);
        db.saveBroadcasts(new TrackInfo[]{track("a", now - 5, 5, "Cut", a.length(), 0), track("b", now, 5, "Cut", 1000, 0),
                track("a", now + 5, 5, "Cut", a.length(), 0)});
        // "b" is missing: the check fails and the day is dropped, so it is fetched again.
        assertFalse(new BroadcastDatabase(app, null, false).isImported());
        assertNull(db.getNextBroadcast());

        db.saveBroadcasts(new TrackInfo[]{track("a", now - 5, 5, "Cut", a.length(), 0), track("a", now + 5, 5, "Cut", a.length(), 0)});
        BroadcastDatabase imported = new BroadcastDatabase(app, null, false);
        assertTrue(imported.isImported());
        // The check's cursor closed the connection that it shared with the import: the day still reads.
        assertEquals("a", imported.getNextBroadcast().getId());
    }
}
