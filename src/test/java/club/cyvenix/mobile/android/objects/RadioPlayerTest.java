/*
 * Drives a RadioPlayer for one generated track against Robolectric's MediaPlayer shadow, which is
 * set to fail an assertion on any call that the player's current state forbids. A dynamic proxy
 * records every listener callback by method name, in order. A create listener collects the shadow
 * of every MediaPlayer made, so a test can check that each one reached END, the released state.
 * Both tests build the track file and settings folders first.
 */
package club.cyvenix.mobile.android.objects;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** One track's player over MediaPlayer, which refuses here what a device refuses in its state. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    /**
     * Copy-on-write lists, because players and callbacks can be added from the thread that builds
     * the RadioPlayer while the test thread reads them.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Application app;
    private TrackInfo track;
    private RadioPlayer.PlayerListener listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Creates the app root and its first folder so that CacheUtils.getTrackFile has a place
        // for the track file that RadioServer writes next.
        AppSettings.from(app).ensureRoot();
        AppSettings.from(app).getFolder(0).mkdirs();
        RadioServer.make(CacheUtils.getTrackFile(app, "t"), "Title", "Artist", 10);
        track = new TrackInfo("t", "Music", new Date().convertToIstanbul(), 0, 10, "Cut", 1, 0, 0, "", 0);
        // Each call on the listener appends its method name to heard. The handler yields null
        // whatever add returns, which fits callbacks that return nothing.
        listener = (RadioPlayer.PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RadioPlayer.PlayerListener.class}, (proxy, method, args) -> heard.add(method.getName()) ? null : null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With ASSERT, a call that MediaPlayer refuses in its current state fails the test
            // instead of being ignored.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
    }

    @Test
    public void aSourceThatNeverOpensIsReportedAndEachTriedPlayerReleased() throws Exception {
        String path = "http://localhost:1/missing";
        // Setting this path as a data source throws IOException("404") on every attempt, so no
        // player ever opens it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("404"));
        // The constructor runs on its own daemon thread and gets 10 s. A constructor that keeps
        // retrying then fails the isAlive check instead of hanging the run.
        Thread owner = new Thread(() -> new RadioPlayer(app, path, track, listener));
        owner.setDaemon(true);
        owner.start();
        owner.join(10000);
        assertFalse("still retrying", owner.isAlive());
        // Exactly one callback is expected after every attempt fails: a single onPlaybackError,
        // with no onPrepared or onStopped.
        assertEquals(List.of("onPlaybackError"), heard);
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aPlaybackErrorThenTheOwnersStopLeaveTheReleasedPlayerAlone() {
        // Every source reports a 10,000 ms duration, so the prepare succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        RadioPlayer player = new RadioPlayer(app, "http://localhost:1/t", track, listener);
        // Idling the main looper completes the prepare, so onPrepared is recorded before the error
        // is injected.
        shadowOf(Looper.getMainLooper()).idle();
        // MediaPlayer goes to its Error state, where stop() is refused.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The owner stops it again, as the service does when the radio stops.
        player.stop();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The last onStopped comes from the owner's stop(). The shadow ends in END without
        // asserting, so that stop made no call the Error state refuses.
        assertEquals(List.of("onPrepared", "onStopped", "onPlaybackError", "onStopped"), heard);
    }
}
