/*
 * Tests ServerApi against a loopback RadioServer whose library is built in a temporary folder for
 * each test. Set-up points the stored server URL at the server's port, clears the
 * ConnectivityManager that CacheUtils keeps in a static field, and reports a Wi-Fi network.
 * fetchBroadcast returns either a BroadcastDatabase or an ErrorTypes value, and the tests tell the
 * two apart by type. Tests that need a key call register() first, and the server writes registered
 * keys and song requests to files in the library folder, where the tests read them back.
 */
package club.cyvenix.mobile.android.network;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import club.cyvenix.mobile.android.FirstRunActivity;
import club.cyvenix.mobile.android.MainNewActivity;
import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.RequestSongActivity;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.database.SongRequestStore;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.objects.listeners.CacheListener;
import club.cyvenix.mobile.android.responses.CommentResponse;
import club.cyvenix.mobile.android.responses.PublicKeyResponse;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ServerApi against the server replacement on loopback: a library of "a" (30 s) and "b" (60 s),
 * which the replacement plays back to back from 00:00, cycling.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    private RadioServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        RadioServer.make(library.newFile("a.orcsf"), "First", "Artist", 30);
        RadioServer.make(library.newFile("b.orcsf"), "Second", "Artist", 60);
        // Port 0 lets the server pick a free port, which getPort then reports for the URL.
        server = RadioServer.start(0, library.getRoot());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppSettings.from(app).setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        // CacheUtils keeps the first ConnectivityManager it is given; each test has a new application.
        Field cached = CacheUtils.class.getDeclaredField("connectivityManager");
        // The field is private and static, so it is opened by reflection and set on a null
        // instance.
        cached.setAccessible(true);
        cached.set(null, null);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        // A negative type stands for no network at all: the active network info is set to null.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Registers as FirstRunActivity does.
    private ServerApi register() {
        ServerApi api = ServerApi.create(app);
        AppSettings.from(app).setPublicKey(api.registerDevice(Build.MANUFACTURER, Build.PRODUCT).getPublicKey());
        return api;
    }

    private void runFor(long millis) throws InterruptedException {
        // Each pass moves the main looper's clock on by 100 ms but sleeps only 50 ms of real time,
        // so posted work and the background threads both get to progress.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void firstRunRegistrationStoresTheServersKey() throws Exception {
        FirstRunActivity activity = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        View next = activity.findViewById(R.id.tvFirstRunContinue);
        // Six taps on Continue, each followed by 1.5 s, carry the activity through its steps to
        // registration.
        for (int step = 1; step <= 6; step++) {
            next.performClick();
            runFor(1500);
        }

        String key = AppSettings.from(app).getPublicKey();
        assertFalse(key.isEmpty());
        // The server writes each key it issues to keys.txt, so the stored key must appear there.
        assertTrue(Files.readAllLines(new File(library.getRoot(), "keys.txt").toPath()).contains(key));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainNewActivity.class.getName(), started.getComponent().getClassName());
    }

    // Without the phone-state permission, the device is named by its other identifiers.
    @Test
    public void registrationWithoutPhoneStatePermissionGetsAKey() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertFalse(ServerApi.create(app).registerDevice(Build.MANUFACTURER, Build.PRODUCT).getPublicKey().isEmpty());
    }

    @Test
    public void fetchBroadcastStoresTodaysScheduleInPlayOrder() {
        // A registered device gets a day; the cast would fail if an ErrorTypes value came back.
        BroadcastDatabase database = (BroadcastDatabase) register().fetchBroadcast(false);

        // The day is dated on the Istanbul clock, whatever the test machine's zone.
        assertEquals(Long.parseLong(LocalDate.now(ZoneId.of("Europe/Istanbul")).format(DateTimeFormatter.BASIC_ISO_DATE)),
                database.getDate().toNumber(true));
        BroadcastDatabase.BroadcastCursor cursor = database.getBroadcastCursor();
        int count = 0;
        int second = 0;
        // Offsets add up in play order, "a" at 0, "b" at 30, "a" at 90, "b" at 120, and so on.
        for (TrackInfo track; (track = cursor.nextBroadcast()) != null; count++) {
            assertEquals(count % 2 == 0 ? "a" : "b", track.getId());
            assertEquals(second, track.getStartOffset());
            assertEquals(count % 2 == 0 ? 30 : 60, track.getDuration());
            second += track.getDuration();
        }
        cursor.close();
        // One a-and-b cycle lasts 90 s, so 86400 / 90 = 960 cycles give 1920 tracks.
        assertEquals(24 * 3600 / 90 * 2, count);
    }

    @Test
    public void downloadWritesTheAnnouncedSizeAndAnImportedDayIsReused() {
        ServerApi api = register();
        BroadcastDatabase database = (BroadcastDatabase) api.fetchBroadcast(false);
        // controlPlayerService makes the folders before the service downloads.
        AppSettings.from(app).getFolder(0).mkdirs();
        // A one-element array, so that the anonymous listener can add to it.
        final long[] reported = new long[1];
        CacheListener listener = new CacheListener() {
            public boolean onBytesWritten(long size) {
                return true;
            }

            public void onDownloaded(long size) {
                reported[0] += size;
            }
        };

        assertTrue(api.downloadContent("a", false, listener));
        assertTrue(api.downloadContent("b", true, listener));
        long size = database.findByTrackId("b").getDownloadSize();
        // The file on disk has exactly the size that the day's schedule announced.
        assertEquals(size, CacheUtils.getTrackFile(app, "b").length());
        // Both downloads report their full size, so the sum covers "a" and "b".
        assertEquals(size + database.findByTrackId("a").getDownloadSize(), reported[0]);

        // Every file of the day is cached, so the day is answered without the server; an update asks it.
        server.stop();
        // Once the server is stopped, this can only succeed from the stored day.
        assertTrue(((BroadcastDatabase) api.fetchBroadcast(false)).isImported());
        assertEquals(ErrorTypes.ConnectionError, api.fetchBroadcast(true));
    }

    @Test
    public void replyCharactersThatStraddleTwoReadsStayWhole() {
        // The 8192nd byte of this DJ comment reply is the first half of an "ı".
        String comment = "şarkılar ".repeat(2000).trim();
        // The prefix {"Comment": " is 13 bytes, and each "şarkılar " is 11 bytes. Byte index 8191
        // is 8178 bytes into the comment, which is 743 × 11 + 5, and offset 5 is the first byte of
        // "ı".
        byte[] reply = ("{\"Comment\": \"" + comment + "\", \"DateTime\": 20240101120000}").getBytes(StandardCharsets.UTF_8);
        assertEquals(comment, new CommentResponse(new ByteArrayInputStream(reply)).getComment());
    }

    @Test
    public void songRequestFormSendsTheRequestAndMarksItSent() throws Exception {
        register();
        RequestSongActivity activity = Robolectric.buildActivity(RequestSongActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etArtistName)).setText("Some Artist");
        ((EditText) activity.findViewById(R.id.etTrackName)).setText("Some Song");
        activity.findViewById(R.id.ibSend).performClick();

        SongRequestStore store = new SongRequestStore(app);
        // Polls for up to 100 × 100 ms, about 10 s, for the send to empty the pending list.
        for (int i = 0; i < 100 && store.getPendingRequests().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, store.getPendingRequests().length);
        // The server records each request as artist and title separated by a tab.
        assertTrue(new String(Files.readAllBytes(new File(library.getRoot(), "songrequests.txt").toPath())).contains("Some Artist\tSome Song"));
    }

    @Test
    public void messageReplyIsNoBroadcastAndLeavesRequestsPending() {
        // No key is stored, so the replacement answers {"Message": "Unknown key"}.
        ServerApi api = ServerApi.create(app);
        // A reply that carries a message instead of a schedule maps to NoBroadcast, not to a
        // connection error.
        assertEquals(ErrorTypes.NoBroadcast, api.fetchBroadcast(false));

        SongRequestStore store = new SongRequestStore(app);
        store.saveSongRequest("r1", "Some Artist", "Some Song", null, null);
        api.sendSongRequests();
        // The request is kept for a later send, because the server refused it.
        assertEquals(1, store.getPendingRequests().length);
    }

    @Test
    public void networkStateDecidesBeforeAsking() {
        ServerApi api = register();
        network(-1);
        // With no network, the fetch fails at once with ConnectionError.
        assertEquals(ErrorTypes.ConnectionError, api.fetchBroadcast(false));
        network(ConnectivityManager.TYPE_MOBILE);
        // Mobile data alone is refused until the setting below allows it.
        assertEquals(ErrorTypes.MobileNetwork, api.fetchBroadcast(false));
        AppSettings.from(app).setUseWifiAndMobile(true);
        assertTrue(api.fetchBroadcast(false) instanceof BroadcastDatabase);
    }

    @Test
    public void unreachableServerIsConnectionError() {
        // The server is stopped before anything is asked, so every call meets a closed port.
        server.stop();
        ServerApi api = ServerApi.create(app);
        PublicKeyResponse key = api.registerDevice(Build.MANUFACTURER, Build.PRODUCT);
        assertTrue(key.isFailed());
        assertEquals(ErrorTypes.ConnectionError, key.getError());
        // A failed download returns false even when no listener is given.
        assertFalse(api.downloadContent("a", false, null));
    }
}
