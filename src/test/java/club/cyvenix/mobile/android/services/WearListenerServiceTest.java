/*
 * Tests the service that takes watch messages and turns StartStop into play or stop on the phone's
 * player service. startPhone builds a whole phone setup: a one-track library, a RadioServer
 * serving it, a registered device, and CyveNixPlayerService started, bound and done downloading.
 * The static server connects startPhone and stopServer, which WearSyncTest also calls, and
 * tearDown stops it after each test. The second test puts a proxy in place of the player to see
 * which calls StartStop leads to and that a repeat within two seconds is dropped.
 */
package club.cyvenix.mobile.android.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static club.cyvenix.mobile.android.services.HandHeldListenerServiceTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    /**
     * The path that the watch's start/stop message carries. Each lambda passed to
     * onMessageReceived supplies it as the message path.
     */
    private static final String START_STOP = "/CyveNixCLUB/HandHeld/StartStop";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static so the static startPhone can start it and stopServer can stop it later. It is null
     * when none is running.
     */
    private static RadioServer server;

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Does nothing when no server runs, so tearDown can call it after a test that never started
     * one.
     */
    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    // Binds the app to the player service as the app does at start; the host hands over the binder.
    private static void bind(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Tells Robolectric which binder to hand back when the app binds this service component,
        // so the bind below connects to the given binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CyveNixPlayerService.class), binder);
        CacheUtils.controlPlayerService(app, CacheUtils.ServiceAction.Bind, null);
        // Runs the tasks queued on the main looper, where Robolectric delivers the service
        // connection, before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A phone with a key, the server replacement with one 800-second track "a" (ratings 4 and 2)
     * and the player service started, bound and done with the day's download.
     */
    public static CyveNixPlayerService startPhone(TemporaryFolder tmp) throws Exception {
        File library = tmp.newFolder();
        RadioServer.make(new File(library, "a.orcsf"), "Song A", "Artist A", 800);
        Files.writeString(new File(library, "tracks.txt").toPath(), "a Music Fade 4 2 0\n");
        // Port 0 lets the server pick a free port. The port is read back to build the server URL.
        server = RadioServer.start(0, library);
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.from(app);
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        settings.setPublicKey(new ServerApi(app).registerDevice("maker", "phone").getPublicKey());
        // The host's network is mobile data and its disk reports no free space.
        settings.setUseWifiAndMobile(true);
        ShadowStatFs.registerStats(settings.getFolder(0), 100000, 100000, 100000);
        // Every source given to the shadow MediaPlayer reports a 600000 ms duration and no
        // preparation delay, so preparing succeeds without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // startCommand with flags 0 and start id 1, then the created service itself.
        CyveNixPlayerService service = Robolectric.buildService(CyveNixPlayerService.class).create().startCommand(0, 1).get();
        bind(service.onBind(new Intent()));
        File track = CacheUtils.getTrackFile(app, "a");
        // Up to 300 rounds of run(100), stopping once the cached copy is as long as the library
        // file, meaning the download has finished.
        for (int i = 0; i < 300 && track.length() != new File(library, "a.orcsf").length(); i++)
            run(100);
        run(500);
        // Clears what was sent to the watch during start-up, so tests see only what is sent after
        // startPhone returns.
        DataApi.items.clear();
        MessageApi.sent.clear();
        return service;
    }

    public static void waitFor(CyveNixPlayerService service, RadioStates state) throws InterruptedException {
        // Up to 100 rounds of run(100) for the service to reach the state. If it doesn't, the
        // assert reports the state it was left in.
        for (int i = 0; i < 100 && service.getState() != state; i++)
            run(100);
        assertEquals(state, service.getState());
    }

    @Test
    public void startStopPlaysAndStopsTheRadio() throws Exception {
        CyveNixPlayerService service = startPhone(tmp);
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();

        listener.onMessageReceived(() -> START_STOP);
        waitFor(service, RadioStates.Playing);
        // More than two seconds pass before the second StartStop, so it is not dropped as coming
        // too soon, the case the next test checks.
        run(2100);
        listener.onMessageReceived(() -> START_STOP);
        waitFor(service, RadioStates.Stopped);
        // The watch hears each state.
        run(300);
        assertTrue(MessageApi.sent.containsAll(List.of("/CyveNixCLUB/Wear/RadioState/Playing", "/CyveNixCLUB/Wear/RadioState/Stopped")));
    }

    @Test
    public void startStopFollowsTheStateOnceInTwoSeconds() throws Exception {
        RadioStates[] state = {RadioStates.Stopped};
        List<String> calls = new ArrayList<>();
        // The proxy returns the current state[0] for getRadioStates and false for any boolean
        // method. Every other call is recorded by name and returns null.
        ICyveNixPlayerService player = (ICyveNixPlayerService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICyveNixPlayerService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getRadioStates"))
                        return state[0];
                    if (method.getReturnType() == boolean.class)
                        return false;
                    calls.add(method.getName());
                    return null;
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the app's bind gets the
        // proxy object itself instead of a remote one.
        binder.attachInterface(player, ICyveNixPlayerService.class.getName());
        AppSettings.from(RuntimeEnvironment.getApplication()).setPublicKey("key");
        bind(binder);
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();

        listener.onMessageReceived(() -> START_STOP);
        state[0] = RadioStates.Playing;
        listener.onMessageReceived(() -> START_STOP);
        listener.onMessageReceived(() -> "/CyveNixCLUB/HandHeld/Update");
        Thread.sleep(2100);
        listener.onMessageReceived(() -> START_STOP);
        state[0] = RadioStates.Preparing;
        Thread.sleep(2100);
        listener.onMessageReceived(() -> START_STOP);

        // play() plays, sendCurrentInfo() sends the track again, stop() stops; the second StartStop
        // came too soon and Preparing does nothing.
        assertEquals(List.of("play", "sendCurrentInfo", "stop"), calls);
    }
}
